/*
 * Covers the engine app's main-screen menu, its settings screen and the presenter's rate, upgrade,
 * top-up and agreement actions. start() makes the engine service bindable, builds
 * MainActivityPrivate and idles the main looper. Actions that start another activity are checked
 * by taking the next started intent from the application's shadow, which hands the intents out in
 * the order they were started. Menu items that open a fragment start an ACTION_SHOW_FRAGMENT
 * intent, and deliverNextIntent gives that intent back to the same activity through newIntent
 * before the fragment in fragment_holder is checked.
 */
package org.ixritra.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import io.reactivex.rxjava3.observers.TestObserver;

import org.ixritra.engine.ui.AboutFragment;
import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.events.AppEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EngineMainMenuTest {
    /**
     * The engine service is made bindable before the activity is built, because each start uses a
     * new EngineService.
     */
    private static ActivityController<MainActivityPrivate> start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EngineStartTest.provideEngineService(app);
        ActivityController<MainActivityPrivate> controller = Robolectric.buildActivity(MainActivityPrivate.class,
                new Intent(app, MainActivityPrivate.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The intent that the presenter started, handed to the screen as the system does (single top). */
    private static void deliverNextIntent(ActivityController<MainActivityPrivate> controller) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Fails if some other start is next, so any earlier starts must already have been taken
        // from the queue.
        assertEquals(MainActivity.ACTION_SHOW_FRAGMENT, intent.getAction());
        // newIntent delivers the intent to the existing activity rather than building a new one.
        controller.newIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theMenuOpensSettingsAboutAndTheOtherActions() throws Exception {
        ActivityController<MainActivityPrivate> controller = start();
        MainActivityPrivate activity = controller.get();

        // Subscribed before the click so that the cache-cleared event is captured; index 0
        // requires it to be the first event after subscribing.
        TestObserver<AppEvent> events = IxriTra.appEvent().test();
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_clear_cache));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppEvent.CACHE_CLEARED, events.values().get(0).getName());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_report_problem));
        // Taking the chooser here keeps it from being picked up by deliverNextIntent below.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_about));
        deliverNextIntent(controller);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_holder) instanceof AboutFragment);
        // back from it: the main fragment shows again
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_holder) instanceof MainFragment);
        // Back must only pop the About fragment, not close the screen.
        assertTrue(!activity.isFinishing());

        // A new activity is built for the settings check, and controller now refers to it.
        controller = start();
        assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.action_prefs));
        deliverNextIntent(controller);
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_holder) instanceof SettingsFragment);
    }

    @Test
    public void aSettingChangedOnItsScreenIsSaved() throws Exception {
        ActivityController<MainActivityPrivate> controller = start();
        // The settings fragment is opened directly with FRAGMENT_PREFERENCES in the intent,
        // without going through the menu.
        controller.newIntent(new Intent(MainActivity.ACTION_SHOW_FRAGMENT).putExtra(MainActivity.EXTRA_FRAGMENT_ID, MainActivity.FRAGMENT_PREFERENCES));
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment settings = (SettingsFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        androidx.preference.SwitchPreferenceCompat receiver = settings.findPreference("start_acecast_server_on_boot");
        // The click must switch the setting on and store it in the default shared preferences;
        // false is used only as the fallback when reading it back.
        receiver.performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("start_acecast_server_on_boot", false));
    }

    @Test
    public void theRatePromptTheAgreementAndTheAccountPages() throws Exception {
        // With 4 recorded starts stored before the screen starts, the test expects the presenter
        // to offer the rate dialog.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("main_screen_starts", 4).commit();
        MainActivityPrivate activity = start().get();
        assertTrue(activity.getPresenter().getState().showRateDialog);

        // rateClicked(true) must open the store page for this application id and hide the dialog.
        activity.getPresenter().rateClicked(true);
        assertEquals("market://details?id=" + IxriTra.getApplicationId(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertTrue(!activity.getPresenter().getState().showRateDialog);

        // upgrade and top-up open their pages in the app's page view
        activity.getPresenter().upgradeClicked();
        // Upgrade opens the in-app WebViewActivityPrivate, with the page's URL as the intent's
        // data.
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("org.ixritra.engine.webview.WebViewActivityPrivate", page.getComponent().getClassName());
        assertEquals("https://streamvendor.example/about/premium", page.getDataString());
        // Each getNextStartedActivity takes the next start in order, so the top-up and agreement
        // pages are read one after another.
        activity.getPresenter().topupClicked();
        assertEquals("https://streamvendor.example/about/topup", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        activity.getPresenter().licenseAgreementClicked();
        assertEquals("https://streamvendor.example/about/license", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }
}
