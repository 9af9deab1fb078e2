/*
 * Robolectric tests that drive the main activity against a local test server. Each test edits the
 * bundled app definition, stages it and launches, then polls until asynchronous UI appears before
 * asserting. One test follows the banner link, then opens the about dialog and checks that its
 * HTML shows as linked text and that its positive button starts a share. The other checks that an
 * ad view takes the banner's place.
 */
package mobi.jalvato.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.core.AboutDialog;
import mobi.jalvato.android.gpu1366925.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutAndBannerTest extends AppTestSupport {

    /** The banner of the usimple reply opens its link; the info action shows the about text, whose Share shares. */
    @Test
    public void bannerAndAboutShare() throws Exception {
        JSONObject def = bundledDefinition();
        // The about HTML is replaced so that the dialog's rendered text and link can be asserted
        // exactly below.
        def.getJSONObject("info").getJSONObject("about").put("textHtml", "<p>See <a href=\"http://127.0.0.1:8765/x\">us</a></p>");
        UMainActivity activity = start(def);
        View banner = activity.findViewById(R.id.main_banner);
        waitFor("banner", () -> banner.getVisibility() == View.VISIBLE);
        banner.performClick();
        // The banner click must start an activity whose data is this URL on the test server.
        assertEquals("http://127.0.0.1:8765/static/frame.html?promo=1",
                shadowOf(activity).getNextStartedActivity().getDataString());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.ab_info));
        waitFor("about", () -> about(activity) != null && about(activity).isShowing());
        AlertDialog dialog = about(activity);
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals("See us", message.getText().toString());
        // The span range 0 to 6 covers all of "See us", so the anchor's only URLSpan is found.
        assertEquals("http://127.0.0.1:8765/x", ((Spanned) message.getText()).getSpans(0, 6, URLSpan.class)[0].getURL());
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The started intent carries the ACTION_SEND intent as its EXTRA_INTENT, so the share is
        // read from that extra.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Try this app", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://127.0.0.1:8765/download/app.apk", share.getStringExtra(Intent.EXTRA_TEXT));
        // Events are polled from the test server because they arrive after the clicks; containsAll
        // ignores order and extra events.
        waitFor("events", () -> eventTypes().containsAll(List.of("android_banner_click", "android_about_shown")));
    }

    /** A reply asking for external ads with an ad unit id puts the ad view in place of the banner. */
    @Test
    public void externalAdsTakeTheBannerPlace() throws Exception {
        JSONObject def = bundledDefinition();
        // Only the instance id of the second moblet on the first page changes; the ad view is then
        // expected as the main layout's last child.
        def.getJSONArray("pages").getJSONObject(0).getJSONArray("moblets").getJSONObject(1)
                .getJSONObject("instance").put("id", 2002);
        UMainActivity activity = start(def);
        ViewGroup main = activity.findViewById(R.id.main_linear_layout);
        waitFor("ad view", () -> main.getChildAt(main.getChildCount() - 1) instanceof AdView);
        assertEquals(View.GONE, activity.findViewById(R.id.main_banner).getVisibility());
    }

    private UMainActivity start(JSONObject def) throws Exception {
        stageKept(def);
        return launch();
    }

    private static AlertDialog about(UMainActivity activity) {
        AboutDialog about = dialog(activity, AboutDialog.class);
        // Returns null while no AboutDialog is found, so waitFor keeps polling.
        return about == null ? null : (AlertDialog) about.getDialog();
    }

    private static List<String> eventTypes() {
        List<String> types = new ArrayList<>();
        // Only the type of each recorded event is kept, in the server's order.
        for (Map<String, String> e : server.getEvents()) {
            types.add(e.get("type"));
        }
        return types;
    }
}
