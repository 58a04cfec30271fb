/*
 * Starts the system chooser to send a file to another app.
 */
package com.tordedor.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.tordedor.R;

import java.io.File;

public class AppUtils {

    /**
     * Offers the file at path to any app that takes a shared file.
     */
    public static void shareFile(Activity activity, String path) {
        // The generic binary type lets any app that accepts a stream offer itself; the file goes
        // as a file Uri in EXTRA_STREAM.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/octet-stream");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.backup_share_title)));
    }
}
