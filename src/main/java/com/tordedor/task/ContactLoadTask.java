/*
 * Loads the name, phone, email and, for two contact types, an event date of one picked contact in
 * the background, filling one ContactInfo held by the task. The contact URI gives the row holding
 * the id and name. That id then drives separate queries for phone numbers, emails and event dates.
 * The context that creates the task must implement ContactListener, which is called on the main
 * thread only when nothing threw.
 */
package com.tordedor.task;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.tordedor.model.ContactInfo;

public class ContactLoadTask extends AsyncTask<Uri, Void, Exception> {
    private ContactListener listener;
    /**
     * Filled on the background thread by loadContact and read by notifyResult afterwards; this
     * same object is what the listener receives.
     */
    private ContactInfo contact;
    /**
     * 0 loads a birthday date and 1 an anniversary date; any other value leaves the date unset.
     */
    private int contactType;
    private Context context;

    public ContactLoadTask(Context context, int contactType) {
        this.context = context;
        this.contactType = contactType;
        // Throws ClassCastException during construction if the context does not implement
        // ContactListener.
        this.listener = (ContactListener) context;
        contact = new ContactInfo();
    }

    @Override
    protected Exception doInBackground(Uri... params) {
        return loadContact(params);
    }

    @Override
    protected void onPostExecute(Exception result) {
        notifyResult(result);
    }

    protected Exception loadContact(Uri... params) {
        try {
            Uri uriContact = params[0];
            ContentResolver cr = context.getContentResolver();

            Cursor cursor = cr.query(uriContact, null, null, null, null);

            // With no row for the URI nothing is set, and the task still reports success with an
            // empty ContactInfo.
            if (cursor.moveToFirst()) {
                String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                contact.setName(name);

                String phoneNumber = "";
                String email = "";
                String eventDate = "";

                Cursor phoneCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
                // Each matching row overwrites phoneNumber, so with several numbers the last row
                // wins. With none, the phone is set to an empty string.
                while (phoneCursor.moveToNext()) {
                    phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                }
                phoneCursor.close();
                contact.setPhone(phoneNumber);

                Cursor emailCursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactId}, null);
                // Follows the same last-row-wins rule as for phones, reading the DATA column.
                while (emailCursor.moveToNext()) {
                    email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                }
                emailCursor.close();
                contact.setEmail(email);

                if (contactType == 0) {
                    String[] projection = new String[]{ContactsContract.CommonDataKinds.Event.START_DATE, ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.MIMETYPE};
                    // The contact id is written straight into the selection text, and
                    // TYPE_BIRTHDAY limits the rows to birthday events of the event MIME type.
                    String where = ContactsContract.CommonDataKinds.Event.TYPE + "=" + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY + " and " + ContactsContract.CommonDataKinds.Event.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE + "' and " + ContactsContract.Data.CONTACT_ID + " = " + contactId;
                    String[] selectionArgs = null;
                    String sortOrder = ContactsContract.Contacts.DISPLAY_NAME;
                    Cursor birthdayCur = cr.query(ContactsContract.Data.CONTENT_URI, projection, where, selectionArgs, sortOrder);
                    // When no birthday row exists, eventDate stays empty and that empty string is
                    // stored.
                    if (birthdayCur.getCount() > 0) {
                        while (birthdayCur.moveToNext()) {
                            eventDate = birthdayCur.getString(birthdayCur.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
                        }
                    }
                    birthdayCur.close();
                    contact.setDate(eventDate);
                } else if (contactType == 1) {
                    String[] projection = new String[]{ContactsContract.CommonDataKinds.Event.START_DATE, ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.MIMETYPE};
                    // Runs the same query as the birthday branch, with TYPE_ANNIVERSARY in place
                    // of TYPE_BIRTHDAY.
                    String where = ContactsContract.CommonDataKinds.Event.TYPE + "=" + ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY + " and " + ContactsContract.CommonDataKinds.Event.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE + "' and " + ContactsContract.Data.CONTACT_ID + " = " + contactId;
                    String[] selectionArgs = null;
                    String sortOrder = ContactsContract.Contacts.DISPLAY_NAME;
                    Cursor anniversaryCur = cr.query(ContactsContract.Data.CONTENT_URI, projection, where, selectionArgs, sortOrder);
                    if (anniversaryCur.getCount() > 0) {
                        while (anniversaryCur.moveToNext()) {
                            eventDate = anniversaryCur.getString(anniversaryCur.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
                        }
                    }
                    anniversaryCur.close();
                    contact.setDate(eventDate);
                }
            }

            cursor.close();
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    protected void notifyResult(Exception result) {
        super.onPostExecute(result);
        // A failed load, such as a null cursor or a missing column, produces no callback at all.
        if (result == null) {
            if (listener != null) {
                listener.onContactLoaded(contact);
            }
        }
    }

    public interface ContactListener {
        void onContactLoaded(ContactInfo contact);
    }
}
