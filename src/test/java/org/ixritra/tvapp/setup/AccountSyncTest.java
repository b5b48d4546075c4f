package org.ixritra.tvapp.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.ixritra.engine.EngineStartTest;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.EngineApiTest;
import org.ixritra.tvapp.R;
import org.ixritra.tvapp.main.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class AccountSyncTest {
    /**
     * Add content, Synchronize: the sync brings the engine's channels to the tuner and, signed out,
     * offers Sign in, whose account step sends the login to the engine and tells its refusal.
     */
    @Test
    public void accountSyncOffersSignInThatTheEngineRefuses() throws Exception {
        MainActivity activity = SetupStepsTest.start();
        EngineApiTest.<Integer>await(cb -> EngineApi.getInstance().addPlaylistItem("video_url", "http://127.0.0.1:1/news.ts",
                "News", "tv", null, null, null, 1, cb));

        SetupStepsTest.current(activity).onGuidedActionClicked(SetupStepsTest.current(activity).findActionById(3));
        // the sync step replaces the whole setup stack, and the steps after it this one (their
        // entrance is never drawn here, so they are looked up as added)
        EngineStartTest.idleUntil(() -> added(activity, SyncingFragment.class) != null
                && added(activity, SyncingFragment.class).findButtonActionById(2) != null);
        assertEquals(1, activity.getChannelTuner().getChannelCount());
        BaseGuidedStepFragment syncing = added(activity, SyncingFragment.class);
        syncing.onGuidedActionClicked(syncing.findButtonActionById(2));
        EngineStartTest.idleUntil(() -> added(activity, SignInFragment.class) != null);
        added(activity, SignInFragment.class).onGuidedActionClicked(added(activity, SignInFragment.class).findActionById(1));
        EngineStartTest.idleUntil(() -> added(activity, SignInIxriTraFragment.class) != null);

        BaseGuidedStepFragment signIn = added(activity, SignInIxriTraFragment.class);
        signIn.findActionById(1).setDescription("viewer@example.org");
        signIn.findActionById(2).setDescription("secret");
        signIn.onGuidedActionClicked(signIn.findButtonActionById(3));
        EngineStartTest.idleUntil(() -> activity.getString(R.string.sign_in_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(signIn.isAdded());
    }

    private static BaseGuidedStepFragment added(MainActivity activity, Class<?> step) {
        return (BaseGuidedStepFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(step::isInstance).findFirst().orElse(null);
    }
}

