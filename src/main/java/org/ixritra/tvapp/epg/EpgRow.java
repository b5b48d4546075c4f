/*
 * A non-focusable, full-width row view that inflates the program row layout and owns one
 * EpgRowControl. Detaching the row from the window passes on to the control's onDetach.
 * Null-checked helpers let callers reset and redraw the last selected item.
 */
package org.ixritra.tvapp.epg;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.ixritra.tvapp.R;

public class EpgRow extends FrameLayout {

    public EpgRow(Context context) {
        super(context);
        init();
    }

    public EpgRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EpgRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setFocusable(false);
        // Width matches the parent and height wraps the inflated content.
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        LayoutInflater factory = LayoutInflater.from(getContext());
        View epgRowView = factory.inflate(R.layout.program_row, this, false);
        addView(epgRowView);
        epgRowControl = new EpgRowControl(getContext(), this);
    }

    public EpgRowControl getEpgRowControl() {
        return epgRowControl;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The control is notified each time the row leaves the window.
        epgRowControl.onDetach();
    }

    public boolean redrawLastSelectedItem() {
        // Returns false when there is no control. Otherwise the selected item's DVR state is reset
        // before the redraw, and the redraw's own result is returned.
        if (epgRowControl == null)
            return false;

        epgRowControl.reinitLastSelectedItemDvrState();
        return epgRowControl.redrawLastItemSelected();
    }

    public void reinitLastSelectedItemDvrState() {
        if (epgRowControl == null)
            return;

        epgRowControl.reinitLastSelectedItemDvrState();
    }

    public EpgRowControl epgRowControl;

}
