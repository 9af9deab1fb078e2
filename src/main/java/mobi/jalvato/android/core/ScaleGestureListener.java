/*
 * Handles pinch zoom. Scale begin sets state 2, and each scale step multiplies the zoom by the
 * detector's factor around the focal point. Scale end returns to state 0 and, if the pinch went
 * past a limit, animates back to the nearest limit around the view centre.
 */
package mobi.jalvato.android.core;

import android.view.ScaleGestureDetector;

class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    final ZoomImageView view;

    ScaleGestureListener(ZoomImageView view) {
        this.view = view;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float deltaScale = detector.getScaleFactor();
        float px = detector.getFocusX();
        float py = detector.getFocusY();
        // The detector's factor is relative to the previous step, so each call applies a small
        // multiplicative change.
        this.view.scaleImage(deltaScale, px, py, true);
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        this.view.setState(2);
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        super.onScaleEnd(detector);
        this.view.setState(0);

        boolean animateToZoomBoundary = false;
        // The pinch itself may go past minZoom or maxZoom; the correction happens only here, after
        // the fingers lift.
        float targetZoom = this.view.currentZoom;

        // For example, with maxZoom 3, a pinch ending at 3.4 animates back to 3.
        if (this.view.currentZoom > this.view.maxZoom) {
            targetZoom = this.view.maxZoom;
            animateToZoomBoundary = true;
        } else if (this.view.currentZoom < this.view.minZoom) {
            targetZoom = this.view.minZoom;
            animateToZoomBoundary = true;
        }

        if (animateToZoomBoundary) {
            // The centre is given in view coordinates; ZoomAnimation converts it to image
            // coordinates itself.
            ZoomAnimation animation = new ZoomAnimation(this.view, targetZoom, this.view.viewWidth / 2,
                    this.view.viewHeight / 2, true);
            this.view.postAnimation(animation);
        }
    }
}
