/*
 * Drives the gallery page end to end: it points the second page's first moblet at feed 5001, opens
 * that page from the menu, checks the thumbnail grid, then checks the pager that a thumbnail
 * opens. The pager checks feed raw touch events to the image and the ViewPager and read the image
 * matrix for fit, double-tap zoom, panning and paging. The private helpers find the current page's
 * image and bitmap and build the gestures. Every wait goes through waitFor, so the main looper and
 * the app's worker thread both move on between checks.
 */
package mobi.jalvato.android;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.gpu1366925.R;
import mobi.jalvato.android.sections.common.PagedFeedFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static mobi.jalvato.android.core.ZoomImageViewTest.assertMatrix;
import static mobi.jalvato.android.core.ZoomImageViewTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The ugallery page: thumbnail grid, then the full-screen zoomable pager (feed 5001, two items a batch). */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest extends AppTestSupport {

    @Test
    public void gridOpensZoomablePagerThatPagesAndLoadsTheNextBatch() throws Exception {
        JSONObject def = bundledDefinition();
        def.getJSONArray("pages").getJSONObject(1).getJSONArray("moblets").getJSONObject(0)
                .getJSONObject("instance").put("id", 5001);
        stageDefinition(def, new String(context().getAssets().open("fileHash").readAllBytes(), "UTF-8"));
        UMainActivity activity = launch();
        waitFor("menu", () -> texts(activity.getWindow().getDecorView()).contains("Gallery"));
        AdapterView<?> menu = activity.findViewById(R.id.mm_body);
        // Clicks every visible menu row whose texts include Gallery, passing the row's adapter
        // position (first visible plus child index) and the child index as id.
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (texts(menu.getChildAt(i)).contains("Gallery")) {
                menu.performItemClick(menu.getChildAt(i), menu.getFirstVisiblePosition() + i, i);
            }
        }
        // Ready once the page body is a ListView, its first row is a group of cells and the second
        // cell's bitmap has loaded; a drawable that is not a BitmapDrawable counts as not loaded.
        waitFor("thumbnails", () -> activity.findViewById(R.id.prime) instanceof ListView
                && ((ListView) activity.findViewById(R.id.prime)).getChildAt(0) instanceof ViewGroup
                && bitmap(cell(activity, 1)) != null);
        // Three cells a row, thumbnails cropped by image.php to the cell size
        ImageView cell = cell(activity, 1);
        assertEquals(3, ((ViewGroup) cell.getParent()).getChildCount());
        assertEquals(cell.getWidth() - cell.getPaddingLeft() - cell.getPaddingRight(), bitmap(cell).getWidth());
        assertEquals(bitmap(cell).getWidth(), bitmap(cell).getHeight());

        // The second cell, index 1, is tapped, so the pager is expected to open on item 1.
        cell.performClick();
        // A one-slot array lets the lambda hand the found fragment out; if several match, the last
        // PagedFeedFragment with a pager is kept.
        PagedFeedFragment[] found = new PagedFeedFragment[1];
        waitFor("pager image", () -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof PagedFeedFragment && ((PagedFeedFragment) f).pager != null) {
                    found[0] = (PagedFeedFragment) f;
                }
            }
            return found[0] != null && bitmap(image(found[0])) != null;
        });
        PagedFeedFragment pager = found[0];
        TextView title = pager.getView().findViewById(R.id.title);
        ImageView image = image(pager);
        assertEquals(1, pager.pager.getCurrentItem());
        assertEquals("Tall", title.getText().toString());
        // The raw 40x60 image, fitted to the 320x470 view and centred
        assertEquals(40, bitmap(image).getWidth());
        // Worked: scale 470/60 ≈ 7.83 makes the 40 px width ≈ 313.3, and (320 − 313.3) / 2 ≈ 3.3
        // is the left offset; the 60 px height fills all 470 px, so the top offset is 0.
        assertMatrix(image, 470f / 60, 3.3f, 0);

        // Double tap zooms to 3 and moves the tapped point to the centre; the pager then holds still
        doubleTap(image);
        // Worked: the tap at (100, 100) is image point ((100 − 3.3) / 7.83, 100 / 7.83) ≈ (12.3,
        // 12.8); at scale 23.5 that point lands at (290, 300), and moving it to the view centre
        // (160, 235) gives −130 and −65.
        assertMatrix(image, 3 * 470f / 60, -130, -65);
        // A swipe then pans the zoomed image, within its bounds, instead of paging
        swipe(pager);
        assertEquals(1, pager.pager.getCurrentItem());
        float[] m = new float[9];
        image.getImageMatrix().getValues(m);
        // The swipe drags 280 px left, and the check asks for more than 200 px of pan; the
        // translation may not go below 320 − 23.5 × 40 = −620, where the image's right edge meets
        // the view's.
        assertTrue(m[2] < -130 - 200 && m[2] >= 320 - 3 * 470f / 60 * 40);
        assertEquals(-65, m[5], 0.1f);

        doubleTap(image);
        assertMatrix(image, 470f / 60, 3.3f, 0);
        // At fit size a swipe pages, onto the "more" page, which loads the next batch
        swipe(pager);
        assertEquals(2, pager.pager.getCurrentItem());
        waitFor("next batch", () -> "Last".contentEquals(title.getText()) && bitmap(image(pager)) != null);
        assertEquals(3, pager.pager.getAdapter().getCount());

        pager.getView().findViewById(R.id.close).performClick();
        idle();
        assertFalse(activity.getSupportFragmentManager().getFragments().contains(pager));
    }

    private static ImageView cell(UMainActivity activity, int n) {
        return (ImageView) ((ViewGroup) ((ListView) activity.findViewById(R.id.prime)).getChildAt(0)).getChildAt(n);
    }

    private static ImageView image(PagedFeedFragment f) {
        // Each page view is tagged with its cell object, so the current item's cell finds its
        // page; the result is null until that page is attached.
        View page = f.pager.findViewWithTag(f.cells.get(f.pager.getCurrentItem()));
        return page == null ? null : (ImageView) page.findViewById(R.id.ucell_image);
    }

    private static Bitmap bitmap(ImageView v) {
        return v != null && v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
    }

    /** Taps twice at (100, 100) of the image. */
    private static void doubleTap(ImageView image) {
        // Two down/up pairs at the same point, 150 ms apart, each held 50 ms, all timed from the
        // value next() returns.
        long t = next();
        for (int i = 0; i < 2; i++) {
            image.dispatchTouchEvent(MotionEvent.obtain(t + i * 150, t + i * 150, MotionEvent.ACTION_DOWN, 100, 100, 0));
            image.dispatchTouchEvent(MotionEvent.obtain(t + i * 150, t + i * 150 + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        }
        idle();
    }

    /** Drags a finger slowly from right to left across the pager. */
    private static void swipe(PagedFeedFragment f) {
        long t = next();
        // The finger goes down at x = 300 and moves 56 px every 100 ms for five steps, reaching x
        // = 20, where it lifts at 1000 ms.
        f.pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        for (int i = 1; i <= 5; i++) {
            f.pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, 300 - i * 56, 200, 0));
        }
        f.pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 20, 200, 0));
        // Thirty rounds move the app clock on by 600 ms and step the pager's scroller, so a page
        // change already started has finished before the caller reads getCurrentItem.
        for (int i = 0; i < 30; i++) {
            idle();
            f.pager.computeScroll();
        }
    }
}
