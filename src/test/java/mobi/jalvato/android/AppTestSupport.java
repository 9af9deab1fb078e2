package mobi.jalvato.android;

import android.content.Context;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.core.AppCore;
import mobi.jalvato.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.fail;

/** Starts the stand-in server on the port the bundled definition names and resets the app's singleton. */
public abstract class AppTestSupport {
    protected static StubServer server;
    protected ActivityController<UMainActivity> controller;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = StubServer.start(8765, Paths.get("stubs/server/data"));
        }
        resetCore();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        server = null;
        resetCore();
    }

    protected static void resetCore() throws Exception {
        Field f = AppCore.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stages a definition the way the app stages a downloaded one: appDef.json.1, fileHash.1, primarySrc. */
    protected static void stageDefinition(JSONObject def, String fileHash) throws Exception {
        write("appDef.json.1", def.toString());
        write("fileHash.1", fileHash);
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putInt("primarySrc", 1).commit();
    }

    /** Stages the definition and marks the app's update check, which would swap the bundled one back in, as just made. */
    protected static void stageKept(JSONObject def) throws Exception {
        stageDefinition(def, "");
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putLong("t0", System.currentTimeMillis()).commit();
    }

    protected static JSONObject bundledDefinition() throws Exception {
        return new JSONObject(new String(context().getAssets().open("appDef.json").readAllBytes(), StandardCharsets.UTF_8));
    }

    protected static void write(String name, String text) throws Exception {
        try (FileOutputStream out = context().openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Holds the app's worker thread, once the tasks already queued on it have run, until the latch is counted down. */
    protected static CountDownLatch holdWorker() throws Exception {
        Method worker = AppCore.class.getDeclaredMethod("getHandler");
        worker.setAccessible(true);
        CountDownLatch held = new CountDownLatch(1);
        ((Handler) worker.invoke(AppCore.peekInstance())).post(() -> {
            try {
                held.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return held;
    }

    protected UMainActivity launch() {
        controller = Robolectric.buildActivity(UMainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** Runs the main looper until the condition holds; the app's worker thread runs meanwhile. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs what is due on the main looper and moves the app's clock on by 20 ms. */
    protected static void idle() {
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    /** The texts of all visible TextViews under the view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Lets the drawer slide until it is open or closed. */
    protected static void settle(android.support.v4.widget.DrawerLayout drawer, boolean open) {
        waitFor("drawer", () -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(3) == open;
        });
        idle();
    }

    /** The texts of all rows of the list's adapter. */
    protected static List<String> rows(android.widget.ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.addAll(texts(list.getAdapter().getView(i, null, list)));
        }
        return out;
    }

    /** The added dialog fragment of exactly this class, or null; its dialog's texts with dialogTexts. */
    protected static <T extends android.support.v4.app.DialogFragment> T dialog(UMainActivity activity, Class<T> type) {
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f != null && f.getClass() == type) {
                return type.cast(f);
            }
        }
        return null;
    }

    protected static List<String> dialogTexts(android.support.v4.app.DialogFragment dialog) {
        return texts(dialog.getDialog().getWindow().getDecorView());
    }

    /** Restarts the server on a copy of its data folder in which the given files (path to content) are replaced. */
    protected static void serveCopy(java.util.Map<String, byte[]> files) throws Exception {
        java.nio.file.Path src = Paths.get("stubs/server/data"), dir = java.nio.file.Files.createTempDirectory("data");
        try (java.util.stream.Stream<java.nio.file.Path> all = java.nio.file.Files.walk(src, java.nio.file.FileVisitOption.FOLLOW_LINKS)) {
            for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) all::iterator) {
                java.nio.file.Path to = dir.resolve(src.relativize(f).toString());
                if (java.nio.file.Files.isDirectory(f)) {
                    java.nio.file.Files.createDirectories(to);
                } else {
                    java.nio.file.Files.copy(f, to);
                }
            }
        }
        for (java.util.Map.Entry<String, byte[]> e : files.entrySet()) {
            java.nio.file.Files.write(dir.resolve(e.getKey()), e.getValue());
        }
        server.stop();
        server = StubServer.start(8765, dir);
    }
}
