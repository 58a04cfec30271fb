/*
 * Shows the text in a long-duration Snackbar anchored to the given CoordinatorLayout.
 */
package com.tordedor.util;

import android.app.Activity;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;

public class SnackbarHelper {

    public static void show(Activity activity, String text, CoordinatorLayout coordinatorLayout) {
        Snackbar.make(coordinatorLayout, text, Snackbar.LENGTH_LONG).show();
    }
}
