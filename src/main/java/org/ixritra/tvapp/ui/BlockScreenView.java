/*
 * Covers the video of a blocked channel with a vertical, centred layout built in code, with the
 * icon above the text. Its setters change the icon's visibility, image and scaling, and the text
 * and whether it reacts to input.
 */
package org.ixritra.tvapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

/**
 * Covers the video of a blocked channel: an icon and a line of text.
 */
public class BlockScreenView extends LinearLayout {
    private final ImageView mIcon;
    private final TextView mInfo;

    public BlockScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Vertical orientation puts the icon above the text, and the layout's gravity centres both
        // of them.
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        mIcon = new ImageView(context);
        mInfo = new TextView(context);
        mInfo.setGravity(Gravity.CENTER);
        addView(mIcon);
        addView(mInfo);
    }

    public void setIconVisibility(boolean visible) {
        // GONE frees the icon's space, so the text alone stays centred.
        mIcon.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setIconImage(@DrawableRes int resId) {
        mIcon.setImageResource(resId);
    }

    public void setIconScaleType(ImageView.ScaleType scaleType) {
        mIcon.setScaleType(scaleType);
    }

    public void setInfoText(@StringRes int resId) {
        mInfo.setText(resId);
    }

    public void setInfoTextClickable(boolean clickable) {
        // The text is also made focusable, so it can receive focus as well as clicks.
        mInfo.setClickable(clickable);
        mInfo.setFocusable(clickable);
    }
}
