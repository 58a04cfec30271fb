/*
 * Wraps the platform progress dialog as a horizontal bar the user cannot cancel, fed with done and
 * total counts.
 */
package com.tordedor.ui;

import android.content.Context;

import com.tordedor.R;

/**
 * A horizontal progress dialog that shows how many of a task's items are done.
 */
public class ProgressDialog {
    private android.app.ProgressDialog dialog;

    public ProgressDialog(Context context) {
        dialog = new android.app.ProgressDialog(context);
        dialog.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage(context.getString(R.string.progress_message));
        dialog.setCancelable(false);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void setProgress(int done, int total) {
        // Max goes first because progress is clamped to the current max: with an old max of 5,
        // done 7 of 10 would show as 5.
        dialog.setMax(total);
        dialog.setProgress(done);
    }
}
