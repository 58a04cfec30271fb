/*
 * Feeds a RecyclerView with reminder rows. Each row is inflated once into a ReminderViewHolder
 * that caches its views, and bindReminder then fills it from the list entry at that position. A
 * row shows the name, a relative time, a category image loaded through the shared ImageLoader
 * instance, an advance label, and a date header shown only above the first row of each date group.
 * Tapping a card reads the position stored in its tag and opens ReminderAddActivity for that
 * reminder. updateReminders keeps the caller's list while replaceReminders copies it, and both
 * redraw every row.
 */
package com.tordedor.adapter;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tordedor.R;
import com.tordedor.ReminderAddActivity;
import com.tordedor.model.Reminder;
import com.tordedor.util.Analytics;
import com.tordedor.util.ImageDisplayListener;

import java.util.ArrayList;
import java.util.List;

public class ReminderAdapter extends RecyclerView.Adapter<ReminderAdapter.ReminderViewHolder> {

    private LayoutInflater inflater;
    /**
     * Shared by every image load in this adapter: results are cached in memory and on disk, EXIF
     * orientation is applied, and the rounded displayer is given a corner radius of 0.
     */
    private DisplayImageOptions displayOptions;
    private ImageLoadingListener imageListener;
    private AppCompatActivity activity;
    private List<Reminder> reminders;

    public ReminderAdapter(AppCompatActivity activity, List<Reminder> reminders) {
        this.activity = activity;
        this.reminders = reminders;
        this.inflater = LayoutInflater.from(activity);

        imageListener = new ImageDisplayListener();

        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(0))
                .build();
    }

    @Override
    public ReminderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ReminderViewHolder holder, int position) {
        bindReminder(holder, position);
    }

    @Override
    public int getItemCount() {
        return reminders.size();
    }

    public ReminderViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; the parent is
        // still passed so the row's layout params are resolved against it.
        View view = inflater.inflate(R.layout.row_item_reminder, parent, false);
        return new ReminderViewHolder(view);
    }

    public Reminder getReminder(int position) {
        return reminders.get(position);
    }

    public void bindReminder(ReminderViewHolder viewHolder, int position) {
        Reminder reminder = getReminder(position);

        viewHolder.title.setTag(position);
        // Both branches are needed because holders are reused. A row bound with type 0 would
        // otherwise leave the label visible for a later row of another type.
        if (reminder.getAlarmType() == 0) viewHolder.advanceText.setVisibility(View.VISIBLE);
        else viewHolder.advanceText.setVisibility(View.GONE);

        viewHolder.title.setText(reminder.getName());

        viewHolder.time.setText(DateUtils.getRelativeTimeSpanString(reminder.getTime(), System.currentTimeMillis(), 16L));

        // The bound position is kept in the card's tag so the single shared itemClickListener can
        // find which reminder was tapped.
        viewHolder.card.setTag(position);
        viewHolder.card.setOnClickListener(itemClickListener);

        // Types 0 to 10 each map to one bundled category image. For any other type no load is
        // started, so the image view keeps whatever it last showed.
        switch (reminder.getType()) {
            case 0:
                ImageLoader.getInstance().displayImage("drawable://" + R.mipmap.birthday, viewHolder.categoryImage, displayOptions, imageListener);
                break;
            case 1:
                ImageLoader.getInstance().displayImage("drawable://" + R.mipmap.anniversary, viewHolder.categoryImage, displayOptions, imageListener);
                break;
            case 2:
                ImageLoader.getInstance().displayImage("drawable://" + R.mipmap.meetings, viewHolder.categoryImage, displayOptions, imageListener);
                break;
            case 3:
                ImageLoader.getInstance().displayImage("drawable://" + R.mipmap.calls, viewHolder.categoryImage, displayOptions, imageListener);
                break;
            case 4:
                ImageLoader.getInstance().displayImage("drawable://" + R.mipmap.medicines, viewHolder.categoryImage, displayOptions, imageListener);
                break;
            case 5:
                ImageLoader.getInstance().displayImage("drawable://" + R.mipmap.bills, viewHolder.categoryImage, displayOptions, imageListener);
                break;
            case 6:
                ImageLoader.getInstance().displayImage("drawable://" + R.mipmap.grocery, viewHolder.categoryImage, displayOptions, imageListener);
                break;
            case 7:
                ImageLoader.getInstance().displayImage("drawable://" + R.mipmap.tv_show, viewHolder.categoryImage, displayOptions, imageListener);
                break;
            case 8:
                ImageLoader.getInstance().displayImage("drawable://" + R.mipmap.exercises, viewHolder.categoryImage, displayOptions, imageListener);
                break;
            case 9:
                ImageLoader.getInstance().displayImage("drawable://" + R.mipmap.custom, viewHolder.categoryImage, displayOptions, imageListener);
                break;
            case 10:
                ImageLoader.getInstance().displayImage("drawable://" + R.mipmap.wake_up, viewHolder.categoryImage, displayOptions, imageListener);
                break;
        }

        viewHolder.dateSeparator.setText(Analytics.formatDate(reminder.getTime()));

        // The separator is shown only for the first item of each date group
        try {
            if (position == 0) {
                viewHolder.dateSeparator.setVisibility(View.VISIBLE);
            } else {
                // The comparison ignores case, so groups "Today", "today", "Tomorrow" give
                // visible, hidden, visible. A null group on this row throws, and the empty catch
                // leaves the header's visibility as the recycled holder last had it.
                if (reminder.getDateGroup().equalsIgnoreCase(getReminder(position - 1).getDateGroup()))
                    viewHolder.dateSeparator.setVisibility(View.GONE);
                else viewHolder.dateSeparator.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Stores the given list itself rather than a copy, so it is shared with the caller. Any
     * exception from the refresh is ignored.
     */
    public void updateReminders(List<Reminder> reminders) {
        try {
            this.reminders = reminders;
            notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    /**
     * Copies the entries into a new ArrayList, so later changes to the caller's list do not reach
     * the adapter. A null argument throws from addAll.
     */
    public void replaceReminders(List<Reminder> reminders) {
        this.reminders = new ArrayList<Reminder>();
        this.reminders.addAll(reminders);
        notifyDataSetChanged();
    }

    /**
     * Parses the position back from the card's tag, so that position must still be valid in the
     * current list when the tap arrives.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = Integer.parseInt(view.getTag().toString());
            Intent intent = new Intent(activity, ReminderAddActivity.class);

            intent.putExtra("type", reminders.get(position).getType());
            intent.putExtra("id", reminders.get(position).getId());
            activity.startActivityForResult(intent, 2);
        }
    };

    /**
     * Looks up the six views once per inflated row, so binding a recycled row needs no further
     * findViewById calls.
     */
    public static class ReminderViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView advanceText;
        public TextView time;
        public TextView dateSeparator;
        public ImageView categoryImage;
        public CardView card;

        public ReminderViewHolder(View parent) {
            super(parent);

            title = (TextView) parent.findViewById(R.id.txtReminder);
            time = (TextView) parent.findViewById(R.id.txtAlarmTime);
            dateSeparator = (TextView) parent.findViewById(R.id.txtDateSeperator);
            advanceText = (TextView) parent.findViewById(R.id.txtReminderAdvance);
            categoryImage = (ImageView) parent.findViewById(R.id.imgCategory);
            card = (CardView) parent.findViewById(R.id.cardReminderItem);
        }
    }
}
