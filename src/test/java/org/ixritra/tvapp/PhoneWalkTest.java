/*
 * Drives the TV app, then the engine app, by synthetic touches on a portrait phone-size screen,
 * and checks each screen it reaches. check saves a picture through MainScreenShot and walks the
 * view tree. It asserts that each visible clickable or text view shows an area over one pixel each
 * way, and that a hit test at each control's middle lands on that control. text finds the
 * clickable view holding a given label, and touch sends a down and an up near the control's left
 * edge after half a second of looper time. EngineStartTest.idleUntil waits for the next screen
 * before it is checked.
 */
package org.ixritra.tvapp;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.ixritra.engine.EngineStartTest;
import org.ixritra.engine.MainActivityPrivate;
import org.ixritra.tvapp.main.MainActivity;
import org.ixritra.tvapp.setup.SetupStepsTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/**
 * Walks both apps by touch on a phone, from their first screens: each control and text shown
 * has a size, lies on the screen and, for a control, is what a touch at its middle reaches.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-port")
public class PhoneWalkTest {
    @Test
    public void eachScreenWithinThreeTouchesIsUsable() throws Exception {
        MainActivity tv = SetupStepsTest.start();
        View root = tv.getWindow().getDecorView();
        check(root, "add-content");
        // a guided step's action takes the focus at the first touch and is clicked at the second
        touch(tv, text(root, tv.getString(R.string.add_local_file)));
        touch(tv, text(root, tv.getString(R.string.add_local_file)));
        // The file dialog is a DialogFragment in its own window, so its decor view is checked
        // separately from the activity's.
        EngineStartTest.idleUntil(() -> tv.getSupportFragmentManager().findFragmentByTag("select_file_dialog") != null);
        View dialog = ((DialogFragment) tv.getSupportFragmentManager().findFragmentByTag("select_file_dialog")).getDialog().getWindow().getDecorView();
        check(dialog, "select-file");
        touch(tv, text(dialog, tv.getString(android.R.string.cancel)));

        touch(tv, text(root, tv.getString(R.string.synchronize)));
        touch(tv, text(root, tv.getString(R.string.synchronize)));
        // The sign-in label appearing shows that the sync screen is up.
        EngineStartTest.idleUntil(() -> text(root, tv.getString(R.string.sign_in)) != null);
        check(root, "sync");
        touch(tv, text(root, tv.getString(R.string.sign_in)));
        touch(tv, text(root, tv.getString(R.string.sign_in)));
        EngineStartTest.idleUntil(() -> text(root, tv.getString(R.string.ace_stream)) != null);
        check(root, "sign-in");

        EngineStartTest.provideEngineService(RuntimeEnvironment.getApplication());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivityPrivate.class.getName());
        // The engine app is started from a launcher intent once the engine service has been
        // provided.
        ActivityController<MainActivityPrivate> engineApp = Robolectric.buildActivity(MainActivityPrivate.class, launcher).setup();
        MainActivityPrivate engine = engineApp.get();
        View engineRoot = engine.getWindow().getDecorView();
        EngineStartTest.idleUntil(() -> engine.findViewById(org.ixritra.engine.R.id.main_container).getVisibility() == View.VISIBLE);
        check(engineRoot, "engine-main");
        touch(engine, engine.findViewById(org.ixritra.engine.R.id.btn_engine_sign_in));
        EngineStartTest.idleUntil(() -> engine.findViewById(org.ixritra.engine.R.id.btn_sign_in) != null);
        check(engineRoot, "engine-sign-in");
        // Takes the engine activity through to destroy so that it does not outlive the test.
        engineApp.pause().stop().destroy();
    }

    /**
     * With a channel playing, the menu's player controls (with the subtitles surface that is sized
     * as the video) lay out.
     */
    @Test
    public void theMenuOverAPlayingChannelLaysOut() throws Exception {
        MainActivity tv = SetupStepsTest.startWithChannel();
        EngineStartTest.idleUntil(() -> tv.getCurrentSession() != null && tv.getCurrentSession().isPlaying());
        // the first start's intro, when it shows, closes at a key press
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        DialogFragment intro = (DialogFragment) tv.getSupportFragmentManager().findFragmentByTag("FullscreenDialogFragment");
        if(intro != null && intro.getDialog() != null) {
            intro.getDialog().getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A down and then an up of the centre key opens the menu over the playing channel.
        tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        EngineStartTest.idleUntil(() -> tv.findViewById(R.id.menu_container).isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        check(tv.getWindow().getDecorView(), "menu");
    }

    /**
     * Checks every shown control and text on the screen, and saves its picture.
     */
    private static void check(View root, String name) throws Exception {
        MainScreenShot.printAndSave(root, root.getWidth(), root.getHeight(), "target/phone-" + name + ".png");
        checkViews(root, root);
    }

    private static void checkViews(View root, View view) {
        if(view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A text view with empty text counts only if it is clickable.
        boolean isText = view instanceof TextView && ((TextView) view).getText().length() > 0;
        if(view.isClickable() || isText) {
            Rect shown = new Rect();
            // getGlobalVisibleRect returns false when no part of the view shows; more than one
            // pixel each way rules out views squeezed to a line.
            assertTrue(name(view) + " has no size or is off the screen", view.getGlobalVisibleRect(shown) && shown.width() > 1 && shown.height() > 1);
            if(view.isClickable()) {
                // The hit test starts at the root, with this view as its target.
                assertSame(name(view) + " is covered", view, reached(root, shown.centerX(), shown.centerY(), view));
            }
        }
        if(view instanceof ViewGroup) {
            for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                checkViews(root, ((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * The clickable view that a touch at x, y reaches, or the target when a view inside it does.
     */
    private static View reached(View view, int x, int y, View target) {
        Rect bounds = new Rect();
        // A view that isn't visible, or whose visible rectangle misses the point, can't take the
        // touch.
        if(view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(bounds) || !bounds.contains(x, y)) {
            return null;
        }
        if(view instanceof ViewGroup) {
            // Children are tried from last to first, since later children draw on top and get
            // touches first.
            for(int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = reached(((ViewGroup) view).getChildAt(i), x, y, target);
                if(found != null) {
                    // When the target contains the view found, the target is returned instead, so
                    // a touch reaching a clickable child of the control counts for the control;
                    // otherwise the deepest hit stands.
                    return found == target || view != target ? found : target;
                }
            }
        }
        // If no child took the point, this view takes it only when clickable; a null sends the
        // search back to earlier siblings or up to the parent.
        return view.isClickable() ? view : null;
    }

    private static String name(View view) {
        return view + (view instanceof TextView ? " '" + ((TextView) view).getText() + "'" : "");
    }

    private static View text(View view, String text) {
        if(view.getVisibility() == View.VISIBLE && view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            // Climbs from the label to its nearest clickable ancestor, since the label itself is
            // often not clickable; the loop ends when getParent gives something that is not a
            // View.
            for(View clickable = view; clickable instanceof View; clickable = (View) clickable.getParent()) {
                if(clickable.isClickable()) {
                    return clickable;
                }
            }
        }
        // A matching label with no clickable ancestor falls through, and its children are searched
        // as any other view's would be.
        for(int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = text(((ViewGroup) view).getChildAt(i), text);
            if(found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Touches the control near its start edge: a guided action's title is an editor that keeps a
     * touch on its text.
     */
    private static void touch(Activity activity, View view) {
        // a user touches once the screen has settled
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Rect shown = new Rect();
        assertTrue(name(view) + " can't be touched", view.getGlobalVisibleRect(shown));
        // Both events share the same down time; the up at now + 50 makes a short tap, 4 px in from
        // the left edge at the vertical middle.
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, shown.left + 4, shown.exactCenterY(), 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, shown.left + 4, shown.exactCenterY(), 0));
    }
}
