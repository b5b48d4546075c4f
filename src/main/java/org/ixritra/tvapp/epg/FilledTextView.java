/*
 * TextView that, while selected, paints a rectangle in the progress overlay colour from its left
 * edge to a given width, underneath the text.
 */
package org.ixritra.tvapp.epg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import org.ixritra.tvapp.R;

public class FilledTextView extends AppCompatTextView {

    Paint paint;
    private float width;

    public FilledTextView(Context context) {
        super(context);
        paint = new Paint();
        paint.setColor(getContext().getResources().getColor(R.color.program_guide_table_item_focus_progress_overlay_time));
    }

    public FilledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setColor(getContext().getResources().getColor(R.color.program_guide_table_item_focus_progress_overlay_time));
    }

    public FilledTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint();
        paint.setColor(getContext().getResources().getColor(R.color.program_guide_table_item_focus_progress_overlay_time));
    }

    public void setSelected(float width) {
        this.width = width;
        // Turning selection on already redraws the view, so an explicit invalidate is needed only
        // when the view was selected before.
        if (!isSelected()) {
            setSelected(true);
        } else {
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn before the text so the text stays on top; a width of zero or less draws nothing.
        if (isSelected()) {
            if (width > 0) {
                canvas.drawRect(0, 0, width, canvas.getHeight(), paint);
            }
        }
        super.onDraw(canvas);
    }

}
