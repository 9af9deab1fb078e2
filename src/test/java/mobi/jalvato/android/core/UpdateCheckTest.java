/*
 * Tests of the self-update path against the stub server, with serveCopy supplying a changed
 * definition or feed. An unchanged definition is kept, while a changed one is applied in place. A
 * higher majorVersion raises UpdateDialogFragment under tag ""; its yes button downloads the APK
 * into the external download folder and starts an install intent, or opens the download URL if
 * that folder is missing. An unsupported definition or feed version installs without asking.
 * started consumes the next intent the activity launched.
 */
package mobi.jalvato.android.core;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mobi.jalvato.android.AppTestSupport;
import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.app.UpdateDialogFragment;
import mobi.jalvato.android.gpu1366925.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The self-update of an app not installed from a store: update check, new definition, APK download. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest extends AppTestSupport {

    private static byte[] bytes(Object json) {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static JSONObject definition(String key, Object value) throws Exception {
        JSONObject def = bundledDefinition();
        def.getJSONObject("info").put(key, value);
        return def;
    }

    /** The download folder of external storage, as a device has it. */
    private static File downloads() {
        File folder = new File(Environment.getExternalStorageDirectory(), "download");
        // Creating the folder lets the APK be saved there; when it is absent, yes opens the
        // download URL instead.
        folder.mkdirs();
        return folder;
    }

    private static Intent started(UMainActivity activity) {
        // peekNextStartedActivity waits without consuming; getNextStartedActivity then removes the
        // intent so a later call sees the next one.
        waitFor("an activity started", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void clickYes(UMainActivity activity) {
        // Polled because the question appears only after the check that follows start-up.
        waitFor("update question", () -> activity.getSupportFragmentManager().findFragmentByTag("") instanceof UpdateDialogFragment);
        DialogFragment ask = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("");
        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void checkAfterStartKeepsAnUnchangedDefinitionAndAppliesANewOne() throws Exception {
        UMainActivity activity = launch();
        AppCore core = AppCore.peekInstance();
        // A non-empty active URL marks the first check done. Since the served definition equals
        // the bundled one, no appDef.json.1 is written.
        waitFor("update check", () -> core.getActiveUrl().length() > 0);
        idle();
        assertFalse(Arrays.asList(activity.fileList()).contains("appDef.json.1"));

        JSONObject def = bundledDefinition();
        def.getJSONArray("pages").getJSONObject(0).put("name", "Headlines");
        serveCopy(Map.of("apps/1366925.json", bytes(def)));
        // After this check the home menu shows the renamed first page and primarySrc becomes 1.
        core.scheduleUpdateCheck(activity, 1, true);
        waitFor("new home menu", () -> texts(activity.getWindow().getDecorView()).contains("Headlines"));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("primarySrc", 0));

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        activity.toggleDrawer();
        // Waits until the drawer is open before its list is read.
        settle(drawer, true);
        assertTrue(texts(activity.findViewById(R.id.mm_left)).containsAll(Arrays.asList("Headlines", "More")));
    }

    @Test
    public void newMajorVersionAsksThenInstallsTheApkSavedUnderAFreeName() throws Exception {
        serveCopy(Map.of("apps/1366925.json", bytes(definition("majorVersion", 2))));
        // With app-1.apk and app.apk already present, the download takes the next free name,
        // app-2.apk, and the taken file keeps length 0.
        File taken = new File(downloads(), "app-1.apk");
        taken.createNewFile();
        new File(downloads(), "app.apk").createNewFile();
        UMainActivity activity = launch();
        clickYes(activity);
        Intent install = started(activity);

        File apk = new File(downloads(), "app-2.apk");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getPath(), install.getData().getPath());
        // The saved APK must equal the stub's app.apk byte for byte.
        assertArrayEquals(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/server/data/download/app.apk")),
                java.nio.file.Files.readAllBytes(apk.toPath()));
        assertEquals(0, taken.length());
    }

    @Test
    public void withoutFolderTheDownloadPageOpensAndCancelDeletesThePart() throws Exception {
        serveCopy(Map.of("apps/1366925.json", bytes(definition("majorVersion", 2))));
        UMainActivity activity = launch();
        clickYes(activity);
        // No download folder exists yet, so yes opens the download URL rather than saving a file.
        assertEquals("http://127.0.0.1:8765/download/app.apk", started(activity).getDataString());

        // the download waits behind a held worker until Cancel is pressed
        File folder = downloads();
        // holdWorker blocks the core's worker until released, so the download is still queued when
        // Cancel is pressed.
        CountDownLatch hold = holdWorker();
        activity.checkUpdate(false);
        idle();
        DialogFragment progress = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("w");
        ((ProgressDialog) progress.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        hold.countDown();
        CountDownLatch drained = new CountDownLatch(1);
        // A marker posted after the release completes only once the tasks queued ahead of it have
        // run.
        AppCore.peekInstance().getHandler().post(drained::countDown);
        assertTrue("download ended", drained.await(60, TimeUnit.SECONDS));
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("w"));
        // The folder ends empty, so the cancelled download left no partial file, and no install
        // intent was started.
        assertEquals(0, folder.list().length);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unsupportedVersionOfDefinitionOrFeedInstallsWithoutAsking() throws Exception {
        // Definition and feed 1005 are both served at version 2. Launch installs app.apk; opening
        // item 4 installs again as app-1.apk because app.apk now exists, and no question fragment
        // appears.
        serveCopy(Map.of("apps/1366925.json", bytes(bundledDefinition().put("version", 2)),
                "moblets/uframe/1005.json", bytes("{\"version\": 2}")));
        File folder = downloads();
        UMainActivity activity = launch();
        assertEquals(new File(folder, "app.apk").getPath(), started(activity).getData().getPath());

        activity.selectItem(4);
        assertEquals(new File(folder, "app-1.apk").getPath(), started(activity).getData().getPath());
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag("") instanceof UpdateDialogFragment);
    }
}
