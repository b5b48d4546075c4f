/*
 * Custom view that draws a vertical bar with a circle at its top, at a horizontal position given
 * as a fraction of its width. Callers set the fraction with drawTime or remove the marker with
 * clearTime, and both invalidate so onDraw repaints.
 */
package org.ixritra.tvapp.epg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import org.ixritra.tvapp.R;

public class TimeItemIndicatorView extends View {
    private int timeIndicatorWidth;
    private Paint paint = new Paint();
    private int timeIndicatorOvalRadius;
    /**
     * Fraction of the width where the bar starts; null means onDraw paints nothing.
     */
    private Float delta;

    public TimeItemIndicatorView(Context context) {
        super(context);
        init();
    }

    public TimeItemIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TimeItemIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public TimeItemIndicatorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Every constructor calls this, so both sizes are read once per view and truncated to whole
     * pixels.
     */
    private void init() {
        timeIndicatorWidth = (int) getContext().getResources().getDimension(R.dimen.timeindicator_width);
        timeIndicatorOvalRadius = (int) getContext().getResources().getDimension(R.dimen.timeIndicator_oval_radius);
    }

    public void drawTime(float delta) {
        this.delta = delta;
        invalidate();
    }

    public void clearTime() {
        delta = null;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (delta == null) {
            return;
        }
        paint.setColor(getContext().getResources().getColor(R.color.program_guide_table_header_row_current_time_text_color));
        // Bar's left edge: delta 0.25 on a 400 px wide view gives 100, and the bar spans 100 to
        // 100 plus timeIndicatorWidth over the full height.
        int left = (int) (delta*getWidth());
        canvas.drawRect(left, 0, left + timeIndicatorWidth, getHeight(), paint);
        // Circle of diameter twice the radius, centred on the bar's middle and touching the top
        // edge.
        canvas.drawOval(left + timeIndicatorWidth/2 - timeIndicatorOvalRadius, 0, left + timeIndicatorWidth/2 + timeIndicatorOvalRadius, timeIndicatorOvalRadius*2, paint);
    }
}
