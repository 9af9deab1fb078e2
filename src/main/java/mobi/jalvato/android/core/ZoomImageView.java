/*
 * An ImageView whose image can be pinched, double-tapped between minZoom and maxZoom, dragged and
 * flung. The image is drawn through a matrix: fitted and centred at zoom 1, then scaled and
 * translated by the gesture classes of this package, which read and write the fields below and
 * clamp through fixTranslation/fixScaleTranslation. While the image is zoomed in, pinched or
 * animating, the pager it sits in is halted so that the gesture pans the image instead of paging.
 */
package mobi.jalvato.android.core;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class ZoomImageView extends ImageView {

    Context context;
    Matrix matrix;
    float[] matrixValues;
    ScaleGestureDetector scaleDetector;
    GestureDetector gestureDetector;
    FlingAnimation fling;
    /** 0 idle, 1 drag, 2 pinch, 3 fling, 4 zoom animation */
    int state;
    int viewWidth;
    int viewHeight;
    float currentZoom;
    float minZoom;
    float maxZoom;

    /** Scale that fits the drawable in the view at zoom 1 */
    private float fitScale = 1f;
    private ViewPagerHalt pager = null;
    private boolean halting = false;

    public ZoomImageView(Context context) {
        super(context);
        init(context);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context ctx) {
        context = ctx;
        matrix = new Matrix();
        matrixValues = new float[9];
        scaleDetector = new ScaleGestureDetector(ctx, new ScaleGestureListener(this));
        gestureDetector = new GestureDetector(ctx, new ZoomGestureListener(this));
        minZoom = 1f;
        maxZoom = 3f;
        currentZoom = 1f;
        state = 0;
        setScaleType(ScaleType.MATRIX);
        setOnTouchListener(new ZoomTouchListener(this));
    }

    public void setPager(ViewPagerHalt pager) {
        this.pager = pager;
    }

    void setState(int s) {
        state = s;
        updateHalt();
    }

    private void updateHalt() {
        final boolean halt = currentZoom > minZoom || state == 2 || state == 4;
        // Only the view that halted the pager releases it
        if (pager != null && (halt || halting)) {
            pager.setHalted(halt);
        }
        halting = halt;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The constructor of ImageView sets android:src before init() has run
        if (matrix != null) {
            state = 0;
            fitImage();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        fitImage();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (fling != null) {
            fling.cancel();
        }
        if (halting && pager != null) {
            pager.setHalted(false);
        }
        halting = false;
        super.onDetachedFromWindow();
    }

    /** Fits and centres the image at zoom 1. */
    private void fitImage() {
        final Drawable d = getDrawable();
        currentZoom = minZoom;
        fitScale = 1f;
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && viewWidth > 0 && viewHeight > 0) {
            fitScale = Math.min((float) viewWidth / d.getIntrinsicWidth(), (float) viewHeight / d.getIntrinsicHeight());
        }
        matrix.setScale(fitScale, fitScale);
        fixScaleTranslation();
        setImageMatrix(matrix);
        updateHalt();
    }

    float getImageWidth() {
        final Drawable d = getDrawable();
        return d == null ? 0 : d.getIntrinsicWidth() * fitScale * currentZoom;
    }

    float getImageHeight() {
        final Drawable d = getDrawable();
        return d == null ? 0 : d.getIntrinsicHeight() * fitScale * currentZoom;
    }

    float fixDragTranslation(float delta, float viewSize, float contentSize) {
        return contentSize <= viewSize ? 0 : delta;
    }

    private static float getFixTranslation(float trans, float viewSize, float contentSize) {
        final float min;
        final float max;
        if (contentSize <= viewSize) {
            min = 0;
            max = viewSize - contentSize;
        } else {
            min = viewSize - contentSize;
            max = 0;
        }
        if (trans < min) {
            return min - trans;
        }
        if (trans > max) {
            return max - trans;
        }
        return 0;
    }

    /** Keeps the image within the view: no empty border on an axis the image covers. */
    void fixTranslation() {
        matrix.getValues(matrixValues);
        final float fixX = getFixTranslation(matrixValues[Matrix.MTRANS_X], viewWidth, getImageWidth());
        final float fixY = getFixTranslation(matrixValues[Matrix.MTRANS_Y], viewHeight, getImageHeight());
        if (fixX != 0 || fixY != 0) {
            matrix.postTranslate(fixX, fixY);
        }
    }

    /** Like fixTranslation, and centres the image on each axis where it is smaller than the view. */
    void fixScaleTranslation() {
        fixTranslation();
        matrix.getValues(matrixValues);
        final float w = getImageWidth();
        final float h = getImageHeight();
        if (w < viewWidth) {
            matrixValues[Matrix.MTRANS_X] = (viewWidth - w) / 2;
        }
        if (h < viewHeight) {
            matrixValues[Matrix.MTRANS_Y] = (viewHeight - h) / 2;
        }
        matrix.setValues(matrixValues);
    }

    /**
     * Multiplies the zoom by deltaScale around the focus, within the zoom limits, or up to a
     * quarter beyond them with allowOverscale (a pinch, corrected when it ends).
     */
    void scaleImage(float deltaScale, float focusX, float focusY, boolean allowOverscale) {
        float lower = minZoom;
        float upper = maxZoom;
        if (allowOverscale) {
            lower *= 0.75f;
            upper *= 1.25f;
        }
        float zoom = Math.max(lower, Math.min(upper, currentZoom * deltaScale));
        // Exact limits, since a double tap compares the zoom with them
        if (Math.abs(zoom - minZoom) < 1e-3f) {
            zoom = minZoom;
        } else if (Math.abs(zoom - maxZoom) < 1e-3f) {
            zoom = maxZoom;
        }
        final float delta = zoom / currentZoom;
        currentZoom = zoom;
        matrix.postScale(delta, delta, focusX, focusY);
        fixScaleTranslation();
    }

    /** View point to drawable pixel */
    PointF toImageCoords(float x, float y, boolean clip) {
        matrix.getValues(matrixValues);
        final Drawable d = getDrawable();
        final float w = getImageWidth();
        final float h = getImageHeight();
        if (d == null || w <= 0 || h <= 0) {
            return new PointF();
        }
        final float iw = d.getIntrinsicWidth();
        final float ih = d.getIntrinsicHeight();
        float bx = (x - matrixValues[Matrix.MTRANS_X]) * iw / w;
        float by = (y - matrixValues[Matrix.MTRANS_Y]) * ih / h;
        if (clip) {
            bx = Math.min(Math.max(bx, 0), iw);
            by = Math.min(Math.max(by, 0), ih);
        }
        return new PointF(bx, by);
    }

    /** Drawable pixel to view point */
    PointF toViewCoords(float bx, float by) {
        matrix.getValues(matrixValues);
        final Drawable d = getDrawable();
        final float iw = d == null ? 0 : d.getIntrinsicWidth();
        final float ih = d == null ? 0 : d.getIntrinsicHeight();
        final float x = matrixValues[Matrix.MTRANS_X] + (iw > 0 ? getImageWidth() * bx / iw : 0);
        final float y = matrixValues[Matrix.MTRANS_Y] + (ih > 0 ? getImageHeight() * by / ih : 0);
        return new PointF(x, y);
    }

    void postAnimation(Runnable r) {
        postOnAnimation(r);
    }
}
