/*
 * Lists the files in the backup directory in the background, sorts them with FileComparator, and
 * hands the list to a listener on the main thread.
 */
package com.tordedor.task;

import android.os.AsyncTask;

import com.tordedor.util.StoragePaths;
import com.tordedor.util.FileComparator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FileListTask extends AsyncTask<Void, Void, List<File>> {
    private FileListListener listener;

    public FileListTask(FileListListener listener) {
        this.listener = listener;
    }

    @Override
    protected List<File> doInBackground(Void... params) {
        return loadFiles(params);
    }

    @Override
    protected void onPostExecute(List<File> result) {
        notifyListener(result);
    }

    protected List<File> loadFiles(Void... params) {
        try {
            File dir = new File(StoragePaths.BACKUP_DIR);
            File[] files = dir.listFiles();

            // listFiles returns null when the directory is missing or unreadable, which makes this
            // line throw, so the listener receives null. Copying into an ArrayList gives the
            // listener a resizable list.
            List<File> fileList = new ArrayList<>(Arrays.asList(files));
            Collections.sort(fileList, new FileComparator());
            return fileList;
        } catch (Exception e) {

        }
        return null;
    }

    protected void notifyListener(List<File> result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onFilesLoaded(result);
        }
    }

    public interface FileListListener {
        void onFilesLoaded(List<File> fileList);
    }
}
