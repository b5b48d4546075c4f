/*
 * Checks the engine app's main screen and its sign-in screen against an engine service made
 * bindable through EngineStartTest. The first test launches the screen with a purchase request in
 * its extras, then waits with idleUntil until the presenter's state shows the engine running and
 * no sign-in in progress. It then checks which views are visible, activates the engine and tries
 * an engine sign-in that is refused. The second test builds the sign-in screen from the intent
 * that requestPremium started, and checks that the screen stays open with its login fragment.
 */
package org.ixritra.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.state.MainState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EngineMainScreenTest {
    /**
     * Returns the visibility constant of the view with this id, which must exist on the activity.
     */
    private static int visibility(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void theEngineRunsTheAccountIsSignedOutAndTheEngineRefusesSignIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EngineStartTest.provideEngineService(app);
        // The extras ask the screen to buy the premium subscription as it starts; the toast read
        // right after setup shows how that ended.
        ActivityController<MainActivityPrivate> controller = Robolectric.buildActivity(MainActivityPrivate.class,
                new Intent(app, MainActivityPrivate.class)
                        .putExtra("org.ixritra.EXTRA_ACTION", "org.ixritra.EXTRA_ACTION_DO_PURCHASE")
                        .putExtra("org.ixritra.EXTRA_PURCHASE_SKU_TYPE", "subs")
                        .putExtra("org.ixritra.EXTRA_PURCHASE_PRODUCT_ID", "premium")).setup();
        MainActivityPrivate activity = controller.get();

        // the purchase that the intent asks for: the store takes no payment
        assertEquals("Purchase failed", ShadowToast.getTextOfLatestToast());

        // running (the stand-in starts at once), with the account read
        EngineStartTest.idleUntil(() -> activity.getPresenter().getState().engineState == MainState.EngineState.RUNNING
                && !activity.getPresenter().getState().auth.isAuthInProgress());
        // Views are checked only after both conditions hold: the engine is running and the account
        // has been read.
        assertEquals(View.GONE, visibility(activity, R.id.init_progress_container));
        assertEquals(View.VISIBLE, visibility(activity, R.id.main_container));

        // signed out: the engine's sign-in, no Google sign-in (no Google services), the agreement
        assertEquals(View.VISIBLE, visibility(activity, R.id.btn_engine_sign_in));
        assertEquals(View.GONE, visibility(activity, R.id.btn_google_sign_in));
        assertEquals(View.GONE, visibility(activity, R.id.btn_sign_out));
        assertEquals(View.GONE, visibility(activity, R.id.layout_user_level));
        assertEquals(View.VISIBLE, visibility(activity, R.id.license_agreement));

        // activating the engine: it answers with its version, and the button is done
        activity.getPresenter().selfUpdateClicked().subscribe();
        // subscribe() starts the update check. The wait ends once appUpdate is set; then ACTIVE is
        // required and the activate button must be disabled.
        EngineStartTest.idleUntil(() -> activity.getPresenter().getState().appUpdate != null);
        assertEquals("ACTIVE", activity.getPresenter().getState().appUpdate.getStatus());
        assertTrue(!activity.findViewById(R.id.btn_activate_engine).isEnabled());

        // sign-in goes to the engine, which refuses it; the form stays
        activity.findViewById(R.id.btn_engine_sign_in).performClick();
        // The engine sign-in button must add the login fragment under the tag engine_login.
        EngineStartTest.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("engine_login") != null);
        ((EditText) activity.findViewById(R.id.email)).setText("viewer@example.org");
        ((EditText) activity.findViewById(R.id.password)).setText("secret");
        activity.findViewById(R.id.btn_sign_in).performClick();
        // The refusal shows as a toast, after which the login fragment must still be visible.
        EngineStartTest.idleUntil(() -> "Sign-in failed".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("engine_login").isVisible());
    }

    @Test
    public void thePremiumRequestOpensTheSignInScreenWhichStaysOpen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EngineStartTest.provideEngineService(app);
        // A plain activity that is set up serves as the caller that requestPremium starts from.
        android.app.Activity caller = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        new org.ixritra.engine.controller.EngineImpl(app).requestPremium(caller);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // LoginActivityPrivate is built from exactly the intent that requestPremium started.
        MainActivity login = Robolectric.buildActivity(org.ixritra.engine.ui.auth.LoginActivityPrivate.class, intent).setup().get();
        EngineStartTest.idleUntil(() -> login.getPresenter().getState().engineState == MainState.EngineState.RUNNING);
        // The sign-in screen must stay open once the engine is running.
        assertTrue(!login.isFinishing());
        assertTrue(login.getSupportFragmentManager().findFragmentByTag("engine_login").isVisible());
    }
}
