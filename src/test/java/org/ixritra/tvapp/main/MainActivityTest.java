/*
 * Tests the main activity against the engine. The first test follows a channel from the engine's
 * playlist to the tuner and playback. It then zaps with Channel up and checks where the banner and
 * the engine status sit. It opens the menu with OK, enters picture-in-picture and pauses the
 * activity, and finally shows and closes the intro dialog. The second test removes the engine's
 * service and checks that a player session is still created but does not play. enterPin,
 * findEditText and shows are helpers for other tests in the package.
 */
package org.ixritra.tvapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.ixritra.engine.EngineStartTest;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.EngineApiTest;
import org.ixritra.tvapp.dialog.PinDialogFragment;
import org.ixritra.tvapp.preferences.TvPreferences;
import org.ixritra.tvapp.setup.ParentalControlsFragment;
import org.ixritra.tvapp.setup.BaseGuidedStepFragment;
import org.ixritra.tvapp.setup.LockChannelsFragment;
import org.ixritra.tvapp.setup.SetupStepsTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class MainActivityTest {
    @Test
    public void channelAddedToTheEnginesPlaylistReachesTheTunerAndPlays() throws Exception {
        EngineStartTest.provideEngineService(RuntimeEnvironment.getApplication());
        org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Playlist calls are made only once the engine reports it is running.
        EngineStartTest.idleUntil(() -> EngineApi.getInstance().isRunning());

        // The engine answers with the new item's id; the tuner learns of the channel later, hence
        // the wait below.
        EngineApiTest.<Integer>await(cb -> EngineApi.getInstance().addPlaylistItem("video_url", "http://127.0.0.1:1/news.ts",
                "City News", "tv", new String[] {"informational"}, null, null, 1, cb));

        ChannelTuner tuner = activity.getChannelTuner();
        EngineStartTest.idleUntil(() -> tuner.getChannelCount() == 1);
        assertEquals("City News", tuner.getChannels().get(0).getDisplayName());

        // The test then waits until a session exists and reports playing, rather than checking
        // right after tuning.
        activity.tuneToChannel(tuner.getChannels().get(0));
        EngineStartTest.idleUntil(() -> activity.getCurrentSession() != null && activity.getCurrentSession().isPlaying());
        assertEquals("City News", activity.getCurrentSession().getCurrentChannel().getDisplayName());
        assertNotNull(activity.findViewById(org.ixritra.tvapp.R.id.progress_overlay));
        // Each of these menu option codes must exist once a channel plays.
        for(int option: new int[] {6, 103, 105, 106, 107}) {
            assertTrue(MenuPresenter.getInstance().checkIfOptionExists(option));
        }

        // zapping: Channel up on the remote plays the other channel, and the banner names it
        EngineApiTest.<Integer>await(cb -> EngineApi.getInstance().addPlaylistItem("video_url", "http://127.0.0.1:1/sport.ts",
                "Sport", "tv", null, null, null, 1, cb));
        EngineStartTest.idleUntil(() -> tuner.getChannelCount() == 2);
        // (the first start's Add content step is left first)
        activity.onBackPressed();
        EngineStartTest.idleUntil(() -> SetupStepsTest.current(activity) == null);
        // Both key down and key up are sent, as a real press of the remote's button sends them.
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_CHANNEL_UP));
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_CHANNEL_UP));
        EngineStartTest.idleUntil(() -> "Sport".equals(activity.getCurrentSession().getCurrentChannel().getDisplayName())
                && activity.getCurrentSession().isPlaying());
        assertTrue(ProgramGuideTest.shows(activity.findViewById(org.ixritra.tvapp.R.id.channel_header_container), "Sport"));
        // the whole banner stays on screen where it is moved to, and the player's status keeps clear of the orb's corner
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        View banner = activity.findViewById(org.ixritra.tvapp.R.id.channel_header_container);
        // The bottom plus the translation is where the banner is drawn, and it must not go past
        // the parent's height.
        assertTrue(banner.getBottom() + banner.getTranslationY() <= ((View) banner.getParent()).getHeight());
        assertTrue(activity.findViewById(org.ixritra.tvapp.R.id.engine_status_container).getLeft() > 0);
        // OK on the remote opens the menu
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_CENTER));
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_DPAD_CENTER));
        EngineStartTest.idleUntil(() -> MainPresenter.getInstance().isFooterMenuShown());

        // the HUD's picture-in-picture button: the channel goes on playing while the activity pauses
        org.robolectric.Shadows.shadowOf(activity.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        org.ixritra.sdk.utils.DeviceFeatures.reset();
        activity.findViewById(org.ixritra.tvapp.R.id.show_pip).performClick();
        assertTrue(activity.isInPictureInPictureMode());
        // Playback must carry on through the pause that picture-in-picture mode brings.
        controller.pause();
        assertTrue(activity.getCurrentSession().isPlaying());

        // the first start's intro tells what the remote's keys do, and a press closes it
        controller.resume();
        activity.showIntroDialog();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // The intro is found as the dialog fragment tagged "FullscreenDialogFragment".
        android.app.Dialog intro = ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("FullscreenDialogFragment")).getDialog();
        assertTrue(ProgramGuideTest.shows(intro.getWindow().getDecorView(), activity.getString(org.ixritra.tvapp.R.string.intro_keys)));
        // The OK key's release, sent to the dialog's window, must close it.
        intro.getWindow().getDecorView().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_DPAD_CENTER));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(intro.isShowing());
    }

    /**
     * Shows the dialog from PinDialogFragment.create(2) and waits until it is showing. It types
     * pin into the first EditText found, presses the positive button, then idles 200 ms so the
     * answer is handled.
     */
    static void enterPin(MainActivity activity, String pin) throws Exception {
        PinDialogFragment dialog = PinDialogFragment.create(2);
        dialog.show(activity.getSupportFragmentManager(), "pin");
        EngineStartTest.idleUntil(() -> dialog.getDialog() != null && dialog.getDialog().isShowing());
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        findEditText(alert.getWindow().getDecorView()).setText(pin);
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
    }

    /**
     * Searches the view tree depth first, the given view included, and returns the first EditText
     * in child order, or null if there is none.
     */
    public static EditText findEditText(View view) {
        if(view instanceof EditText) {
            return (EditText) view;
        }
        if(view instanceof ViewGroup) {
            for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if(found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * True if any fragment in the support fragment manager is an instance of the class, subclasses
     * included.
     */
    static boolean shows(MainActivity activity, Class<?> fragmentClass) {
        for(Fragment fragment: activity.getSupportFragmentManager().getFragments()) {
            if(fragmentClass.isInstance(fragment)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void withNoEngineThePlayerSessionIsCreatedAndWaitsForIt() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // With the engine's service removed from the package manager, the activity starts with no
        // engine to bind to.
        org.robolectric.Shadows.shadowOf(app.getPackageManager()).removeService(new android.content.ComponentName(app, "org.ixritra.enginestub.EngineService"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The session is asked for straight from the TV input service, with the activity as its
        // context.
        org.ixritra.tvapp.TvInputService.Session session = org.ixritra.tvapp.TvApplication.getInstance().getTvInputService().onCreateSession(activity);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // The session is cast to VlcSession to read its state, and it must not be playing while
        // there is no engine.
        assertFalse(((org.ixritra.tvprovider.tvinput.VlcSession) session).isPlaying());
    }
}
