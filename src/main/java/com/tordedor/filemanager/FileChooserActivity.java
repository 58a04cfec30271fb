package com.tordedor.filemanager;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tordedor.R;
import com.tordedor.util.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Browses folders and returns the picked file as a file Uri with RESULT_OK. The list shows ".."
 * (the parent folder) first, then folders, then files.
 */
public class FileChooserActivity extends AppCompatActivity {

    private TextView pathText;
    private ArrayAdapter<String> adapter;
    private List<File> entries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_chooser);
        pathText = (TextView) findViewById(R.id.txtPath);
        ListView listView = (ListView) findViewById(R.id.lstFiles);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        File backupDir = new File(StoragePaths.BACKUP_DIR);
        showFolder(backupDir.isDirectory() ? backupDir : Environment.getExternalStorageDirectory());
    }

    private void showFolder(File folder) {
        entries.clear();
        adapter.clear();
        pathText.setText(folder.getAbsolutePath());

        File parent = folder.getParentFile();
        if (parent != null) {
            entries.add(parent);
            adapter.add("..");
        }

        // An unreadable folder lists nothing but its parent.
        File[] children = folder.listFiles();
        if (children != null) {
            List<File> sorted = new ArrayList<>(Arrays.asList(children));
            Collections.sort(sorted, folderFirst);
            for (File child : sorted) {
                entries.add(child);
                adapter.add(child.isDirectory() ? child.getName() + "/" : child.getName());
            }
        }
    }

    private Comparator<File> folderFirst = new Comparator<File>() {
        @Override
        public int compare(File first, File second) {
            if (first.isDirectory() != second.isDirectory()) {
                return first.isDirectory() ? -1 : 1;
            }
            return first.getName().compareToIgnoreCase(second.getName());
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            File file = entries.get(position);
            if (file.isDirectory()) {
                showFolder(file);
            } else {
                setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
                finish();
            }
        }
    };
}
