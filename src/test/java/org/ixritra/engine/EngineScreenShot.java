package org.ixritra.engine;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.ixritra.tvapp.MainScreenShot;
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
 * Starts the engine app's main screen as its launcher entry does, with the stand-in engine,
 * prints the text on screen and saves the screen to target/engine-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port")
public class EngineScreenShot {
    @Test
    public void startTheEngineApp() throws Exception {
        EngineStartTest.provideEngineService(RuntimeEnvironment.getApplication());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivityPrivate.class.getName());
        MainActivityPrivate activity = Robolectric.buildActivity(MainActivityPrivate.class, launcher).setup().get();
        EngineStartTest.idleUntil(() -> activity.findViewById(R.id.main_container).getVisibility() == View.VISIBLE);

        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 360, 640);
        StringBuilder text = new StringBuilder();
        MainScreenShot.collectText(screen, text);
        System.out.println("Screen shows:" + text);

        Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/engine-screen.png");
        try(FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
        assertTrue(file.length() > 0);
    }
}
