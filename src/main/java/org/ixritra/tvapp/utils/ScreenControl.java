/*
 * Turns taps on an optional on-screen arrow pad into D-pad key presses for the hosting activity.
 * The constructor finds five buttons in the given layout and makes this object their click
 * listener. onClick maps the tapped button to a D-pad key code, then calls the activity's
 * onKeyDown and onKeyUp, so the activity handles it like a remote press. activate shows or hides
 * the pad.
 */
package org.ixritra.tvapp.utils;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;

import org.ixritra.tvapp.R;

public class ScreenControl implements View.OnClickListener {

    Activity activity;
    private View controlsLayout;
    private View up;
    private View left;
    private View right;
    private View down;
    private View enter;
    BaseInputConnection mInputConnection;

    WindowManager iWindowManager;

    private static final long DELTA_TIME_BETWEEN_PRESS = 1000;

    private long lastPressedTime = 0;


    public ScreenControl(Activity activityTemp, View controlsLayout) {
        this.activity = activityTemp;

        iWindowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        mInputConnection =
                new BaseInputConnection(activity.findViewById(R.id.root_container), true);


        // With no layout, construction stops here: no buttons are wired, and controlsLayout stays
        // null, so activate does nothing.
        if(controlsLayout == null)
            return;

        this.controlsLayout = controlsLayout;
        up = controlsLayout.findViewById(R.id.up);
        down = controlsLayout.findViewById(R.id.down);
        left = controlsLayout.findViewById(R.id.left);
        right = controlsLayout.findViewById(R.id.right);
        enter = controlsLayout.findViewById(R.id.enter);
        down.setOnClickListener(this);
        up.setOnClickListener(this);
        left.setOnClickListener(this);
        right.setOnClickListener(this);
        enter.setOnClickListener(this);

    }

    Instrumentation inst = new Instrumentation();

    @Override
    public void onClick(View v) {
        lastPressedTime=System.currentTimeMillis();

        // Stays -1 for any view other than the five pad buttons.
        int code = -1;
        if (v.getId() == R.id.up) {
            code = KeyEvent.KEYCODE_DPAD_UP;
        } else if (v.getId() == R.id.down) {
            code = KeyEvent.KEYCODE_DPAD_DOWN;
        } else if (v.getId() == R.id.left) {
            code = KeyEvent.KEYCODE_DPAD_LEFT;
        } else if (v.getId() == R.id.right) {
            code = KeyEvent.KEYCODE_DPAD_RIGHT;

        }else if (v.getId() == R.id.enter) {
            code = KeyEvent.KEYCODE_DPAD_CENTER;

        }
        KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, code);
        KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP, code);

        // Down comes before up, matching the order of a physical key press.
        activity.onKeyDown(code, downEvent);
        activity.onKeyUp(code, upEvent);

    }


    public void activate (boolean set)
    {
        if(controlsLayout == null)
            return;

        // GONE rather than INVISIBLE, so the hidden pad takes no layout space.
        controlsLayout.setVisibility(set?View.VISIBLE:View.GONE);
    }


}
