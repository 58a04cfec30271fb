package com.tordedor.task;

import android.os.AsyncTask;

import java.io.File;

public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    private DeleteCallback listener;

    public DeleteFileTask(DeleteCallback listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return deleteFile(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        notifyResult(result);
    }

    /**
     * Returns whether an existing file was deleted, and true when the file did not exist. It
     * returns false when no path or a null path is passed.
     */
    protected Boolean deleteFile(String... params) {
        try {
            String filePath = params[0];
            File file = new File(filePath);
            if (file.exists()) {
                return file.delete();
            }
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    protected void notifyResult(Boolean result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onDeleted(result);
        }
    }

    public interface DeleteCallback {
        void onDeleted(boolean deleted);
    }
}
