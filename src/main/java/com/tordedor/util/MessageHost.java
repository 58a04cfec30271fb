/*
 * Lets fragments show a message by string resource through their activity.
 */
package com.tordedor.util;

/**
 * Implemented by the activity that hosts the fragments, so they can show a short message.
 */
public interface MessageHost {
    void showMessage(int resId);
}
