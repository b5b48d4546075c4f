/*
 * Walks the app settings in one started activity: About, then server settings with its cache,
 * remote access and other engine screens, each left by Back (moveToPrevFragment) or by OK. Values
 * typed into editable actions are sent with onGuidedActionEditedAndProceed, as the screen would
 * receive them on confirm. The results are read back from EngineApi and CommonPreferences. Order
 * matters here: the cache change is left unsaved before the later screens run, and the final
 * preferences are checked only once OK has closed the whole setup.
 */
package org.ixritra.tvapp.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.leanback.widget.GuidedAction;

import org.ixritra.engine.EngineStartTest;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.EngineApiTest;
import org.ixritra.sdk.preferences.CommonPreferences;
import org.ixritra.tvapp.R;
import org.ixritra.tvapp.main.MainActivity;
import org.ixritra.tvapp.setup.settings.AboutFragment;
import org.ixritra.tvapp.setup.settings.AppSettingsFragment;
import org.ixritra.tvapp.setup.settings.CacheSettingsFragment;
import org.ixritra.tvapp.setup.settings.OtherEngineSettingsFragment;
import org.ixritra.tvapp.setup.settings.RemoteAccessSettingsFragment;
import org.ixritra.tvapp.setup.settings.ServerSettingsFragment;
import org.ixritra.tvapp.setup.settings.SettingsFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class EngineSettingsTest {
    /**
     * About names the app's version. Settings, engine settings: the cache screen shows the disk rows only with a disk cache on;
     * remote access hands the engine a new access token, which its calls then carry, and refuses an
     * empty one, and moves it to a new port; other settings offer the retrackers mode its own modes and keep a live buffer in its range, saved by OK.
     */
    @Test
    public void engineSettingsScreensKeepTheirSettings() throws Exception {
        MainActivity activity = SetupStepsTest.start();
        SetupStepsTest.current(activity).moveToNextFragment(new AppSettingsFragment());
        // About names the app's version, then Back
        BaseGuidedStepFragment about = SetupStepsTest.click(activity, AppSettingsFragment.class, 5, AboutFragment.class);
        EngineStartTest.idleUntil(() -> about.getGuidanceStylist().getDescriptionView().getText().toString()
                .contains(org.ixritra.sdk.IxriTra.getApplicationVersionName()));
        about.onGuidedActionClicked(about.findActionById(5));
        SetupStepsTest.click(activity, AppSettingsFragment.class, 1, SettingsFragment.class);
        SetupStepsTest.click(activity, SettingsFragment.class, 0, ServerSettingsFragment.class);
        EngineStartTest.idleUntil(() -> SetupStepsTest.current(activity).findActionById(5).isEnabled());

        BaseGuidedStepFragment cache = SetupStepsTest.click(activity, ServerSettingsFragment.class, 5, CacheSettingsFragment.class);
        int withoutDisk = cache.getActions().size();
        GuidedAction diskVod = cache.getActions().get(0);
        diskVod.setChecked(true);
        cache.onGuidedActionClicked(diskVod);
        // Checking the first row, the disk cache for VOD, adds three rows; the count is compared
        // with the one taken before, so the test does not depend on how many rows the screen
        // starts with.
        assertEquals(withoutDisk + 3, cache.getActions().size());
        cache.moveToPrevFragment();

        BaseGuidedStepFragment remote = SetupStepsTest.click(activity, ServerSettingsFragment.class, 2, RemoteAccessSettingsFragment.class);
        GuidedAction token = remote.findActionById(1);
        String oldToken = EngineApi.getInstance().getAccessToken();
        token.setDescription("");
        remote.onGuidedActionEditedAndProceed(token);
        // An empty token is refused, so the wait is for the action to show the old token again;
        // String.valueOf turns a null on either side into the text "null" instead of throwing.
        EngineStartTest.idleUntil(() -> String.valueOf(oldToken).equals(String.valueOf(token.getDescription())));
        token.setDescription("n3w-t0ken");
        remote.onGuidedActionEditedAndProceed(token);
        EngineStartTest.idleUntil(() -> "n3w-t0ken".equals(EngineApi.getInstance().getAccessToken()));
        GuidedAction port = remote.findActionById(0);
        int freePort;
        // A ServerSocket on port 0 gets a port the system reports free, and it is closed at the
        // end of the try so the engine can then bind that port.
        try(java.net.ServerSocket probe = new java.net.ServerSocket(0)) {
            freePort = probe.getLocalPort();
        }
        port.setDescription(String.valueOf(freePort));
        remote.onGuidedActionEditedAndProceed(port);
        EngineStartTest.idleUntil(() -> EngineApi.getInstance().getPort() == freePort);
        assertTrue(EngineApiTest.first(EngineApi.getInstance().getServerParamsRx()).localIpAddresses.contains("127.0.0.1"));
        EngineStartTest.idleUntil(() -> remote.getGuidanceStylist().getDescriptionView().getText().toString()
                .matches("(?s).*127\\.0\\.0\\.1:" + freePort + ".*n3w-t0ken"));
        remote.moveToPrevFragment();

        BaseGuidedStepFragment other = SetupStepsTest.click(activity, ServerSettingsFragment.class, 6, OtherEngineSettingsFragment.class);
        GuidedAction liveBuffer = null;
        GuidedAction retrackers = null;
        // Rows are found by their titles from resources rather than by ids, and the loop keeps the
        // last action matching each title.
        for(GuidedAction action: other.getActions()) {
            if(activity.getString(R.string.prefs_item_live_buffer).contentEquals(action.getTitle())) {
                liveBuffer = action;
            }
            if(activity.getString(R.string.prefs_torrserver_retrackers_mode).contentEquals(action.getTitle())) {
                retrackers = action;
            }
        }
        // the retrackers mode offers its own modes, and starts at adding them
        assertEquals("Add", retrackers.getDescription().toString());
        assertEquals("Don't add", retrackers.getSubActions().get(0).getTitle().toString());
        liveBuffer.setEditDescription("50");
        other.onGuidedActionEditedAndProceed(liveBuffer);
        liveBuffer.setEditDescription("12");
        other.onGuidedActionEditedAndProceed(liveBuffer);
        liveBuffer.setEditDescription("0");
        // The expected saved value is 12, so the 50 typed before it and the 0 typed after it must
        // both be refused as outside the buffer's range.
        other.onGuidedActionEditedAndProceed(liveBuffer);
        other.onGuidedActionClicked(other.findButtonActionById(-100));
        // Preferences are read only after no setup step is left, so the OK click has finished
        // saving.
        EngineStartTest.idleUntil(() -> SetupStepsTest.current(activity) == null);
        assertEquals("12", CommonPreferences.getString(activity, "live_buffer", null));
        // the cache screen was left by Back, which saves nothing
        assertFalse(CommonPreferences.getBoolean(activity, "use_disk_vod", false));
    }
}
