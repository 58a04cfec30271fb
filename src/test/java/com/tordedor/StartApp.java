/*
 * Builds the list screen at a fixed 360x640dp xhdpi size with native graphics, renders its decor
 * view into a bitmap and saves it as a PNG, then walks the view tree and prints every text that is
 * visible on screen. Java's HTTP proxy properties point plain-HTTP requests made through the
 * platform URL stack at the local AppServer while the screen loads. The single method runs as a
 * JUnit test under Robolectric, so the activity, looper and drawing are all simulated.
 */
package com.tordedor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordedor.stubs.AppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app: launches the manifest's launcher activity under Robolectric, with the apps
 * server stand-in beside it, writes a picture of its screen to target/screen.png and prints the
 * texts it shows. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppServer server = AppServer.start(0);
        // The standard http.proxyHost and http.proxyPort properties route plain-HTTP requests to
        // the port the server reports.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));

        ReminderListTabsActivity activity = Robolectric.buildActivity(ReminderListTabsActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        // setup() has already laid out the decor view, so its width and height are the configured
        // screen size in pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png; texts shown:");
        printTexts(root);
        server.stop();
    }

    private void printTexts(View view) {
        // A hidden view, or one with no part on screen, is skipped together with all of its
        // children.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
