/*
 * Tests of ZoomImageView touch handling using synthesized MotionEvents. attach builds a 320x470
 * view holding a 40x60 bitmap and links it to a ViewPagerHalt. pinch and lift drive two-finger
 * gestures along the horizontal centre line, touch sends single-finger events, and next advances
 * the clock so each gesture gets a fresh down time. Results are read from currentZoom, state, the
 * pager's private halted flag and the image matrix.
 */
package mobi.jalvato.android.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Pinch limits, drag and fling bounds of a 40x60 image in a 320x470 view (fit scale 470/60, zoom 3 = 940x1410). */
@RunWith(RobolectricTestRunner.class)
public class ZoomImageViewTest {

    private ZoomImageView view;
    private ViewPagerHalt pager;

    @Before
    public void attach() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        pager = new ViewPagerHalt(activity);
        view = new ZoomImageView(activity);
        activity.setContentView(view, new FrameLayout.LayoutParams(320, 470));
        // Idling runs layout, so the view has its 320x470 size before the pager and bitmap are
        // set.
        ShadowLooper.idleMainLooper();
        view.setPager(pager);
        view.setImageBitmap(Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void pinchPastEitherLimitSpringsBackAndHoldsThePagerMeanwhile() {
        // Spreading from 200 to 1200 px overshoots: currentZoom reaches 3.75 with state 2 during
        // the pinch. Lifting gives state 4, and the spring settles at 3 with the pager held
        // throughout.
        long t = pinch(200, 1200, 10);
        assertEquals(3.75f, view.currentZoom, 0.001f);
        assertEquals(2, view.state);
        assertTrue(halted());
        lift(t, 1200);
        assertEquals(4, view.state);
        assertTrue(halted());
        ShadowLooper.idleMainLooper();
        assertEquals(3f, view.currentZoom, 0f);
        // At zoom 3 the pager stays halted after the spring ends.
        assertTrue(halted());

        // Below the fit size only the pinch and the spring hold the pager
        t = pinch(1000, 250, 10);
        assertTrue(view.currentZoom < 1f && halted());
        lift(t, 250);
        assertTrue(view.state == 4 && halted());
        ShadowLooper.idleMainLooper();
        assertEquals(1f, view.currentZoom, 0f);
        assertMatrix(470f / 60, 3.3f, 0);
        assertFalse(halted());
    }

    @Test
    public void zoomedImageDragsAndFlingsNoFurtherThanItsEdges() {
        lift(pinch(200, 1200, 10), 1200);
        ShadowLooper.idleMainLooper();
        assertEquals(3f, view.currentZoom, 0f);
        // 3 * 470 / 60 = 23.5, so the image is 940 x 1410 and translation ranges from -620 to 0 in
        // x and from -940 to 0 in y.
        float scale = 3 * 470f / 60;
        // A slow drag far to the right and down stops at the left and top edges
        long t = next();
        touch(t, t, MotionEvent.ACTION_DOWN, 10, 10);
        // An 890 px move over 500 ms, then a 1000 ms hold before the lift, leaves little speed at
        // the lift, so the drag alone moves the image.
        touch(t, t + 500, MotionEvent.ACTION_MOVE, 900, 900);
        touch(t, t + 1500, MotionEvent.ACTION_UP, 900, 900);
        ShadowLooper.idleMainLooper();
        assertMatrix(scale, 0, 0);
        // A fast fling up and left stops at the right and bottom edges
        t = next();
        touch(t, t, MotionEvent.ACTION_DOWN, 250, 300);
        // Three 30 px steps 10 ms apart, lifted 10 ms after the last, make a fast up-left fling
        // that ends clamped at the far edges.
        for (int i = 1; i <= 3; i++) {
            touch(t, t + i * 10, MotionEvent.ACTION_MOVE, 250 - i * 30, 300 - i * 30);
        }
        touch(t, t + 40, MotionEvent.ACTION_UP, 130, 180);
        ShadowLooper.idleMainLooper();
        assertMatrix(scale, 320 - 940, 470 - 1410);
    }

    /** Two fingers on a horizontal line through the view centre, moved from one span to another. */
    private long pinch(int fromSpan, int toSpan, int steps) {
        long t = next();
        touch(t, t, MotionEvent.ACTION_DOWN, 160 - fromSpan / 2f, 235);
        // The pointer index 1 shifted into the index bits marks the second finger going down.
        view.dispatchTouchEvent(two(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), fromSpan));
        for (int i = 1; i <= steps; i++) {
            // The span moves linearly by integer steps, e.g. 200 + 1000 * 1 / 10 = 300 on the
            // first of ten.
            view.dispatchTouchEvent(two(t, t + 10 + i * 20, MotionEvent.ACTION_MOVE,
                    fromSpan + (toSpan - fromSpan) * i / steps));
        }
        return t;
    }

    private void lift(long t, int span) {
        // The second finger lifts first and the first finger 10 ms later, at its last pinch
        // position.
        view.dispatchTouchEvent(two(t, t + 300, MotionEvent.ACTION_POINTER_UP | (1 << 8), span));
        touch(t, t + 310, MotionEvent.ACTION_UP, 160 - span / 2f, 235);
    }

    private MotionEvent two(long down, long at, int action, int span) {
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = i;
            c[i] = new MotionEvent.PointerCoords();
            // (i * 2 - 1) gives -1 and +1, placing the fingers span/2 either side of x 160.
            c[i].x = 160 + (i * 2 - 1) * span / 2f;
            c[i].y = 235;
            c[i].pressure = 1;
        }
        // 0x1002 is the touchscreen input source, so the view treats the event as a screen touch.
        return MotionEvent.obtain(down, at, action, 2, p, c, 0, 0, 1, 1, 0, 0, 0x1002, 0);
    }

    private void touch(long down, long at, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, y, 0));
    }

    private boolean halted() {
        try {
            // Reads the pager's private halted flag; a reflection failure becomes an
            // AssertionError.
            java.lang.reflect.Field f = ViewPagerHalt.class.getDeclaredField("halted");
            f.setAccessible(true);
            return f.getBoolean(pager);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void assertMatrix(float scale, float tx, float ty) {
        assertMatrix(view, scale, tx, ty);
    }

    /** Checks the scale and translation of the view's image matrix. */
    public static void assertMatrix(android.widget.ImageView v, float scale, float tx, float ty) {
        float[] m = new float[9];
        v.getImageMatrix().getValues(m);
        // Index 0 is the x scale and indexes 2 and 5 are the x and y translations of the 3x3
        // matrix.
        assertEquals(scale, m[0], 0.01f);
        assertEquals(tx, m[2], 0.1f);
        assertEquals(ty, m[5], 0.1f);
    }

    /** A fresh event time, so the gesture detectors see each gesture apart. */
    public static long next() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        return SystemClock.uptimeMillis();
    }
}
