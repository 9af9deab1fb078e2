/*
 * Checks the server for a newer app definition. On AppCore's worker thread it downloads the
 * definition and decides: an APK update is required (this build cannot read it), an APK update is
 * available (the major version changed), or a new definition of this version is staged as the next
 * source (appDef.json.<n>, fileHash.<n> and the images it names that the bundled assets lack,
 * written as <i>.<n>). Then, on the main thread, it starts the update or switches the source in,
 * and lets a waiting startup session go on.
 */
package mobi.jalvato.android.core;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;

import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.cache.HandlerTask;
import mobi.jalvato.android.cache.HttpBitmapUtils;

import org.json.JSONObject;

final class UpdateCheckTask extends HandlerTask {

    private static final int UNCHANGED = 0;
    private static final int APPLY = 1;
    private static final int UPDATE_REQUIRED = 2;
    private static final int UPDATE_AVAILABLE = 3;

    private final WeakReference activityRef;
    private volatile int outcome = UNCHANGED;
    private volatile ConfigResponse fresh = null;

    UpdateCheckTask(final UMainActivity activity, final Handler mainHandler) {
        super(0, mainHandler);
        this.activityRef = new WeakReference(activity);
    }

    @Override
    public void run() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver();
        } else {
            try {
                outcome = check(AppCore.peekInstance());
            } catch (Exception ignored) {
                outcome = UNCHANGED;
            }
            handler.post(this);
        }
    }

    private static int requireUpdate(final AppCore core, final byte[] data) {
        // The definition cannot be used, but its APK URL can
        core.loadConfig(data);
        return core.getActiveUrl().length() > 0 ? UPDATE_REQUIRED : UNCHANGED;
    }

    private static void addId(final LinkedHashSet ids, final String id) {
        if (id != null && id.length() > 0) {
            ids.add(id);
        }
    }

    private int check(final AppCore core) throws Exception {
        final byte[] data = HttpBitmapUtils.download(core.buildBaseUrl());
        if (data == null || data.length == 0) {
            return UNCHANGED;
        }
        final JSONObject json;
        try {
            json = new JSONObject(new String(data, "UTF-8"));
        } catch (Exception e) {
            return UNCHANGED;
        }
        if (!core.isVersionSupported(json)) {
            return requireUpdate(core, data);
        }
        final ConfigResponse resp;
        try {
            resp = new ConfigParser(data).parseAppDef();
        } catch (RuntimeException e) {
            return requireUpdate(core, data);
        }
        if (core.setConfigFromResponse(resp)) {
            // New major version: the next start reads the new APK's assets
            return core.shouldPrompt() && core.getActiveUrl().length() > 0 ? UPDATE_AVAILABLE : UNCHANGED;
        }
        if (Arrays.equals(data, core.readAssetOrFile("appDef.json" + core.getSrcSuffix(), null))) {
            return UNCHANGED;
        }

        // Stage the definition as the next source; appDef.json last, as it names a complete source
        final String suffix = "." + core.computePrimarySrc();
        final LinkedHashSet ids = new LinkedHashSet();
        addId(ids, resp.getSplash());
        addId(ids, resp.getBackground());
        addId(ids, resp.getHeaderImage());
        final Page[] pages = resp.getPages();
        for (int p = 0; p < pages.length; ++p) {
            addId(ids, pages[p].getIconUrl());
        }
        final StringBuilder lines = new StringBuilder();
        int i = 0;
        for (Iterator it = ids.iterator(); it.hasNext();) {
            final String id = (String) it.next();
            if (!core.hasFileHash(id)) {
                final byte[] file = core.downloadFile(id);
                if (file != null) {
                    if (!core.writeFile(i + suffix, file)) {
                        return UNCHANGED;
                    }
                    lines.append(id).append('\n');
                    ++i;
                }
            }
        }
        if (!core.writeFile("fileHash" + suffix, lines.toString().getBytes("UTF-8"))
                || !core.writeFile("appDef.json" + suffix, data)) {
            return UNCHANGED;
        }
        fresh = resp;
        return APPLY;
    }

    private void deliver() {
        final UMainActivity activity = (UMainActivity) activityRef.get();
        final AppCore core = AppCore.peekInstance();
        if (activity == null || core == null) {
            return;
        }
        if (outcome == APPLY) {
            core.applySource(activity, fresh);
            // A waiting startup session starts on the new pages
            if (core.getSessionIds() != null) {
                core.releaseSession();
            }
            return;
        }
        if (outcome == UPDATE_REQUIRED) {
            activity.checkUpdate(true);
        } else if (outcome == UPDATE_AVAILABLE && !activity.isUpdateShown()) {
            activity.checkUpdate(false);
        }
        core.applySource(activity, null);
    }
}
