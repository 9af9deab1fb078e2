/*
 * Robolectric tests that start the app against the stub server on port 8765 and check the ulist
 * page type: its list, paging, detail pager, media handling, sharing and comment posting.
 * launchWith rewrites the first pages of the bundled definition into ulist feeds and sets the
 * activity field, which every other helper reads. openPage taps a menu entry, openList waits for
 * that page's list, and pager and page wait for the detail views. Each test must call launchWith
 * (directly or through openList) before any other helper. The last test stops the shared server to
 * force a failed post and then puts a fresh one in the server field.
 */
package mobi.jalvato.android.detail;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import mobi.jalvato.android.AppTestSupport;
import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.core.ListItem;
import mobi.jalvato.android.core.UCell;
import mobi.jalvato.android.gpu1366925.R;
import mobi.jalvato.android.sections.common.NameMessageDialog;
import mobi.jalvato.server.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * ulist pages on feeds 4001 (five items over two pages, postable), 4002 (one item), 4003 (empty, postable), 4004 (none),
 * 4005 (a first page that ends with a section header).
 */
@RunWith(RobolectricTestRunner.class)
public class ItemListPageTest extends AppTestSupport {
    /**
     * The port must match the one the last test restarts the server on; the shared and video URLs
     * below are asserted against this prefix.
     */
    private static final String BASE = "http://127.0.0.1:8765/";
    private UMainActivity activity;

    @Test
    public void listPagesOnAndOpensTheDetailPagerThatShares() throws Exception {
        ListView list = openList(bundledDefinition(), 4001, "Alpha");
        View first = list.getChildAt(0);
        assertEquals(List.of("Alpha", "Audio item", "Mon"), texts(first));
        ImageView thumb = first.findViewById(R.id.ucell_image);
        waitFor("thumbnail", () -> ((BitmapDrawable) thumb.getDrawable()).getBitmap() != null);
        // The thumbnail is checked only once its bitmap exists, and its height must equal the cell
        // height UCell reports.
        assertEquals(UCell.getCellHeight(), ((BitmapDrawable) thumb.getDrawable()).getBitmap().getHeight());
        // Row 2 is a group header, so the adapter must report it as not clickable.
        assertFalse("group header", list.getAdapter().isEnabled(2));

        CellListFragment cells = (CellListFragment) body();
        // Clicking row 4 is expected to fetch the second page; the wait ends when pageSize reaches
        // 5 and the list has no footer row left.
        list.performItemClick(null, 4, 4);
        waitFor("second page", () -> cells.pageSize == 5 && list.getFooterViewsCount() == 0);
        assertEquals("Delta", ((ListItem) cells.items.get(4)).getTitle());

        list.performItemClick(list.getChildAt(0), 0, 0);
        DetailPagerFragment detail = pager();
        assertEquals(0, detail.pager.getCurrentItem());
        assertTrue(texts(detail.pager.findViewById(R.id.strip)).contains("Alpha"));
        shadowOf(activity).clickMenuItem(R.id.ab_share);
        // The started activity carries the share intent inside EXTRA_INTENT, the way a chooser
        // intent wraps its target.
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Alpha", shared.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(BASE + "static/frame.html?a", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void detailItemsStartTheirMediaAndThePagerLoadsTheNextBatch() throws Exception {
        // Registers the audio URL with Robolectric's media player (5000 ms long, 50 ms to prepare)
        // so that tapping the audio item can start playback.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BASE + "static/a.mp3"), new ShadowMediaPlayer.MediaInfo(5000, 50));
        JSONObject def = bundledDefinition();
        def.getJSONObject("info").put("enable_content_share", false);
        ListView list = openList(def, 4001, "Alpha");
        list.performItemClick(list.getChildAt(0), 0, 0);
        DetailPagerFragment detail = pager();
        page(detail, 0).findViewById(R.id.ucell_image).performClick();
        waitFor("audio controller", () -> detail.controller != null && detail.controller.isShowing());

        detail.pager.setCurrentItem(1);
        WebView web = webView(detail);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Rich <b>body</b>"));
        // A link tapped in the HTML body; the activity it starts must point at the server's
        // video.php for v.mp4, followed by an s= parameter.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://app.vc/%7C");
        // Uri.encode percent-encodes the whole video URL so that it fits as the value of the url
        // query parameter.
        String video = BASE + "media/video.php?profile=android&url=" + Uri.encode(BASE + "static/v.mp4");
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith(video + "&s="));

