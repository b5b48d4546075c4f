package org.ixritra.tvapp.main;

import static org.junit.Assert.assertTrue;

import org.ixritra.engine.EngineStartTest;
import org.ixritra.sdk.controller.EngineApi;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class MainActivityTest {
    @Test
    public void startsAndConnectsTheEngine() throws Exception {
        EngineStartTest.provideEngineService(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        EngineStartTest.idleUntil(() -> EngineApi.getInstance().isRunning());
        assertTrue(controller.get().getChannelDataManager() != null);
    }
}
