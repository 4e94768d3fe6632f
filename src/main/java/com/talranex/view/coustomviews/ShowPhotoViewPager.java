package com.talranex.view.coustomviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The photo view's pager. A pinch on a page's PhotoView can leave the pager with a pointer index
 * it no longer has; the pager then ignores that event instead of failing.
 */
public class ShowPhotoViewPager extends ViewPager {
    public ShowPhotoViewPager(Context context) {
        super(context);
    }

    public ShowPhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
