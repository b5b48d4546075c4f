package org.ixritra.engine;

import android.content.Intent;
import android.view.View;

import org.ixritra.tvapp.MainScreenShot;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;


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

        MainScreenShot.printAndSave(activity.getWindow().getDecorView(), 360, 640, "target/engine-screen.png");
    }
}
