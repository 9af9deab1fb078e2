/*
 * Checks map, web-frame and sub-page entries on a definition whose pages are replaced by two built
 * here: Web6 with a frame moblet, and Sub6 with three map entries that differ in their icon. Rows
 * are found by their text: listWith searches the page body depth first for a list showing the
 * text, row waits for such a list and returns the matching child, and tap clicks that child at its
 * adapter position. Each test starts the app once through start and then moves between pages by
 * tapping rows.
 */
package mobi.jalvato.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.core.AppCore;
import mobi.jalvato.android.gpu1366925.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** umap, uframe and entries pages (data: moblets/umap/6001, 6004, moblets/uframe/6002). */
@RunWith(RobolectricTestRunner.class)
public class MapWebSubPagesTest extends AppTestSupport {
    /**
     * Host and port of the server AppTestSupport starts; every proxy, icon and frame URL in this
     * class is built on it.
     */
    private static final String BASE = "http://127.0.0.1:8765/";

    private static JSONObject moblet(JSONObject page, String type, int id) throws Exception {
        // Sets the page's type to the given superClass with a proxy URL under moblets/<type>/,
        // plus its instance id, and returns the page object itself so calls can be chained.
        return page.put("type", new JSONObject().put("superClass", type).put("proxy", BASE + "moblets/" + type + "/"))
                .put("instance", new JSONObject().put("id", id));
    }

    /** Pages Web6 (uframe 6002) and Sub6 with entries SubMap (umap 6001), SubEmpty (umap 6004, no image) and SubBare (no icon). */
    private UMainActivity start() throws Exception {
        JSONObject def = bundledDefinition();
        JSONObject web = new JSONObject().put("id", 601).put("name", "Web6");
        web.put("moblets", new JSONArray().put(moblet(new JSONObject(), "uframe", 6002)));
        def.put("pages", new JSONArray().put(web).put(new JSONObject().put("id", 602).put("name", "Sub6")
                .put("entries", new JSONArray()
                        .put(moblet(new JSONObject().put("name", "SubMap").put("icon", BASE + "static/icon_map.png"), "umap", 6001))
                        .put(moblet(new JSONObject().put("name", "SubEmpty").put("icon", ""), "umap", 6004))
                        .put(moblet(new JSONObject().put("name", "SubBare").put("icon", JSONObject.NULL), "umap", 6004)))));
        stageDefinition(def, "");
        return launch();
    }

    private static AdapterView<?> listWith(View v, String text) {
        // Returns the first AdapterView, in depth-first order, whose visible texts contain the
        // text, or null if there is none.
        if (v instanceof AdapterView && texts(v).contains(text)) {
            return (AdapterView<?>) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            AdapterView<?> found = listWith(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View body(UMainActivity a) {
        return a.findViewById(R.id.frag_body);
    }

    private static TextView row(UMainActivity a, String text) {
        waitFor(text, () -> listWith(body(a), text) != null);
        AdapterView<?> list = listWith(body(a), text);
        // The loop has no bound because the waitFor above already found this list showing the
        // text, so one of its children holds it.
        for (int i = 0; ; i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return (TextView) list.getChildAt(i);
            }
        }
    }

    private static void tap(UMainActivity a, String text) {
        View row = row(a, text);
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        // Clicks through the adapter with the row's position, as a tap would reach onItemClick;
        // the id passed is 0.
        list.performItemClick(row, list.getPositionForView(row), 0);
    }

    private static void waitForText(UMainActivity a, String text) {
        waitFor(text, () -> texts(body(a)).contains(text));
    }

    @Test
    public void subPageListOpensMapWithImageOfViewSizeAndSharesAddress() throws Exception {
        UMainActivity a = start();
        tap(a, "Sub6");
        // An empty icon string still leaves a left drawable on its row.
        assertTrue(row(a, "SubEmpty").getCompoundDrawables()[0] != null);
        TextView iconRow = row(a, "SubMap");
        assertTrue(iconRow.getCompoundDrawables()[0] instanceof BitmapDrawable);
        // The row with an icon, recycled for the entry without one as the list does when it scrolls, then given back
        AdapterView<?> list = (AdapterView<?>) iconRow.getParent();
        // Position 2 is SubBare, whose icon is null; binding it into the icon row must clear the
        // left drawable rather than keep SubMap's.
        TextView recycled = (TextView) list.getAdapter().getView(2, iconRow, list);
        assertEquals("SubBare", recycled.getText().toString());
        assertNull(recycled.getCompoundDrawables()[0]);
        // Binding position 0 again gives the view back to SubMap before SubMap is tapped.
        list.getAdapter().getView(0, recycled, list);
        tap(a, "SubMap");

        waitForText(a, "Rua Seis 6001");
        assertTrue(texts(body(a)).contains("Shop six"));
        ImageView image = a.findViewById(R.id.ucell_image);
        waitFor("map image", () -> image.getDrawable() != null);
        Bitmap map = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Compared as a WxH string so that a failure shows both sizes; the map bitmap is expected
        // at the image view's own size.
        assertEquals(image.getWidth() + "x" + image.getHeight(), map.getWidth() + "x" + map.getHeight());

        // Share goes out as a chooser, and the started intent's EXTRA_INTENT carries the address
        // as its text.
        a.onActionItemSelected(R.id.ab_share);
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Rua Seis 6001", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void frameLoadsUrlWithSignInFieldsAndHandsOtherLinksToTheActivity() throws Exception {
        UMainActivity a = start();
        waitForText(a, "Web6");
        // Signing in before the tap makes the frame URL carry name, e-mail and phone as n, e and
        // p, with the moblet id as id.
        AppCore.peekInstance().signIn(false, "Ana", "ana@example.com", "5555");
        tap(a, "Web6");
        waitFor("frame", () -> a.findViewById(R.id.prime) instanceof WebView
                && shadowOf((WebView) a.findViewById(R.id.prime)).getLastLoadedUrl() != null);
        WebView web = a.findViewById(R.id.prime);
        assertEquals(BASE + "static/frame.html?n=Ana&e=ana@example.com&p=5555&id=6002", shadowOf(web).getLastLoadedUrl());

        // The client claims a tel: link and starts an activity with that link as its data.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:5555"));
        assertEquals("tel:5555", shadowOf(a).getNextStartedActivity().getDataString());
        // A link on the server is not overridden and starts no activity, yet the view's last
        // loaded URL becomes that link.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, BASE + "static/frame.html"));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(BASE + "static/frame.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void offlineFrameAndMapWithoutImageShowTheirMessages() throws Exception {
        // With no active network, the frame page shows err_no_conn and the map entry with no image
        // shows err_no_data.
        shadowOf(context().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        UMainActivity a = start();
        tap(a, "Web6");
        waitForText(a, a.getString(R.string.err_no_conn));
        a.onBackPressed();
        tap(a, "Sub6");
        tap(a, "SubEmpty");
        waitForText(a, a.getString(R.string.err_no_data));
    }
}
