/*
 * Holds shared helpers for the setup and settings tests, plus one test of how a step's arguments
 * pass to the next step. start() launches MainActivity with the engine service provided and waits
 * for the first-start step. startWithChannel() adds a playlist item and leaves setup. click()
 * moves between guided steps, and current() finds the step in front. The other tests in this
 * package are built from these helpers.
 */
package org.ixritra.tvapp.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import org.ixritra.engine.EngineStartTest;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.EngineApiTest;
import org.ixritra.tvapp.main.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class SetupStepsTest {
    @Test
    public void nextStepKeepsItsOwnArgumentsOverTheOpenersOnes() throws Exception {
        MainActivity activity = start();

        BaseGuidedStepFragment opener = current(activity);
        // The opener gets provider_id 1 and newInstance is given 2, so the result must keep 2
        // while ARG_GOOGLE_SIGN_IN_AVAILABLE is still present on the next step's arguments.
        opener.getArguments().putInt("provider_id", 1);
        SearchProviderAddedFragment next = SearchProviderAddedFragment.newInstance(2, false);
        opener.moveToNextFragment(next);

        assertEquals(2, next.getArguments().getInt("provider_id"));
        assertTrue(next.getArguments().containsKey(BaseGuidedStepFragment.ARG_GOOGLE_SIGN_IN_AVAILABLE));
    }

    /**
     * Starts the TV app as a TV does and waits for its engine and for the first start's Add content
     * step.
     */
    public static MainActivity start() throws Exception {
        // The engine service is provided before the activity is built, because the wait below also
        // needs the engine to be running.
        EngineStartTest.provideEngineService(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EngineStartTest.idleUntil(() -> current(activity) instanceof AddContentFragment
                && EngineApi.getInstance().isRunning());
        return activity;
    }

    /**
     * Starts the TV app with one channel in the engine's playlist, setup left.
     */
    public static MainActivity startWithChannel() throws Exception {
        MainActivity activity = start();
        EngineApiTest.<Integer>await(cb -> EngineApi.getInstance().addPlaylistItem("video_url", "http://127.0.0.1:1/news.ts",
                "News", "tv", null, null, null, 1, cb));
        // Waiting for the tuner's channel count makes sure the app has taken in the new item
        // before Back leaves setup.
        EngineStartTest.idleUntil(() -> activity.getChannelTuner().getChannelCount() == 1);
        // Back closes the Add content step; waiting for no resumed step confirms that setup has
        // been left.
        activity.onBackPressed();
        EngineStartTest.idleUntil(() -> current(activity) == null);
        return activity;
    }

    /**
     * Once the step shown is a screen, clicks its action and waits for the next step.
     */
    public static BaseGuidedStepFragment click(MainActivity activity, Class<?> screen, long actionId, Class<?> next) throws Exception {
        EngineStartTest.idleUntil(() -> screen.isInstance(current(activity)));
        // The action is looked up by id on the current step and handed to onGuidedActionClicked
        // directly, so no view focus or key event is involved.
        current(activity).onGuidedActionClicked(current(activity).findActionById(actionId));
        EngineStartTest.idleUntil(() -> next.isInstance(current(activity)));
        return current(activity);
    }

    /**
     * Returns the last resumed BaseGuidedStepFragment in the manager's list, or null when none is
     * resumed; the tests use null to tell that setup has closed. Steps paused behind the front one
     * fail the isResumed check and are skipped.
     */
    public static BaseGuidedStepFragment current(MainActivity activity) {
        BaseGuidedStepFragment found = null;
        for(Fragment fragment: activity.getSupportFragmentManager().getFragments()) {
            if(fragment instanceof BaseGuidedStepFragment && fragment.isResumed()) {
                found = (BaseGuidedStepFragment) fragment;
            }
        }
        return found;
    }
}
