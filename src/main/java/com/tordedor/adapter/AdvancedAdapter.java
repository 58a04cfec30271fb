package com.tordedor.adapter;

import android.content.Context;

/**
 * The advance units spinner's rows, shown like the repeat spinner's.
 */
public class AdvancedAdapter extends AlarmTypeAdapter {

    public AdvancedAdapter(Context context, int rowLayout, String[] items) {
        super(context, rowLayout, items);
    }
}
