/*
 * Robolectric tests that launch UMainActivity with a bundled definition changed per test, and
 * check the start-up steps. The steps covered are the splash fragment, the access-code and sign-in
 * dialogs, and the error a subscription app shows with no network. Each test stages a definition,
 * launches, drives the dialog widgets directly, then polls with waitFor until preferences or
 * events on the stub server show the outcome. restart tears the activity down and resets the core
 * before launching again, so a test can check what a second start no longer shows.
 */
package mobi.jalvato.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import mobi.jalvato.android.app.SplashFragment;
import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.core.AccessCodeDialog;
import mobi.jalvato.android.core.ErrorDialog;
import mobi.jalvato.android.core.SignInDialog;
import mobi.jalvato.android.gpu1366925.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** UMainActivity.advanceStep: splash, access code, registration and the offline error of a subscription app. */
@RunWith(RobolectricTestRunner.class)
public class StartupStepsTest extends AppTestSupport {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    /**
     * Clears info.splash and sets one more info key on the bundled definition before staging it;
     * the splash test alone launches without this.
     */
    private static void stage(String key, Object value) throws Exception {
        JSONObject def = bundledDefinition();
        def.getJSONObject("info").put("splash", "").put(key, value);
        stageDefinition(def, "");
    }

    /**
     * Advances the main looper clock by ms milliseconds and runs every task posted within that
     * span; the splash timings are stepped this way.
     */
    private static void clock(int ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Pauses, stops and destroys the activity through the shared controller, then resets the core,
     * so the new launch sees only what the first run stored. The 500 ms idle lets the first
     * start-up steps run before the caller inspects dialogs.
     */
    private UMainActivity restart() throws Exception {
        controller.pause().stop().destroy();
        resetCore();
        UMainActivity activity = launch();
        clock(500);
        return activity;
    }

    @Test
    public void accessCodeRejectsWrongCodeThenSignsInOnce() throws Exception {
        // The staged code is the seed followed by 40 hex digits of SHA-1 over the seed bytes and
        // then "open-3000". update feeds in the seed and digest adds the second input before
        // hashing, giving an 80-character string for info.access_code.
        String seed = "3000300030003000300030003000300030003000";
        StringBuilder code = new StringBuilder(seed);
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(seed.getBytes());
        for (byte b : sha1.digest("open-3000".getBytes())) {
            code.append(String.format("%02x", b));
        }
        stage("access_code", code);
        UMainActivity activity = launch();
        waitFor("code dialog", () -> dialog(activity, AccessCodeDialog.class) != null);
        AlertDialog d = (AlertDialog) dialog(activity, AccessCodeDialog.class).getDialog();
        EditText codeField = d.findViewById(R.id.code);
        assertEquals(View.VISIBLE, codeField.getVisibility());
        ((EditText) d.findViewById(R.id.name)).setText("Ana");
        ((EditText) d.findViewById(R.id.email)).setText("ana@example.com");
        // With name and email filled but the code field empty, the positive button stays disabled.
        assertFalse("no code yet", d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        codeField.setText("guess");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A wrong code clears the field and shows code_err, and the dialog stays open.
        assertEquals("", codeField.getText().toString());
        assertEquals(View.VISIBLE, d.findViewById(R.id.code_err).getVisibility());
        // The failed attempt reaches the server as an android_failed_signin event whose info joins
        // name, email and an empty third part with '|'; no user is created.
        waitFor("failed_signin", () -> server.getEvents().stream().anyMatch(e ->
                "android_failed_signin".equals(e.get("type")) && "Ana|ana@example.com|".equals(e.get("info"))));
        assertTrue(server.getUsers().isEmpty());

        codeField.setText("open-3000");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Success shows as preference a9 holding the staged code. The user under the id in a0 must
        // carry the entered email, and a restart must not show the dialog again.
        waitFor("synced code", () -> code.toString().equals(prefs().getString("a9", "")));
        assertEquals("ana@example.com", server.getUsers().get(prefs().getInt("a0", 0)).get("email"));
        assertNull(dialog(restart(), AccessCodeDialog.class));
    }

    @Test
    public void registrationNeedsValidEmailAndFillsFramePage() throws Exception {
        stage("enable_sign_in", true);
        UMainActivity activity = launch();
        waitFor("sign-in dialog", () -> dialog(activity, SignInDialog.class) != null);
        AlertDialog d = (AlertDialog) dialog(activity, SignInDialog.class).getDialog();
        ((EditText) d.findViewById(R.id.name)).setText("Bo");
        ((EditText) d.findViewById(R.id.email)).setText("bo@example");
        ((EditText) d.findViewById(R.id.phone)).setText("5511");
        // An email with no domain suffix keeps the positive button disabled.
        assertFalse("invalid email", d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((EditText) d.findViewById(R.id.email)).setText("bo@example.org");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A positive id in a0 means registration returned a user.
        waitFor("user id", () -> prefs().getInt("a0", 0) > 0);

        // Item 4 opens a page whose WebView prime loads frame.html, with name, email and phone
        // passed as n, e and p.
        activity.selectItem(4);
        waitFor("frame", () -> activity.findViewById(R.id.prime) != null
                && Shadows.shadowOf((WebView) activity.findViewById(R.id.prime)).getLastLoadedUrl() != null);
        assertTrue(Shadows.shadowOf((WebView) activity.findViewById(R.id.prime)).getLastLoadedUrl()
                .endsWith("frame.html?n=Bo&e=bo@example.org&p=5511"));
        assertNull(dialog(restart(), SignInDialog.class));
    }

    @Test
    public void splashShowsThreeSecondsAndAgainAfterPause() {
        UMainActivity activity = launch();
        assertNotNull(dialog(activity, SplashFragment.class));
        // Timeline: 1000 ms, then pause and resume, then 2500 ms (3500 in all) still shows the
        // splash, so its three seconds restart at the resume. It is gone 600 ms later, at 3100 ms
        // after the resume.
        clock(1000);
        controller.pause();
        controller.resume();
        clock(2500);
        assertNotNull("shown anew after the pause", dialog(activity, SplashFragment.class));
        // t2 stays absent while the splash is up, so the later start-up steps wait for it to
        // close.
        assertFalse("start-up waits for the splash", prefs().contains("t2"));
        clock(600);
        assertNull(dialog(activity, SplashFragment.class));
        assertTrue("start-up went on", prefs().contains("t2"));
    }

    @Test
    public void offlineSubscriptionAppShowsNoConnectionAndExits() throws Exception {
        // A non-empty sdp_prod_id makes this a subscription app. With the active network set to
        // null, start-up shows err_subscr_no_conn, and its positive button finishes the activity.
        stage("sdp_prod_id", "3001");
        Shadows.shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        UMainActivity activity = launch();
        waitFor("error", () -> dialog(activity, ErrorDialog.class) != null);
        AlertDialog d = (AlertDialog) dialog(activity, ErrorDialog.class).getDialog();
        assertTrue(dialogTexts(dialog(activity, ErrorDialog.class)).contains(activity.getString(R.string.err_subscr_no_conn)));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted before isFinishing is read.
        idle();
        assertTrue(activity.isFinishing());
    }
}
