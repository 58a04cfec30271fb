/*
 * performClick raises a flag that setSelection reads and clears, so only the first selection after
 * a popup the user opened reaches the listener. Regaining window focus clears the flag when the
 * popup closes without a pick. A pick of a new position goes to onAlarmTypeSelected, and a pick of
 * the current one goes to onRepeatChanged.
 */
package com.tordedor.view;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

/**
 * A spinner that tells a user's pick apart from a selection made in code, and also reports a
 * pick of the item already selected (a plain OnItemSelectedListener stays silent then).
 */
public class SpinnerView extends AppCompatSpinner {

    private ItemSelectionListener itemSelectionListener;
    // true from the user opening the popup (performClick) until it picks or closes
    private boolean popupOpenedByUser;

    public interface ItemSelectionListener {
        void onAlarmTypeSelected(int position);

        void onRepeatChanged(int position);
    }

    public SpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemSelection(ItemSelectionListener itemSelectionListener) {
        this.itemSelectionListener = itemSelectionListener;
    }

    @Override
    public boolean performClick() {
        popupOpenedByUser = true;
        return super.performClick();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // the popup has closed, with a pick or without one
        if (hasWindowFocus) {
            popupOpenedByUser = false;
        }
    }

    // A user's pick is the setSelection(int) made by the popup that performClick() opened; any other call is code's.
    @Override
    public void setSelection(int position) {
        boolean byUser = popupOpenedByUser;
        // Compared before super.setSelection moves the selection; after that call the positions
        // would always be equal.
        boolean samePosition = position == getSelectedItemPosition();
        // Cleared before super and the listener run, so any setSelection the listener makes counts
        // as code's.
        popupOpenedByUser = false;
        super.setSelection(position);
        if (byUser) {
            if (samePosition) {
                // setOnItemSelection must have been called before the user picks, or this line
                // throws a NullPointerException.
                itemSelectionListener.onRepeatChanged(position);
            } else {
                itemSelectionListener.onAlarmTypeSelected(position);
            }
        }
    }
}
