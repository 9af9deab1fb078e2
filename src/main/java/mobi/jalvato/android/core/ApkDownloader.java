/*
 * Downloads an APK from the URL that AppCore reports as active into the external storage download
 * folder, then hands the file to an activity. The same run method serves two threads. On the
 * worker it performs the download, sets finished and re-posts itself to the main handler. On the
 * main looper it either pushes downloaded and total kilobytes to the activity or, once finished,
 * passes the file to installApk a single time. The volatile fields carry this state across
 * threads, and cancel clears running so the copy stops and the partial file is deleted.
 */
package mobi.jalvato.android.core;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseBooleanArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.cache.HandlerTask;

public class ApkDownloader extends HandlerTask implements FilenameFilter {

	/**
	 * Set only when a download completes while still running, so installApk can receive null.
	 */
	private volatile File apkFile = null;
	private volatile boolean finished = false;
	/**
	 * Cleared by cancel from another thread; checked by the copy loop, again after it to keep or
	 * delete the file, and passed to installApk.
	 */
	private volatile boolean running = true;
	/**
	 * 512 is used when the server reports under 4 KB or no length (-1 / 1024 = 0).
	 */
	private volatile int totalKb = 0;
	private volatile int downloadedKb = 0;
	private final WeakReference activityRef;
	/**
	 * Touched only on the main thread; keeps a repeated finished post from installing twice.
	 */
	private boolean firstDelivery = true;

	/** Indexing state for findFreeApkFile */
	private Pattern namePattern = null;
	/**
	 * Suffixes already taken, filled by accept during the folder listing; key 0 stands for the
	 * plain name.
	 */
	private SparseBooleanArray matchedSuffixes = null;

	/**
	 * Finds a unique filename for the APK, handling collisions by appending -N suffixes
	 */
	private File findFreeApkFile(File folder, String url) {
		// Drops the path and a trailing .apk in any case, so ".../app.APK" becomes "app".
		final String baseName = url.substring(url.lastIndexOf('/') + 1).replaceAll("(?i)[.]apk$", "");

		// Matches "app.apk" or "app-N.apk"; quoting keeps regex characters in the name literal.
		namePattern = Pattern.compile(
			Pattern.quote(baseName) + "(|-[0-9]+)[.]apk$",
			Pattern.CASE_INSENSITIVE
		);
		matchedSuffixes = new SparseBooleanArray();

		// The listing only drives accept over every name; its returned array is ignored.
		folder.list(this);

		int suffix = 0;
		// Takes the smallest free suffix; with app.apk and app-1.apk present, 0 and 1 are taken,
		// giving 2.
		while (matchedSuffixes.get(suffix)) {
			suffix++;
		}

		// Clean up indexing state
		namePattern = null;
		matchedSuffixes = null;

		final StringBuilder sb = new StringBuilder(baseName);

		if (suffix > 0) {
			// The negated int prints with its minus sign, so 2 yields "app-2.apk".
			sb.append(-suffix);
		}

		return new File(folder, sb.append(".apk").toString());
	}

	/**
	 * FilenameFilter implementation for directory scanning
	 * Only uses listing to index matched files, doesn't accept any
	 */
	@Override
	public boolean accept(File dir, String filename) {
		final Matcher matcher = namePattern.matcher(filename);

		if (matcher.matches() && matcher.groupCount() > 0) {
			// Group 1 is empty for the plain name, which fails to parse and gives 0, or "-N"; "-3"
			// parses to -3 and negation gives 3.
			final int n = -AppCore.parseIntOrDefault(matcher.group(1), false, 0);
			matchedSuffixes.put(n, true);
		}

		return false;
	}

	/**
	 * Downloads the APK into the Downloads folder under a filename not yet taken
	 */
	private void downloadApk() {
		final String url = AppCore.peekInstance().getActiveUrl();
		final File folder = new File(Environment.getExternalStorageDirectory(), "/download");

		// With no URL or no folder nothing is written and apkFile stays null.
		if (url.length() < 1 || !folder.isDirectory()) {
			return;
		}

		final File target = findFreeApkFile(folder, url);
		HttpURLConnection httpConn;

		try {
			httpConn = (HttpURLConnection) new URL(url).openConnection();
			httpConn.setUseCaches(false);
		} catch (Exception ex) {
			return;
		}

		final InputStream inputStream;

		try {
			inputStream = httpConn.getInputStream();
		} catch (Exception ex) {
			httpConn.disconnect();
			return;
		}

		final int sizeKb = httpConn.getContentLength() / 1024;
		totalKb = sizeKb < 4 ? 512 : sizeKb;

		try {
			try {
				final byte[] buffer = new byte[8192];
				final FileOutputStream outStream = new FileOutputStream(target);
				int total = 0;
				int subtotal = 0;

				try {
					int n;

					while (running && (n = inputStream.read(buffer)) > 0) {
						outStream.write(buffer, 0, n);
						subtotal += n;
						// Progress is posted about every 10 KB rather than per buffer; bytes after
						// the last such batch are not added to downloadedKb.
						if (subtotal > 10240) {
							total += subtotal;
							downloadedKb = total / 1024;
							handler.post(this);
							subtotal = 0;
						}
					}
				} finally {
					outStream.close();
				}
			} finally {
				httpConn.disconnect();
				inputStream.close();
			}
		} catch (Exception ex) {
			// Any I/O failure removes the partial file and leaves apkFile null.
			target.delete();
			return;
		}

		// A cancel during the last read still discards the complete file.
		if (running) {
			apkFile = target;
		} else {
			target.delete();
		}
	}

	ApkDownloader(final UMainActivity activity, final Handler handler) {
		super(0, handler);
		this.activityRef = new WeakReference(activity);
	}

	void cancel() {
		this.running = false;
	}

	@Override
	public void run() {
		// This Runnable is posted to both handlers; the looper decides which side runs.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			final UMainActivity activity = (UMainActivity) activityRef.get();

			if (activity != null) {
				if (this.finished) {
					if (firstDelivery) {
						activity.installApk(apkFile, running);
						firstDelivery = false;
					}
				} else {
					activity.updateWaiting(downloadedKb, totalKb);
				}
			}
		} else {
			try {
				// Exceptions are swallowed so finished is set and the activity notified even after
				// a failure.
				downloadApk();
			} catch (Exception ignored) {
			}

			this.finished = true;
			handler.post(this);
		}
	}
}
