package com.tordedor.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.NumberPicker;

import com.tordedor.R;

/**
 * Picks how many units (1 to 99) a repeat waits; the repeat position passes through unchanged.
 */
public class NumberPickerDialog extends DialogFragment {

    private NumberSelectListener numberSelectListener;

    public interface NumberSelectListener {
        void onNumberSelected(int value, int repeatPosition, boolean save);
    }

    public static NumberPickerDialog newInstance(int value, int repeatPosition) {
        Bundle args = new Bundle();
        args.putInt("value", value);
        args.putInt("repeatPosition", repeatPosition);
        NumberPickerDialog dialog = new NumberPickerDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public void setNumberSelectListener(NumberSelectListener numberSelectListener) {
        this.numberSelectListener = numberSelectListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int repeatPosition = getArguments().getInt("repeatPosition");

        final NumberPicker numberPicker = new NumberPicker(getActivity());
        numberPicker.setMinValue(1);
        numberPicker.setMaxValue(99);
        numberPicker.setValue(getArguments().getInt("value"));

        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.every))
                .setView(numberPicker)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        numberSelectListener.onNumberSelected(numberPicker.getValue(), repeatPosition, true);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .create();
    }
}
