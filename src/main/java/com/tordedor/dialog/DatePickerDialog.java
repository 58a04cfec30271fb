package com.tordedor.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

/**
 * A date picker in a DialogFragment. The month is zero-based, as in Calendar.
 */
public class DatePickerDialog extends DialogFragment implements android.app.DatePickerDialog.OnDateSetListener {

    private DateSetListener dateSetListener;

    public interface DateSetListener {
        void onDateSet(int day, int month, int year);
    }

    public static DatePickerDialog newInstance(int day, int month, int year) {
        Bundle args = new Bundle();
        args.putInt("day", day);
        args.putInt("month", month);
        args.putInt("year", year);
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public void setDateSetListener(DateSetListener dateSetListener) {
        this.dateSetListener = dateSetListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new android.app.DatePickerDialog(getActivity(), this,
                args.getInt("year"), args.getInt("month"), args.getInt("day"));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        dateSetListener.onDateSet(dayOfMonth, month, year);
    }
}
