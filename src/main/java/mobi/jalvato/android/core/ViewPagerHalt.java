/*
 * The gallery's ViewPager. While halted, set by the ZoomImageView of the current page when its
 * image is zoomed in, pinched or animating, it neither intercepts nor handles touches, so every
 * gesture stays with the image.
 */
package mobi.jalvato.android.core;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewPagerHalt extends ViewPager {

    private boolean halted = false;

    public ViewPagerHalt(Context context) {
        super(context);
    }

    public ViewPagerHalt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHalted(boolean halted) {
        this.halted = halted;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (halted) {
            return false;
        }
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // "pointerIndex out of range" when a pinch starts or ends
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !halted && super.onTouchEvent(ev);
    }
}
