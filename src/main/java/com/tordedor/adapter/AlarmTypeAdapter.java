package com.tordedor.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Spinner rows of plain text: the row layout is a TextView, used for the drop-down too.
 */
public class AlarmTypeAdapter extends ArrayAdapter<String> {

    public AlarmTypeAdapter(Context context, int rowLayout, String[] items) {
        super(context, rowLayout, items);
    }
}
