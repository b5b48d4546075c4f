/*
 * Builds the card's views in code: a vertical LinearLayout holds a 16:9 image, a horizontal
 * progress bar and three text views. Each view gets an id from R so it can be looked up with
 * findViewById.
 */
package org.ixritra.tvapp.dvr;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import org.ixritra.tvapp.R;

/**
 * A DVR card with rounded corners: the program's picture, title, two lines of description and
 * the recording's progress.
 */
public class RoundedDvrCardView extends CardView {
    public RoundedDvrCardView(Context context) {
        super(context);
        // 8 dp converted to pixels; at density 2 the radius is 16 px.
        setRadius(getResources().getDisplayMetrics().density * 8);
        setCardBackgroundColor(0xff263238);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        addView(content);

        ImageView icon = new ImageView(context);
        icon.setId(R.id.dvr_card_icon);
        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // 200 dp wide; at density 2 that is 400 px by 400 * 9 / 16 = 225 px, with integer division
        // truncating.
        int width = (int) (getResources().getDisplayMetrics().density * 200);
        content.addView(icon, new LinearLayout.LayoutParams(width, width * 9 / 16));

        // The horizontal style is passed as defStyleAttr; a ProgressBar without it shows an
        // indeterminate spinner.
        ProgressBar progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progress.setId(R.id.dvr_progress);
        // Matches the image width so the bar spans the picture.
        content.addView(progress, new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT));

        // Added in top-to-bottom order: the title in opaque white, then both description lines in
        // a dimmer colour.
        addText(content, R.id.dvr_card_title, 0xffffffff);
        addText(content, R.id.dvr_card_desc, 0xffb0bec5);
        addText(content, R.id.dvr_card_desc_2, 0xffb0bec5);
    }

    private static void addText(LinearLayout parent, int id, int color) {
        TextView text = new TextView(parent.getContext());
        text.setId(id);
        text.setTextColor(color);
        parent.addView(text);
    }
}
