/*
 * Collects every contact event row, such as birthdays and anniversaries, from the contacts
 * provider in the background. The name-sorted list is handed to a listener on the main thread. One
 * Contact is built per event row, so a person with two events appears twice. Errors are swallowed,
 * so the listener gets whatever was gathered, which may be empty but is never null.
 */
package com.tordedor.task;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.tordedor.model.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactListTask extends AsyncTask<Void, Void, List<Contact>> {
    private Context context;
    private ContactListListener listener;

    public ContactListTask(Context context, ContactListListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected List<Contact> doInBackground(Void... params) {
        return loadContacts(params);
    }

    @Override
    protected void onPostExecute(List<Contact> result) {
        notifyLoaded(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    protected List<Contact> loadContacts(Void... params) {
        List<Contact> eventList = new ArrayList<>();
        try {
            Uri uriContact = ContactsContract.Data.CONTENT_URI;
            final String[] PROJECTION = new String[]{
                    ContactsContract.CommonDataKinds.Event.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Event.START_DATE,
                    ContactsContract.CommonDataKinds.Event.TYPE
            };
            // Restricts Data rows to the event MIME type, passed as a bound argument.
            final String SELECTION = ContactsContract.CommonDataKinds.Event.MIMETYPE + "= ? ";
            final String[] SELECTION_ARGS = new String[]{
                    ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE
            };
            // The context must be an Activity because managedQuery is an Activity method. Any
            // other context throws here and the task returns an empty list.
            Cursor eventCur = ((Activity) context).managedQuery(uriContact, PROJECTION, SELECTION, SELECTION_ARGS, null);
            while (eventCur.moveToNext()) {
                String contactName = eventCur.getString(eventCur.getColumnIndex(ContactsContract.CommonDataKinds.Event.DISPLAY_NAME));
                int contactType = eventCur.getInt(eventCur.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));
                // START_DATE is kept as the raw provider string; no parsing happens here.
                String contactDate = eventCur.getString(eventCur.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
                Contact contact = new Contact();
                contact.setName(contactName);
                contact.setDate(contactDate);
                contact.setEventType(contactType);
                eventList.add(contact);
            }
            Collections.sort(eventList, new Comparator<Contact>() {
                @Override
                public int compare(Contact contact1, Contact contact2) {
                    // Names are compared ignoring case, so "anna" sorts before "Bob".
                    return contact1.getName().compareToIgnoreCase(contact2.getName());
                }
            });
        } catch (Exception e) {

        }
        return eventList;
    }

    protected void notifyLoaded(List<Contact> result) {
        super.onPostExecute(result);

        // No callback is made once the task has been cancelled.
        if (!isCancelled()) {
            if (listener != null) {
                listener.onContactsLoaded(result);
            }
        }
    }

    public interface ContactListListener {
        void onContactsLoaded(List<Contact> contacts);
    }
}
