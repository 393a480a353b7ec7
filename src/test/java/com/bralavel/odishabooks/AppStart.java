/*
 * Runs the app under Robolectric with native graphics as a single test. It makes sure the book
 * server is listening, sets up MainActivity and drains the main looper. It then walks the decor
 * view to print every visible text and draws the whole view into a bitmap saved as a PNG file.
 * Native graphics mode is what makes the drawing produce real pixels.
 */
package com.bralavel.odishabooks;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): Robolectric, the app's host here, creates the app and launches MainActivity
 * with the book server up; this prints the texts that the screen shows and saves a picture of it
 * as target/screen.png. The plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.startServer();
        View screen = Robolectric.setupActivity(MainActivity.class).getWindow().getDecorView();
        // Runs the tasks that setup posted to the main thread, such as layout, before the texts
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        printTexts(screen);
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, and the target folder must exist or the
        // stream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View view) {
        // isShown checks every ancestor too, so texts inside a hidden group are walked but never
        // printed. Buttons are TextViews and print as well.
        if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
