/*
 * Paints a list cell background that changes with the pressed or focused state. onStateChange
 * records whether either state is set and redraws only when that changes. With a positive edge
 * inset that fits inside the bounds, draw paints the fill between two grey side strips. Otherwise
 * it paints the fill over a one-pixel grey bottom line, with the focus color under the fill.
 */
package mobi.jalvato.android.core;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class CellBackgroundDrawable extends Drawable {
    
    /**
     * Paint and rect are reused on every draw, so drawing allocates nothing.
     */
    private final Paint paint = new Paint();
    private final Rect bounds = new Rect();
    private final int fillColor;
    private final int focusColor;
    private final int edgeInset;
    private boolean focused = false;

    public CellBackgroundDrawable(int theFillColor, int theFocusColor, int theEdgeInset) {
        fillColor = theFillColor;
        focusColor = theFocusColor;
        edgeInset = theEdgeInset;
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean focus = false;
        for (int i = 0, max = state.length; i < max; ++i) {
            // Pressed counts the same as focused, so touch feedback and keyboard focus look alike.
            if (state[i] == android.R.attr.state_focused ||
                state[i] == android.R.attr.state_pressed) {
                focus = true;
                break;
            }
        }
        // Returning true only on a real change tells the framework the look changed;
        // invalidateSelf schedules the redraw.
        if (focused != focus) {
            focused = focus;
            invalidateSelf();
            return true;
        }
        return false;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the colors, including the grey lines, may carry alpha.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void draw(Canvas canvas) {
        paint.setStyle(Style.FILL);
        copyBounds(bounds);
        // With bounds 0..100 and inset 8, the fill covers 8..92 and grey strips cover 0..8 and
        // 92..100. The focus color is never drawn in this branch.
        if (edgeInset > 0 && bounds.right > edgeInset) {
            final int left = bounds.left;
            final int right = bounds.right;
            bounds.left = left + edgeInset;
            bounds.right = right - edgeInset;
            paint.setColor(fillColor);
            canvas.drawRect(bounds, paint);
            paint.setColor(0xc0808080);
            bounds.left = left;
            bounds.right = left + edgeInset;
            canvas.drawRect(bounds, paint);
            bounds.left = right - edgeInset;
            bounds.right = right;
            canvas.drawRect(bounds, paint);
        } else {
            final int bottom = bounds.bottom;
            // Leaves the last row for the separator and clamps at 0 for empty bounds; bottom 48
            // gives a fill over 0..47 and the line over 47..48.
            bounds.bottom = Math.max(bounds.bottom-1, 0);
            // The fill is painted over the focus color, so focus shows only as far as fillColor is
            // translucent.
            if (focused) {
                paint.setColor(focusColor);
                canvas.drawRect(bounds, paint);
            }
            paint.setColor(fillColor);
            canvas.drawRect(bounds, paint);
    
            bounds.top = bounds.bottom;
            bounds.bottom = bottom;
            paint.setColor(0xc0808080);
            canvas.drawRect(bounds, paint);
        }
    }
}
