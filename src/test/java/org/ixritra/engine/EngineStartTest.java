/*
 * Holds the helpers that the other engine tests share, plus one test of starting the engine
 * service. provideEngineService builds EngineService with Robolectric and registers its binder
 * with the application's shadow, so binding with ServiceClient's intent connects to it. idleUntil
 * waits while advancing the main looper. The test connects a PlaybackManager.Client, starts the
 * engine from onConnected, and then checks EngineApi, the last engine event and the signed-out
 * state.
 */
package org.ixritra.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import io.reactivex.rxjava3.observers.TestObserver;

import org.ixritra.enginestub.EngineService;
import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.api.event.EngineEvent;
import org.ixritra.tvapp.IxriTraApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EngineStartTest {
    /**
     * Static, so it outlives a single test in this JVM; it holds the service that was provided
     * last.
     */
    private static EngineService sService;

    /**
     * Does the host's part of binding: hands the engine's service to bindService.
     */
    public static void provideEngineService(Application app) throws Exception {
        if(sService != null) {
            // an earlier test's engine in this JVM frees the engine's port
            sService.onDestroy();
        }
        // The binding is registered for the very intent and component that ServiceClient binds
        // with.
        Intent intent = ServiceClient.getServiceIntent(app);
        // setupService creates the service and runs its onCreate before its binder is taken.
        EngineService service = sService = Robolectric.setupService(EngineService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /**
     * Each round advances the main looper by 20 ms, running what is due, then sleeps 10 ms so that
     * other threads progress. After 1000 rounds, about 10 s of real time and 20 s of looper time,
     * the final assertTrue fails if the condition still does not hold.
     */
    public static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for(int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void applicationStartsAndTheEngineServiceAnswersThroughEngineApi() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof IxriTraApplication);
        assertTrue(IxriTra.isEngineActivated());
        provideEngineService(app);
        // Subscribed before connecting so that ENGINE_STARTED is captured. The last event is
        // checked because other events may come before it.
        TestObserver<EngineEvent> events = IxriTra.engineEvent().test();

        // A one-element array lets the anonymous callback store the manager where the test can
        // read it.
        final PlaybackManager[] connected = new PlaybackManager[1];
        new PlaybackManager.Client(app, new PlaybackManager.Client.Callback() {
            @Override
            public void onConnected(PlaybackManager playbackManager) {
                connected[0] = playbackManager;
                playbackManager.startEngine();
            }

            @Override
            public void onDisconnected() {
            }
        }).connect();

        idleUntil(() -> EngineApi.getInstance().isRunning());
        assertNotNull(connected[0].getEngineApi());
        assertEquals(EngineEvent.ENGINE_STARTED, events.values().get(events.values().size() - 1).getName());
        // The engine must answer the version request with a positive code.
        assertTrue(org.ixritra.sdk.controller.EngineApiTest.first(EngineApi.getInstance().getVersion()).code > 0);
        assertFalse(IxriTraEngineBaseApplication.isSignedIn());
    }
}
