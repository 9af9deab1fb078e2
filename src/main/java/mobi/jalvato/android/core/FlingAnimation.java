/*
 * Moves the image after a fling using android.widget.Scroller, turning its positions into
 * per-frame deltas on the view matrix. The constructor reads the current translation from the
 * matrix, sets the scroll bounds and starts the fling in state 3. run() reposts itself each frame
 * while the scroller yields a new offset, then drops the scroller once it has finished.
 */
package mobi.jalvato.android.core;

import android.graphics.Matrix;
import android.widget.Scroller;

class FlingAnimation implements Runnable {
    final ZoomImageView view;
    Scroller scroller;
    int lastX;
    int lastY;

    FlingAnimation(ZoomImageView view, int velocityX, int velocityY) {
        this.view = view;
        view.setState(3);
        this.scroller = new Scroller(view.context);

        view.matrix.getValues(view.matrixValues);

        int startX = (int) view.matrixValues[Matrix.MTRANS_X];
        int minX = startX;
        int maxX = startX;

        // Horizontal movement is allowed only when the image is wider than the view. For example,
        // a view 1080 wide and an image 1500 wide allow translations from -420 to 0. Otherwise min
        // and max both equal the start, so the image cannot move sideways.
        if (view.getImageWidth() > view.viewWidth) {
            minX = view.viewWidth - (int) view.getImageWidth();
            maxX = 0;
        }

        int startY = (int) view.matrixValues[Matrix.MTRANS_Y];
        int minY = startY;
        int maxY = startY;

        if (view.getImageHeight() > view.viewHeight) {
            minY = view.viewHeight - (int) view.getImageHeight();
            maxY = 0;
        }

        this.scroller.fling(startX, startY, velocityX, velocityY,
                minX, maxX, minY, maxY);

        // Stores the last absolute position so that run() can apply only the change since the
        // previous frame through postTranslate.
        this.lastX = startX;
        this.lastY = startY;
    }

    public void cancel() {
        // Does nothing once run() has dropped the scroller after it finished.
        if (this.scroller != null) {
            this.view.setState(0);
            this.scroller.forceFinished(true);
        }
    }

    @Override
    public void run() {
        if (this.scroller.isFinished()) {
            // Clearing the scroller ends the repost loop and makes any later cancel() call do
            // nothing.
            this.scroller = null;
        } else if (this.scroller.computeScrollOffset()) {
            int newX = this.scroller.getCurrX();
            int newY = this.scroller.getCurrY();
            int transX = newX - this.lastX;
            int transY = newY - this.lastY;
            this.lastX = newX;
            this.lastY = newY;
            this.view.matrix.postTranslate(transX, transY);
            // Clamps the translation after each step before the matrix is applied.
            this.view.fixTranslation();
            this.view.setImageMatrix(this.view.matrix);
            this.view.postAnimation(this);
        }
    }
}
