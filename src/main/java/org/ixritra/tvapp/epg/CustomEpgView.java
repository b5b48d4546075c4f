/*
 * Wraps the guide layout in a non-focusable container that inflates it as a child and creates one
 * EpgViewControl bound to itself. Any of the four constructors ends in the same setup. The host
 * passes its own root view to onParentViewCreated, and callers reach the control through
 * getEpgViewControl.
 */
package org.ixritra.tvapp.epg;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.ixritra.tvapp.R;

public class CustomEpgView extends FrameLayout
{
    private EpgViewControl epgViewControl;
    
    public CustomEpgView(Context context)
    {
        super(context);
        init();
    }
    
    public CustomEpgView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }
    
    public CustomEpgView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }
    
    public CustomEpgView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }
    
    private void init()
    {
        setFocusable(false);
        LayoutInflater factory = LayoutInflater.from(getContext());
        // The layout is inflated with attachToRoot false and then added with addView, so its own
        // layout params are kept and it becomes this view's single child.
        View view = factory.inflate(R.layout.custom_epg_view, this, false);
        addView(view);
        // The control is created last, after the inflated layout is already a child of this view.
        epgViewControl = new EpgViewControl(getContext(), this);
    }
    
    public EpgViewControl getEpgViewControl()
    {
        return epgViewControl;
    }
    
    public void onParentViewCreated(View parentView)
    {
        epgViewControl.onParentViewCreated(parentView);
    }
}
