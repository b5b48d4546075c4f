package org.ixritra.tvapp.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import org.ixritra.engine.EngineStartTest;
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
        EngineStartTest.provideEngineService(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EngineStartTest.idleUntil(() -> current(activity) instanceof AddContentFragment);

        BaseGuidedStepFragment opener = current(activity);
        opener.getArguments().putInt("provider_id", 1);
        SearchProviderAddedFragment next = SearchProviderAddedFragment.newInstance(2, false);
        opener.moveToNextFragment(next);

        assertEquals(2, next.getArguments().getInt("provider_id"));
        assertTrue(next.getArguments().containsKey(BaseGuidedStepFragment.ARG_GOOGLE_SIGN_IN_AVAILABLE));
    }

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
