/*
 * Starts the TV app's main activity in a landscape television configuration with native graphics.
 * It waits for the engine instance to report that it is running, then lets the main looper run for
 * about three more seconds. printAndSave lays the window out at a fixed size, prints the text of
 * each visible text view found by walking the view tree, and draws the window into a PNG;
 * PhoneWalkTest reuses it for its own pictures.
 */
package org.ixritra.tvapp;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.ixritra.engine.EngineStartTest;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.tvapp.main.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a TV launches it, with the stand-in engine, lets it run for a few seconds,
 * prints the text on screen and saves the screen to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class MainScreenShot {
    @Test
    public void startTheApp() throws Exception {
        // Provided before the activity is built; idleUntil below then waits until the engine
        // instance reports that it is running.
        EngineStartTest.provideEngineService(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EngineStartTest.idleUntil(() -> EngineApi.getInstance().isRunning());
        // 150 rounds of 20 ms of looper time plus 20 ms of real sleep, about three seconds, let
        // timed screen work and background work both run.
        for(int i = 0; i < 150; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }

        printAndSave(activity.getWindow().getDecorView(), 960, 540, "target/main-screen.png");
    }

    /**
     * Lays the screen out at the given size, prints its text and saves it as a PNG.
     */
    public static void printAndSave(View screen, int width, int height, String path) throws Exception {
        // EXACTLY specs force the given size regardless of the window's own size.
        screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, width, height);
        StringBuilder text = new StringBuilder();
        collectText(screen, text);
        System.out.println("Screen shows:" + text);

        // ARGB_8888 keeps full colour and alpha; PNG is lossless, so the quality of 100 has no
        // effect.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File(path);
        try(FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
        // The relative path resolves against the working directory, whose target folder has to
        // exist for the stream to open.
        assertTrue(file.length() > 0);
    }

    private static void collectText(View view, StringBuilder out) {
        // A hidden or gone view is skipped along with its whole subtree.
        if(view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only non-empty text is listed, each piece on its own indented line.
        if(view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        }
        if(view instanceof ViewGroup) {
            for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
