/*
 * Tests of the carrier subscription flow for a definition with sdp_prod_id, run against the stub
 * server. start stages that definition, launches, and waits for the server to record the
 * start-time check naming the expected state. subscribe opens the phone dialog from the second
 * menu row and types digits into it without submitting. showsMessage polls for a MessageDialog
 * holding a given string. The tests walk subscribing, the unpaid state seen after a restart, and
 * the paid path through the page, the info dialog and cancellation.
 */
package mobi.jalvato.android;

import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import mobi.jalvato.android.app.MainMenuFragment;
import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.core.CancelConfirmDialog;
import mobi.jalvato.android.core.MessageDialog;
import mobi.jalvato.android.core.PhoneInputDialog;
import mobi.jalvato.android.core.SubscrInfoDialog;
import mobi.jalvato.android.gpu1366925.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The carrier subscription of an app with sdp_prod_id; the offline case is in StartupStepsTest. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest extends AppTestSupport {

    /**
     * Waits for an event whose info is android_<state>_appStarted, for example
     * android_unpaid_appStarted, so the caller acts only after the state was checked at start.
     */
    private UMainActivity start(String state) throws Exception {
        JSONObject def = bundledDefinition();
        def.getJSONObject("info").put("splash", "").put("sdp_prod_id", "3001");
        stageDefinition(def, "");
        UMainActivity activity = launch();
        waitFor("check at start", () -> server.getEvents().stream()
                .anyMatch(e -> ("android_" + state + "_appStarted").equals(e.get("info"))));
        return activity;
    }

    /**
     * The list mm_body of the fragment tagged m; that fragment must already be attached, or the
     * chained calls fail on null.
     */
    private static AdapterView<?> menu(UMainActivity activity) {
        return ((MainMenuFragment) activity.getSupportFragmentManager().findFragmentByTag("m"))
                .getView().findViewById(R.id.mm_body);
    }

    /**
     * Position 1 opens PhoneInputDialog; the dialog comes back with the digits typed but not
     * submitted.
     */
    private static AlertDialog subscribe(UMainActivity activity, String digits) {
        menu(activity).performItemClick(null, 1, 1);
        waitFor("phone dialog", () -> dialog(activity, PhoneInputDialog.class) != null);
        AlertDialog d = (AlertDialog) dialog(activity, PhoneInputDialog.class).getDialog();
        EditText phone = d.findViewById(R.id.phone);
        phone.setText(digits);
        return d;
    }

    /**
     * Polls until a MessageDialog exists and its texts include the resolved string, which also
     * labels the wait.
     */
    private static void showsMessage(UMainActivity activity, int text) {
        waitFor(activity.getString(text), () -> dialog(activity, MessageDialog.class) != null
                && dialogTexts(dialog(activity, MessageDialog.class)).contains(activity.getString(text)));
    }

    @Test
    public void unpaidSubscriptionWaitsAndIsUnpaidAfterRestart() throws Exception {
        UMainActivity activity = start("subscr");
        // Row 6 reads Subscription in both the main menu list and the side drawer.
        assertEquals("Subscription", texts(menu(activity).getAdapter().getView(6, null, menu(activity))).get(0));
        ListView drawer = activity.findViewById(R.id.mm_left);
        assertEquals("Subscription", texts(drawer.getAdapter().getView(6, null, drawer)).get(0));

        AlertDialog d = subscribe(activity, "119876543x");
        assertTrue(dialogTexts(dialog(activity, PhoneInputDialog.class)).contains("Subscribe to get full access"));
        // Typing 119876543x shows (11)9876543: the letter is dropped and the first two digits are
        // bracketed. Ten digits leave the button disabled, and appending an eleventh enables it.
        assertEquals("(11)9876543", ((EditText) d.findViewById(R.id.phone)).getText().toString());
        assertFalse(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((EditText) d.findViewById(R.id.phone)).append("2");
        assertTrue(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        showsMessage(activity, R.string.hlp_subscr_wait_sms);

        // A fresh core after destroy starts with the server reporting unpaid. The same menu row
        // then shows hlp_subscr_unpaid, and the menu stays in frag_body.
        controller.pause().stop().destroy();
        resetCore();
        UMainActivity again = start("unpaid");
        menu(again).performItemClick(null, 1, 1);
        showsMessage(again, R.string.hlp_subscr_unpaid);
        assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.frag_body) instanceof MainMenuFragment);
    }

    @Test
    public void paidSubscriptionOpensPageAndCancels() throws Exception {
        // With the server marked paid, submitting a number replaces MainMenuFragment with a page.
        server.setPaid(true);
        UMainActivity activity = start("subscr");
        subscribe(activity, "11987654321").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("page", () -> !(activity.getSupportFragmentManager().findFragmentById(R.id.frag_body)
                instanceof MainMenuFragment));

        // Item 6 on a paid subscription shows SubscrInfoDialog. Its negative button asks for
        // confirmation, and confirming shows hlp_subscr_cancel_wait.
        activity.selectItem(6);
        waitFor("info", () -> dialog(activity, SubscrInfoDialog.class) != null);
        ((AlertDialog) dialog(activity, SubscrInfoDialog.class).getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor("confirm", () -> dialog(activity, CancelConfirmDialog.class) != null);
        DialogFragment confirm = dialog(activity, CancelConfirmDialog.class);
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        showsMessage(activity, R.string.hlp_subscr_cancel_wait);
    }
}
