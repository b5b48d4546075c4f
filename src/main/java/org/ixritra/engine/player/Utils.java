package org.ixritra.engine.player;

import android.view.View;

import androidx.annotation.DrawableRes;

/**
 * View helpers of the player screens.
 */
public class Utils {
    /**
     * Sets a background without losing the view's padding, which a new background resets.
     */
    public static void setBackgroundWithPadding(View view, @DrawableRes int drawableRes) {
        int left = view.getPaddingLeft(), top = view.getPaddingTop();
        int right = view.getPaddingRight(), bottom = view.getPaddingBottom();
        view.setBackgroundResource(drawableRes);
        view.setPadding(left, top, right, bottom);
    }

    public static void setViewVisibility(View view, int visibility) {
        if(view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }
}
