/*
 * Opens the server choice from server settings on a freshly started app and checks that row 1
 * names the local engine as the one in use.
 */
package org.ixritra.tvapp.setup;

import static org.junit.Assert.assertEquals;

import org.ixritra.tvapp.R;
import org.ixritra.tvapp.activation.SelectServerFragment;
import org.ixritra.tvapp.main.MainActivity;
import org.ixritra.tvapp.setup.settings.ServerSettingsFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class SelectServerTest {
    /**
     * Server settings, Choose server: the screen opens in this app, with the local engine in use.
     */
    @Test
    public void serverSelectionShowsTheLocalEngineInUse() throws Exception {
        MainActivity activity = SetupStepsTest.start();

        // Jumps from the first-start Add content step straight to server settings, without going
        // through the menus.
        SetupStepsTest.current(activity).moveToNextFragment(new ServerSettingsFragment());
        BaseGuidedStepFragment select = SetupStepsTest.click(activity, ServerSettingsFragment.class, 0, SelectServerFragment.class);
        // The title is compared with the string resource, so the check follows the app's own label
        // text.
        assertEquals(activity.getString(R.string.local_server_used), select.findActionById(1).getTitle().toString());
    }
}
