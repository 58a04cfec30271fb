/*
 * Adapts a yes/no question to AlertDialogHelper, passing action as the dialog id so the positive
 * click returns it to the callback.
 */
package com.tordedor.util;

import android.app.Activity;

/**
 * Shows a question at once, through AlertDialogHelper. Yes reports the action to the callback; no
 * and neutral only close. An empty label leaves its button out.
 */
public class ConfirmDialog {

    public interface MessageDialogCallback {
        void onActionSelected(int action, String text);

        /**
         * Neither this nor onOperationFailed is called from this class; only onActionSelected is
         * used here.
         */
        void onOperationDone(int taskId, String variable);

        void onOperationFailed(int taskId, String error);
    }

    public ConfirmDialog(Activity activity, String title, String message, String yes, String no,
                         String neutral, int action, final MessageDialogCallback callback) {
        new AlertDialogHelper(activity, title, message, yes, no, neutral, action,
                new AlertDialogHelper.DialogListener() {
                    @Override
                    public void onPositiveClick(int id, String text) {
                        // text is always empty, since AlertDialogHelper passes an empty string.
                        callback.onActionSelected(id, text);
                    }

                    // Negative and neutral clicks only let the dialog close.
                    @Override
                    public void onNegativeClick(int id, String text) {
                    }

                    @Override
                    public void onNeutralClick(int id, String text) {
                    }
                });
    }
}