        detail.pager.setCurrentItem(2);
        page(detail, 2).findViewById(R.id.ucell_image).performClick();
        assertEquals("http://m.youtube.com/watch?v=yt4104", shadowOf(activity).getNextStartedActivity().getDataString());

        detail.pager.setCurrentItem(3);
        // Moving to the last loaded page makes the pager ask for more; both the cell list and the
        // adapter count must reach 4.
        waitFor("next batch", () -> detail.cells.size() == 4 && detail.pager.getAdapter().getCount() == 4);
        page(detail, 3).findViewById(R.id.ucell_image).performClick();
        Intent fallback = shadowOf(activity).getNextStartedActivity();
        assertEquals("video/*", fallback.getType());
        assertTrue(fallback.getDataString().startsWith(video));
    }

    @Test
    public void oneItemOpensItsDetailAndEmptyOrFailedFeedsSayNoData() throws Exception {
        // Pages 0, 1 and 2 get feeds 4002, 4004 and 4003, so index 1 is the feed the server has no
        // file for and index 2 is the empty one.
        launchWith(bundledDefinition(), 4002, 4004, 4003);
        openPage(0);
        assertTrue(texts(pager().getView()).contains("The single item"));
        for (int index = 1; index < 3; index++) {
            activity.onBackPressed();
            openPage(index);
            // A missing feed and an empty feed must both end in the same "No content available."
            // list.
            waitFor("no data", () -> body() instanceof CellListFragment
                    && texts(body().getView()).contains("No content available."));
        }
        // The loop leaves the empty, postable feed 4003 open, so the posted comment must become
        // the first row of that list.
        compose("Ann", "First post").performClick();
        waitFor("posted comment on the empty feed", () -> startsWith(body().getView().findViewById(R.id.prime), "Ann", "First post"));
    }

    @Test
    public void itemsAfterAHeaderThatEndsAPageOpenThemselves() throws Exception {
        ListView list = openList(bundledDefinition(), 4005, "First");
        CellListFragment cells = (CellListFragment) body();
        list.performItemClick(null, 2, 2);
        waitFor("second page", () -> cells.pageSize == 4 && list.getFooterViewsCount() == 0);
        // The same row, clicked again after the second page has arrived, must open the detail
        // pager at item 1.
        list.performItemClick(null, 2, 2);
        DetailPagerFragment detail = pager();
        assertEquals(1, detail.pager.getCurrentItem());
        assertTrue(texts(detail.pager.findViewById(R.id.strip)).contains("Second"));
    }

    @Test
    public void composedCommentTopsTheListAndRefreshKeepsItButAFailedPostToasts() throws Exception {
        ListView list = openList(bundledDefinition(), 4001, "Alpha");
        Button send = compose("Ann", "");
        // The send button stays disabled while the message is empty and is enabled once text is
        // typed.
        assertFalse(send.isEnabled());
        ((EditText) send.getRootView().findViewById(R.id.msg)).setText("Hello 4001");
        assertTrue(send.isEnabled());
        send.performClick();
        // The stub server puts posted comments ahead of the feed's own items, so the name and
        // message must come before "Alpha".
        waitFor("posted comment", () -> startsWith(list, "Ann", "Hello 4001", "Alpha"));
        assertEquals(1, server.getComments("ulist/4001").size());

        // The old fragment is kept so the wait can tell when refresh has replaced it.
        Fragment before = body();
        shadowOf(activity).clickMenuItem(R.id.ab_refresh);
        waitFor("reloaded list", () -> body() != before && body().getView() != null
                && startsWith(body().getView(), "Ann", "Hello 4001", "Alpha"));

        send = compose("Bob", "Lost");
        // With the server stopped, the post cannot reach it, and the app must show the failure
        // toast.
        server.stop();
        send.performClick();
        waitFor("toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Your message could not be sent.", ShadowToast.getTextOfLatestToast());
        // A new server on the same port and data folder takes the stopped one's place in the
        // shared field.
        server = StubServer.start(8765, Paths.get("stubs/server/data"));
    }

    /**
     * True only when the view's texts begin with exactly these strings in this order; a view with
     * fewer texts gives false.
     */
    private static boolean startsWith(View view, String... first) {
        List<String> shown = texts(view);
        return shown.size() >= first.length && shown.subList(0, first.length).equals(List.of(first));
    }

    /**
     * Fills the compose dialog but does not press send; it returns the positive button so the
     * caller can check whether it is enabled or stop the server first.
     */
    private Button compose(String name, String message) {
        shadowOf(activity).clickMenuItem(R.id.ab_compose);
        idle();
        AlertDialog shown = (AlertDialog) dialog(activity, NameMessageDialog.class).getDialog();
        ((EditText) shown.findViewById(R.id.name)).setText(name);
        ((EditText) shown.findViewById(R.id.msg)).setText(message);
        return shown.getButton(AlertDialog.BUTTON_POSITIVE);
    }

    private ListView openList(JSONObject def, int feed, String first) throws Exception {
        launchWith(def, feed);
        openPage(0);
        waitFor("list", () -> body() instanceof CellListFragment && body().getView() != null
                && texts(body().getView()).contains(first));
        // The list is returned only after the given first title is shown, so callers can click
        // rows at once.
        return body().getView().findViewById(R.id.prime);
    }

    /** Points the first pages of the bundled definition at the given ulist feeds and starts the app. */
    private void launchWith(JSONObject def, int... feeds) throws Exception {
        // The definition needs at least as many pages as feeds; page i gets feed i.
        JSONArray pages = def.getJSONArray("pages");
        for (int i = 0; i < feeds.length; i++) {
            JSONObject moblet = pages.getJSONObject(i).getJSONArray("moblets").getJSONObject(0);
            // The moblet type becomes ulist, with its proxy set to the stub server's
            // moblets/ulist/ path.
            moblet.put("type", new JSONObject().put("superClass", "ulist").put("proxy", BASE + "moblets/ulist/"));
            moblet.put("instance", new JSONObject().put("id", feeds[i]));
        }
        stageDefinition(def, "");
        activity = launch();
        // More than two menu rows must be shown before any entry can be tapped.
        waitFor("menu", () -> menu() != null && menu().getChildCount() > 2);
    }

    private ListView menu() {
        return activity.findViewById(R.id.mm_body);
    }

    /**
     * Taps a menu entry while the app's worker is held, so the page's fragment is in place before the
     * reply comes (under Robolectric the worker can otherwise answer before the fragment is added).
     */
    private void openPage(int index) throws Exception {
        waitFor("menu", () -> menu() != null && menu().getChildCount() > 2);
        CountDownLatch held = holdWorker();
        menu().performItemClick(menu().getChildAt(index), index, index);
        // The tap's fragment change is run to completion before the worker is released.
        idle();
        held.countDown();
    }

    private Fragment body() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frag_body);
    }

    private DetailPagerFragment pager() {
        // Waits until the body is a DetailPagerFragment and its pager has been created.
        waitFor("detail pager", () -> body() instanceof DetailPagerFragment && ((DetailPagerFragment) body()).pager != null);
        return (DetailPagerFragment) body();
    }

    private View page(DetailPagerFragment detail, int position) {
        // Each page view is tagged with its cell object, so this waits until the pager has built
        // the view for that position.
        waitFor("page " + position, () -> detail.pager.findViewWithTag(detail.cells.get(position)) != null);
        return detail.pager.findViewWithTag(detail.cells.get(position));
    }

    /** The HTML body, which is not tagged with its item. */
    private WebView webView(DetailPagerFragment detail) {
        // Only the pages the pager currently holds as children are searched; if none of them has a
        // WebView description, the test fails.
        for (int i = 0; i < detail.pager.getChildCount(); i++) {
            View body = detail.pager.getChildAt(i).findViewById(R.id.ucell_description);
            if (body instanceof WebView) {
                return (WebView) body;
            }
        }
        throw new AssertionError("no web view");
    }
}
