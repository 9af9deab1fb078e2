/*
 * Receives every touch on the view. Each event is fed first to the scale and gesture detectors,
 * and one-finger dragging is handled here. Dragging is considered only in states 0, 1 and 3; in
 * state 2 (pinch) or 4 (zoom animation), events reach only the detectors. The matrix is reapplied
 * on every event, and true is always returned so the view keeps receiving the event stream.
 */
package mobi.jalvato.android.core;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

class ZoomTouchListener implements View.OnTouchListener {
    final ZoomImageView view;
    private final PointF lastPoint;

    ZoomTouchListener(ZoomImageView view) {
        this.view = view;
        this.lastPoint = new PointF();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detectors run before the switch, so a pinch or fling they start can change the state
        // this method then reads.
        this.view.scaleDetector.onTouchEvent(event);
        this.view.gestureDetector.onTouchEvent(event);

        PointF curr = new PointF(event.getX(), event.getY());

        switch (this.view.state) {
            case 0:
            case 1:
            case 3:
                // Action codes follow MotionEvent: 0 is ACTION_DOWN, 1 is ACTION_UP, 2 is
                // ACTION_MOVE and 6 is ACTION_POINTER_UP.
                switch (event.getAction()) {
                    case 0:
                        this.lastPoint.set(curr);
                        // A new touch stops any running fling and enters the drag state 1.
                        if (this.view.fling != null) this.view.fling.cancel();
                        this.view.setState(1);
                        break;

                    case 6:
                    case 1:
                        this.view.setState(0);
                        break;

                    case 2:
                        // Only state 1, set by a preceding down event, moves the image. A move in
                        // state 3 does nothing.
                        if (this.view.state == 1) {
                            float dx = curr.x - this.lastPoint.x;
                            float dy = curr.y - this.lastPoint.y;
                            // Each axis delta is adjusted using the view size and image size on
                            // that axis before it is applied.
                            float fixTransX = this.view.fixDragTranslation(dx, this.view.viewWidth,
                                    this.view.getImageWidth());
                            float fixTransY = this.view.fixDragTranslation(dy, this.view.viewHeight,
                                    this.view.getImageHeight());
                            this.view.matrix.postTranslate(fixTransX, fixTransY);
                            this.view.fixTranslation();
                            // Updating the last point keeps each move relative to the previous
                            // event rather than to the original touch-down.
                            this.lastPoint.set(curr.x, curr.y);
                        }
                        break;
                }

                break;
        }

        this.view.setImageMatrix(this.view.matrix);
        return true;
    }
}
