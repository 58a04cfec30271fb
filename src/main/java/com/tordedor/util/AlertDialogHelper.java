/*
 * Builds an AppCompat alert dialog from a title, a message and up to three labels, adds only the
 * buttons whose label is not empty, and shows it from the constructor. Clicks are forwarded to the
 * listener with the caller's id, so one listener can tell dialogs apart.
 */
package com.tordedor.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * Shows a dialog as soon as it is constructed. An empty button label means no such button. Each
 * button reports the dialog id to the listener.
 */
public class AlertDialogHelper {

    public interface DialogListener {
        void onPositiveClick(int id, String text);

        void onNegativeClick(int id, String text);

        void onNeutralClick(int id, String text);
    }

    /**
     * None of the three labels may be null, since isEmpty is called on each; id is final so the
     * click listeners can capture it.
     */
    public AlertDialogHelper(Activity activity, String title, String message, String positive,
                             String negative, String neutral, final int id,
                             final DialogListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        if (!positive.isEmpty()) {
            builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The text argument is always empty here; the listener learns only the id and
                    // which callback fired.
                    listener.onPositiveClick(id, "");
                }
            });
        }
        if (!negative.isEmpty()) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onNegativeClick(id, "");
                }
            });
        }
        if (!neutral.isEmpty()) {
            builder.setNeutralButton(neutral, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onNeutralClick(id, "");
                }
            });
        }
        builder.show();
    }
}
