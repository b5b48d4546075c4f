/*
 * A RecyclerView whose measured width and height can each be capped: a positive cap replaces the
 * parent's measure spec for that axis with an AT_MOST spec before RecyclerView measures itself.
 */
package org.ixritra.tvapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RestrictedSizeRecyclerView extends RecyclerView
{
	/**
	 * Zero or negative means no cap; the setters only store the value, so a new cap applies from
	 * the next measure pass.
	 */
	private int mMaxWidth = 0;
	private int mMaxHeight = 0;
	
	public RestrictedSizeRecyclerView(Context context) {
		this(context, null);
	}

	public RestrictedSizeRecyclerView(final Context context, final AttributeSet attrs)  
    {
        this(context, attrs, 0);
    }

    public RestrictedSizeRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) 
    {
        super(context, attrs, defStyle);
    }

    public void setMaxWidth(int maxWidth) {
    	mMaxWidth = maxWidth;
    }
    
    public void setMaxHeight(int maxHeight) {
    	mMaxHeight = maxHeight;
    }
    
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
    	// The parent's spec for this axis is replaced rather than narrowed: with a cap of 300 the
    	// view may measure up to 300 even if the parent asked for EXACTLY 200.
    	if(mMaxWidth > 0) {
    		widthSpec = View.MeasureSpec.makeMeasureSpec(mMaxWidth, MeasureSpec.AT_MOST);
    	}
    	if(mMaxHeight > 0) {
    		int customHeightSpec = View.MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.AT_MOST);
    		super.onMeasure(widthSpec, customHeightSpec);
		} else {
			super.onMeasure(widthSpec, heightSpec);
		}
    }
}
