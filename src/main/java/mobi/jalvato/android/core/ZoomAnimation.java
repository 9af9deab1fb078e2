/*
 * Animates the view's zoom from its current scale to a target scale over 500 ms. During the
 * animation, the image point under the given view position slides toward the view centre. Each
 * run() frame computes eased progress, rescales relative to the current zoom, and translates the
 * anchor onto the straight path from its start to the centre. It then clamps and applies the
 * matrix, reposting until progress reaches 1, when the view state returns to 0. The constructor
 * sets state 4, so gesture handlers that require state 0 ignore input while the animation runs.
 */
package mobi.jalvato.android.core;

import android.graphics.PointF;
import android.view.animation.AccelerateDecelerateInterpolator;

class ZoomAnimation implements Runnable {
    final ZoomImageView view;
    private final float startScale;
    private final float endScale;
    private final long startTime;
    private final PointF startPoint;
    private final PointF endPoint;
    private final float targetX;
    private final float targetY;
    private final boolean scaleToBounds;
    private final AccelerateDecelerateInterpolator interpolator;

    ZoomAnimation(ZoomImageView view, float endScale, float x, float y, boolean scaleToBounds) {
        this.view = view;
        this.interpolator = new AccelerateDecelerateInterpolator();
        view.setState(4);
        this.startTime = System.currentTimeMillis();
        this.startScale = view.currentZoom;
        this.endScale = endScale;
        this.scaleToBounds = scaleToBounds;

        // The anchor is converted to image coordinates once. Each frame then finds where that
        // fixed image point currently sits on screen.
        PointF sourcePoint = view.toImageCoords(x, y, false);
        this.targetX = sourcePoint.x;
        this.targetY = sourcePoint.y;
        this.startPoint = view.toViewCoords(this.targetX, this.targetY);
        this.endPoint = new PointF(view.viewWidth / 2, view.viewHeight / 2);
    }

    private float getEasedProgress() {
        float elapsed = (System.currentTimeMillis() - this.startTime) / 500.0F;
        // Clamping at 1 makes the last frame land exactly on endScale and ends the repost loop.
        float t = Math.min(1.0F, elapsed);

        return this.interpolator.getInterpolation(t);
    }

    /**
     * The argument is the eased progress fraction. This method computes where the anchor should be
     * on screen and shifts the matrix by the difference from where scaling left it.
     */
    private void translateTo(float progress) {
        float x = this.startPoint.x + (this.endPoint.x - this.startPoint.x) * progress;
        float y = this.startPoint.y + (this.endPoint.y - this.startPoint.y) * progress;
        PointF currentPoint = this.view.toViewCoords(this.targetX, this.targetY);
        this.view.matrix.postTranslate(x - currentPoint.x, y - currentPoint.y);
    }

    /**
     * Returns a ratio rather than an absolute scale because scaleImage multiplies the current
     * zoom. For example, start 1, end 3 and progress 0.5 give a desired zoom of 2; at a current
     * zoom of 1.8 the result is about 1.11.
     */
    private float getScaleAt(float progress) {
        float desiredScale = this.startScale + (this.endScale - this.startScale) * progress;
        return desiredScale / this.view.currentZoom;
    }

    @Override
    public void run() {
        float progress = getEasedProgress();
        float deltaScale = getScaleAt(progress);
        // Scaling around the anchor happens before translating, because scaling moves the anchor's
        // screen position, which translateTo then corrects.
        this.view.scaleImage(deltaScale, this.targetX, this.targetY, this.scaleToBounds);
        translateTo(progress);
        this.view.fixScaleTranslation();
        this.view.setImageMatrix(this.view.matrix);
        if (progress < 1.0F) {
            this.view.postAnimation(this);
        } else {
            this.view.setState(0);
        }
    }
}
