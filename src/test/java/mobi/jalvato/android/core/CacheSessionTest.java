/*
 * Tests of the offline cache mode. A definition with info.enable_cache runs a cache session at
 * start-up that fills an EncryptedDiskCache and shows progress in a dialog tagged o.
 * useCacheDefinition stages the definition and serves identical bytes. waitForSession polls until
 * the session has ended and records in maxShown the largest progress maximum it saw. cache and
 * index read private fields of the core's loader by reflection, so tests can check which keys the
 * cache holds. The tests cover filling then reading offline, concurrent reads, cancelling, and
 * eviction of entries a later session skips.
 */
package mobi.jalvato.android.core;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import mobi.jalvato.android.AppTestSupport;
import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.cache.EncryptedDiskCache;
import mobi.jalvato.server.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The offline cache mode (info.enable_cache): the start-up cache session and reading pages from the cache. */
@RunWith(RobolectricTestRunner.class)
public class CacheSessionTest extends AppTestSupport {

    /**
     * Largest ProgressDialog maximum seen while polling; it only grows, starting from 0 in each
     * test instance.
     */
    private int maxShown = 0;

    /** Stages the definition with enable_cache and serves the same bytes, so the update check keeps it. */
    private static void useCacheDefinition(JSONObject def) throws Exception {
        def.getJSONObject("info").put("enable_cache", true);
        stageDefinition(def, "");
        serveCopy(Map.of("apps/1366925.json", def.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    private static DialogFragment progress(UMainActivity activity) {
        // Null while no session dialog is attached.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("o");
    }

    /** Waits until a session has started ("t1" set) and ended; notes the largest maximum the progress dialog showed. */
    private void waitForSession(UMainActivity activity) {
        waitFor("cache session", () -> {
            DialogFragment progress = progress(activity);
            if (progress != null && progress.getDialog() != null) {
                // Sampled on every poll, since the dialog exists only while the session runs.
                maxShown = Math.max(maxShown, ((ProgressDialog) progress.getDialog()).getMax());
            }
            // The session counts as ended only when t1 is present, getSessionIds returns null and
            // the dialog is gone.
            return prefs().contains("t1") && AppCore.peekInstance().getSessionIds() == null && progress == null;
        });
    }

    /** A field of the app's EncryptedDiskCache. */
    private static Object cache(String name) throws Exception {
        // Reads the core's loader field as an EncryptedDiskCache, then reads the named field from
        // it. Both field names must match those classes or getDeclaredField throws.
        Field loader = AppCore.class.getDeclaredField("loader");
        loader.setAccessible(true);
        Field field = EncryptedDiskCache.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(loader.get(AppCore.peekInstance()));
    }

    private static HashMap index() throws Exception {
        return (HashMap) cache("index");
    }

    @Test
    public void sessionFillsTheCacheFromWhichPagesOpenOfflineAfterARestart() throws Exception {
        useCacheDefinition(bundledDefinition());
        waitForSession(launch());
        assertEquals(16, maxShown); // 8 pages, nested entries included: prepared, then their keys fetched
        controller.pause().stop().destroy();

        // Restarting the stub on port 0 binds an arbitrary free port, so requests to the port used
        // before fail. The relaunched activity must then read from the cache.
        server.stop();
        server = StubServer.start(0, Paths.get("stubs/server/data"));
        resetCore();
        UMainActivity activity = launch();
        assertTrue(index().containsKey("1001_1"));
        for (File entry : ((File) cache("cacheDir")).listFiles()) {
            entry.setLastModified(entry.lastModified() - 120000); // older than the one minute a feed stays fresh
        }
        // Item 0 shows Welcome even though its entries are stale and the server is unreachable, so
        // stale cached content is served when fetching fails.
        activity.selectItem(0);
        waitFor("News from the cache", () -> texts(activity.getWindow().getDecorView()).contains("Welcome"));
    }

    /** The cache's one cipher serves readers on two threads at once; with the server gone, each still gets its entry. */
    @Test
    public void entriesReadFromTwoThreadsAtOnceComeBackWhole() throws Exception {
        launch();
        AppCore core = AppCore.peekInstance();
        String[] keys = {"red", "green"};
        String[] urls = {"http://127.0.0.1:8765/static/red.png", "http://127.0.0.1:8765/static/green.png"};
        // Each fetch with the server up stores its entry under the given key; both entries must be
        // non-empty before the reads.
        byte[][] stored = {core.fetchData(urls[0], keys[0], 1, false), core.fetchData(urls[1], keys[1], 1, false)};
        assertTrue(stored[0].length > 0 && stored[1].length > 0);
        Thread.sleep(20); // the cache does not read an entry dated now or later
        server.stop();
        // Each reader fetches its own url 300 times and counts any result that differs from the
        // stored bytes; one mismatch among the 600 reads fails the test.
        AtomicInteger wrong = new AtomicInteger();
        Thread[] readers = new Thread[2];
        for (int i = 0; i < 2; i++) {
            int n = i;
            readers[i] = new Thread(() -> {
                for (int k = 0; k < 300; k++) {
                    if (!Arrays.equals(stored[n], core.fetchData(urls[n], keys[n], 1, false))) {
                        wrong.incrementAndGet();
                    }
                }
            });
            readers[i].start();
        }
        for (Thread reader : readers) {
            reader.join();
        }
        // The server runs again on 8765 before the assertion, whether or not the check passes.
        server = StubServer.start(8765, Paths.get("stubs/server/data"));
        assertEquals(0, wrong.get());
    }

    @Test
    public void cancelStopsTheSessionAndStartUpGoesOn() throws Exception {
        useCacheDefinition(bundledDefinition());
        UMainActivity activity = launch();
        waitFor("progress dialog", () -> progress(activity) != null && progress(activity).getDialog() != null);
        ((ProgressDialog) progress(activity).getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work posted by the cancel click before checking that the dialog and session ids
        // are gone.
        idle();
        assertNull(progress(activity));
        assertNull(AppCore.peekInstance().getSessionIds());
        assertFalse(prefs().contains("t1")); // the next start runs the session again
        assertTrue(prefs().contains("t2")); // the last start-up step scheduled the report
    }

    @Test
    public void entriesTheNextSessionNoLongerTouchesAreEvicted() throws Exception {
        useCacheDefinition(bundledDefinition());
        waitForSession(launch());
        assertTrue(index().containsKey("1001_1"));
        controller.pause().stop().destroy();

        JSONObject def = bundledDefinition();
        // Drops the first page from the definition. With t1 cleared the next launch runs a new
        // session, after which 1001_1 is evicted and 1002_1 remains.
        def.getJSONArray("pages").remove(0);
        resetCore();
        useCacheDefinition(def);
        prefs().edit().remove("t1").commit();
        waitForSession(launch());
        assertFalse(index().containsKey("1001_1"));
        assertTrue(index().containsKey("1002_1"));
    }
}
