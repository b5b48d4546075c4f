/*
 * Checks that choosing an EPG language in the regional settings reaches the engine and is shown
 * again after the screen is reopened. The test ticks the French sub-action of action 1, sends the
 * click and polls the engine API for the preferred languages. It then closes the screen with
 * button 0 and reopens it. The french() helper waits for the screen and its language list before
 * searching them by title.
 */
package org.ixritra.tvapp.setup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.leanback.widget.GuidedAction;

import org.ixritra.engine.EngineStartTest;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.EngineApiTest;
import org.ixritra.tvapp.main.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class RegionalSettingsTest {
    /**
     * Regional preferences: the engine's languages are listed, ticking one makes it a preferred EPG
     * language of the engine and names it on the row; the screen opened again shows it ticked.
     */
    @Test
    public void preferredEpgLanguageIsKeptByTheEngine() throws Exception {
        MainActivity activity = SetupStepsTest.startWithChannel();

        activity.showRegionalSettings();
        GuidedAction french = french(activity);
        // The entry is ticked by hand before the click is sent, because the test calls the handler
        // directly rather than going through the list view.
        french.setChecked(true);
        SetupStepsTest.current(activity).onSubGuidedActionClicked(french);
        String[] preferred = {};
        // Asks the engine up to 50 times until the answer is not empty; if all 50 answers are
        // empty, the assert below fails on an empty array.
        for(int i = 0; i < 50 && preferred.length == 0; i++) {
            preferred = EngineApiTest.first(EngineApi.getInstance().getPreferredEpgLanguages());
        }
        assertArrayEquals(new String[] {"fr"}, preferred);
        assertEquals("French", SetupStepsTest.current(activity).findActionById(1).getDescription().toString());

        // Button 0 closes the step; waiting until no step is resumed makes sure
        // showRegionalSettings builds a new fragment rather than the test reading the old one.
        SetupStepsTest.current(activity).onGuidedActionClicked(SetupStepsTest.current(activity).findButtonActionById(0));
        EngineStartTest.idleUntil(() -> SetupStepsTest.current(activity) == null);
        activity.showRegionalSettings();
        assertTrue(french(activity).isChecked());
    }

    private static GuidedAction french(MainActivity activity) throws Exception {
        // Waits for both the screen type and action 1 being enabled, because the sub-actions are
        // read from that action right after.
        EngineStartTest.idleUntil(() -> SetupStepsTest.current(activity) instanceof RegionalSettingsFragment
                && SetupStepsTest.current(activity).findActionById(1).isEnabled());
        for(GuidedAction language: SetupStepsTest.current(activity).findActionById(1).getSubActions()) {
            // getTitle gives a CharSequence, hence contentEquals; if no entry is titled French,
            // the AssertionError below ends the test.
            if("French".contentEquals(language.getTitle())) {
                return language;
            }
        }
        throw new AssertionError("no French");
    }
}
