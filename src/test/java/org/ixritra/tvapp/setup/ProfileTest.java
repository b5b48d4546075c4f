/*
 * Exercises the TV account screen while the engine is running but signed out. From a started app
 * with one channel and setup left, the test opens the account and goes through the engine sign-in
 * form. It then leaves the form with Back. Views are found by id on the activity and toasts are
 * read through ShadowToast. Waits use EngineStartTest.idleUntil because the screen and the sign-in
 * result only appear later.
 */
package org.ixritra.tvapp.setup;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import org.ixritra.engine.EngineStartTest;
import org.ixritra.tvapp.R;
import org.ixritra.tvapp.main.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class ProfileTest {
    /**
     * The account screen, signed out: the engine sign-in form asks for an e-mail first, then sends
     * the login to the engine, whose refusal (no sign-in service here) is told; Back returns to the
     * profile.
     */
    @Test
    public void signInFormSendsTheLoginAndTellsTheRefusal() throws Exception {
        MainActivity activity = SetupStepsTest.startWithChannel();
        activity.showTvAccount();
        // Waits until the sign-in button exists, since reading the visibilities before that would
        // call methods on null views.
        EngineStartTest.idleUntil(() -> activity.findViewById(R.id.btn_engine_sign_in) != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_sign_in_prompt).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_sign_out).getVisibility());

        activity.findViewById(R.id.btn_engine_sign_in).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_in_layout).getVisibility());
        // With the login field still empty, the click must stop at the e-mail check and show the
        // please_enter_email toast.
        activity.findViewById(R.id.button_sign_in).performClick();
        assertEquals(activity.getString(R.string.please_enter_email), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.login)).setText("viewer@example.org");
        ((EditText) activity.findViewById(R.id.password)).setText("secret");
        activity.findViewById(R.id.button_sign_in).performClick();
        // The failure toast only shows after the engine has answered, so it is polled for; the
        // form staying visible shows that the refusal does not close it.
        EngineStartTest.idleUntil(() -> activity.getString(R.string.sign_in_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_in_form).getVisibility());

        // Back is sent as a down and an up event through dispatchKeyEvent, as a remote would send
        // it, so the activity's own key handling runs.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.profile_layout).getVisibility());
    }
}
