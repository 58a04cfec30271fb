package com.tordedor.adapter;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordedor.R;

import java.io.File;
import java.util.List;

/**
 * One row per backup file. A row's tag is its file name, and a tap passes the row to the given
 * listener.
 */
public class BackupFileAdapter extends RecyclerView.Adapter<BackupFileAdapter.BackupViewHolder> {

    private AppCompatActivity activity;
    private LayoutInflater inflater;
    private List<File> files;
    private View.OnClickListener clickListener;

    public BackupFileAdapter(AppCompatActivity activity, List<File> files, View.OnClickListener clickListener) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.files = files;
        this.clickListener = clickListener;
    }

    @Override
    public BackupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_item_backup, parent, false);
        view.setOnClickListener(clickListener);
        return new BackupViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BackupViewHolder holder, int position) {
        File file = files.get(position);
        holder.itemView.setTag(file.getName());
        holder.name.setText(file.getName());
        holder.date.setText(DateUtils.formatDateTime(activity, file.lastModified(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR));
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    public static class BackupViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView date;

        public BackupViewHolder(View parent) {
            super(parent);
            name = (TextView) parent.findViewById(R.id.txtFileName);
            date = (TextView) parent.findViewById(R.id.txtFileDate);
        }
    }
}
