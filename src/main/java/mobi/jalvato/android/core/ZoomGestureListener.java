/*
 * Maps GestureDetector callbacks onto ZoomImageView actions. A double tap starts a ZoomAnimation,
 * and a fling replaces any running fling with a new FlingAnimation. A long press and a confirmed
 * single tap are forwarded to the view's click handlers.
 */
package mobi.jalvato.android.core;

import android.view.GestureDetector;
import android.view.MotionEvent;

class ZoomGestureListener extends GestureDetector.SimpleOnGestureListener {
    final ZoomImageView view;

    ZoomGestureListener(ZoomImageView view) {
        this.view = view;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        boolean handled = false;

        // Double taps are honoured only in state 0. During a pinch, drag, fling or zoom animation
        // they are ignored and false is returned.
        boolean validState = this.view.state == 0;
        if (validState) {
            // Toggles between the minimum and the maximum zoom
            float endScale = this.view.currentZoom == this.view.minZoom ? this.view.maxZoom
                    : this.view.minZoom;
            ZoomAnimation animation = new ZoomAnimation(this.view, endScale, e.getX(), e.getY(), false);
            this.view.postAnimation(animation);
            handled = true;
        }

        return handled;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
        // Cancelling the previous fling stops two flings from moving the matrix at once.
        // view.fling always holds the latest one, which a touch-down can also cancel.
        if (this.view.fling != null) {
            this.view.fling.cancel();
        }

        this.view.fling = new FlingAnimation(this.view, (int) vx, (int) vy);
        this.view.postAnimation(this.view.fling);
        return super.onFling(e1, e2, vx, vy);
    }

    @Override
    public void onLongPress(MotionEvent e) {
        this.view.performLongClick();
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return this.view.performClick();
    }
}
