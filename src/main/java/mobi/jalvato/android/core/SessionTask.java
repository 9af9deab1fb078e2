/*
 * Runs a staged startup session in which advance() is called repeatedly. The first half of the
 * progress range prepares one page at a time. The second half hands the task to AppCore's handler
 * so that run() can fetch each pending key. run() behaves differently depending on its thread: off
 * the main looper it fetches keys and posts itself to the main looper, and on the main looper it
 * either reports the stored progress or releases the session. progress starts at -1 so that the
 * first advance() call initializes the page count and range.
 */
package mobi.jalvato.android.core;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;

import mobi.jalvato.android.app.UMainActivity;

public class SessionTask implements Runnable {
    /**
     * Callers fill this set through getPendingKeys(). advance() enters the fetch phase only while
     * the set is non-empty.
     */
    private final HashSet pendingKeys = new HashSet();
    private final WeakReference activityRef;
    /**
     * Volatile because cancel() may clear it on one thread while the fetch loop in run() reads it
     * on another.
     */
    private volatile boolean running;
    private boolean finished;
    private int progress;
    private int pageCount;
    /**
     * Always twice pageCount. For example, with pageCount 3, progress 0 to 2 prepares pages and
     * progress 3 to 5 covers key fetching.
     */
    private int maxProgress;

    SessionTask(UMainActivity activity, AppCore core) {
        this.running = true;
        this.finished = false;
        this.progress = -1;
        this.activityRef = new WeakReference(activity);
        // Schedules the update check as soon as the task is created, before any advance() call.
        core.scheduleUpdateCheck(activity, 1, true);
    }

    private void reportProgress(int progress, int maxProgress) {
        UMainActivity activity = (UMainActivity) this.activityRef.get();
        if (activity != null) activity.updateSessionProgress(progress, maxProgress);
    }

    void cancel() {
        this.running = false;
    }

    boolean isFinished() {
        return this.finished;
    }

    /**
     * Returns the live set, not a copy, so keys added here are the ones run() iterates.
     */
    HashSet getPendingKeys() {
        return this.pendingKeys;
    }

    boolean advance() {
        boolean result = false;
        if (this.running) {
            AppCore core = AppCore.peekInstance();

            // Runs only on the first call, while progress is still -1; it reads the page count and
            // triggers the banner fetch once.
            if (this.progress < 0) {
                this.pageCount = core.getPageCount();
                this.maxProgress = this.pageCount * 2;

                BannerLoader bannerLoader = core.getBannerLoader();
                if (bannerLoader != null) bannerLoader.fetch();
            }

            // While a posted fetch runs, run() reports and releases the session itself
            if (this.progress >= this.pageCount && this.progress < this.maxProgress) {
                return true;
            }

            // The first call moves progress from -1 to 0, so the first page prepared is index 0.
            this.progress++;
            // With pageCount 3, calls one to three prepare pages 0, 1 and 2 and return true.
            // The fourth call posts the fetch if keys are pending; otherwise it finishes and
            // returns false.
            if (this.progress < this.pageCount) {
                core.getPage(this.progress).refresh();
                reportProgress(this.progress, this.maxProgress);
                result = true;
            } else if (this.progress < this.maxProgress && this.pendingKeys.size() > 0) {
                // The pending keys are fetched on a background thread
                core.getHandler().post(this);
                reportProgress(this.progress, this.maxProgress);
                result = true;
            } else {
                this.running = false;
                this.finished = true;
                // The -1, -1 pair marks the end of progress reporting.
                reportProgress(-1, -1);
            }
        }

        return result;
    }

    @Override
    public void run() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            AppCore core = AppCore.peekInstance();
            Handler handler = new Handler(Looper.getMainLooper());
            // Progress per fetched key, in 16.16 fixed point
            int fetchesPerTask = (this.pageCount << 16) / pendingKeys
                    .size();
            int accumulated = 0;
            int step = 0;

            for (Iterator<String> it = pendingKeys.iterator(); it.hasNext() && this.running; ) {
                String key = it.next();
                core.fetchData(key, key, 1, false);

                accumulated += fetchesPerTask;
                // Posts to the main thread only when the whole-number part of the accumulated
                // value changes, not once per key.
                if (step != accumulated >> 16) {
                    step = accumulated >> 16;
                    // Capped below maxProgress so that a progress report arriving mid-loop never
                    // takes the release branch before fetching ends.
                    this.progress = Math.min(this.pageCount + step, maxProgress - 1);
                    handler.post(this);
                }
            }

            // Drops any queued progress reports, then posts once with progress at maxProgress.
            // This release post happens even when cancel() stopped the loop early.
            handler.removeCallbacks(this);
            this.progress = this.maxProgress;
            handler.post(this);
        } else {
            // Main-thread side: below maxProgress it only reports progress; at maxProgress it
            // releases the session through AppCore.
            if (this.progress < this.maxProgress) {
                reportProgress(this.progress, this.maxProgress);
            } else {
                AppCore.peekInstance().releaseSession();
            }
        }
    }
}
