package com.tordedor.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

/**
 * A time picker in a DialogFragment, in 24-hour mode when the device uses it.
 */
public class TimePickerDialog extends DialogFragment implements android.app.TimePickerDialog.OnTimeSetListener {

    private TimeSetListener timeSetListener;

    public interface TimeSetListener {
        void onTimeSet(int hour, int minute);
    }

    public static TimePickerDialog newInstance(int hour, int minute) {
        Bundle args = new Bundle();
        args.putInt("hour", hour);
        args.putInt("minute", minute);
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnTimeSetListener(TimeSetListener timeSetListener) {
        this.timeSetListener = timeSetListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new android.app.TimePickerDialog(getActivity(), this,
                args.getInt("hour"), args.getInt("minute"), DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        timeSetListener.onTimeSet(hourOfDay, minute);
    }
}
