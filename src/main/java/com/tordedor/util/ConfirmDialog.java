package com.tordedor.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * Shows a question at once. Yes reports the action to the callback; no and neutral only close.
 * An empty label leaves its button out.
 */
public class ConfirmDialog {

    public interface MessageDialogCallback {
        void onActionSelected(int action, String text);

        void onOperationDone(int taskId, String variable);

        void onOperationFailed(int taskId, String error);
    }

    public ConfirmDialog(Activity activity, String title, String message, String yes, String no,
                         String neutral, final int action, final MessageDialogCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message);
        if (!yes.isEmpty()) {
            builder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onActionSelected(action, "");
                }
            });
        }
        if (!no.isEmpty()) {
            builder.setNegativeButton(no, null);
        }
        if (!neutral.isEmpty()) {
            builder.setNeutralButton(neutral, null);
        }
        builder.show();
    }
}
