/*
 * Process-wide singleton holding the app's configuration, identity and background work. The
 * constructor derives a cache key from a per-install random file, loads or creates a user id,
 * reads file-name tables and the app definition, and starts a worker HandlerThread. Bitmap, JSON,
 * download, update-check and cache-report jobs are posted to a Handler on that thread and deliver
 * results through mainHandler. primarySrc picks bundled assets (0) or downloaded sources 1 and 2,
 * whose files carry a "."+number suffix; applySource alternates between them and deletes the old
 * source's files. SharedPreferences hold throttle times, counters, user data and hash-guarded
 * subscription credentials.
 */
package mobi.jalvato.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.UUID;

import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.cache.BitmapCallback;
import mobi.jalvato.android.cache.BitmapTask;
import mobi.jalvato.android.cache.EncryptedDiskCache;
import mobi.jalvato.android.cache.HttpBitmapUtils;
import mobi.jalvato.android.cache.JsonCallback;
import mobi.jalvato.android.cache.JsonTask;

import org.json.JSONObject;

public class AppCore {

	private static final String UPDATE_CHECK_KEY = "t0";

    private static AppCore instance = null;

	private final HandlerThread workerThread;
	private final Handler mainHandler;
	private final Context context;
	private int primarySrc;
	private final String appUid;
	private final HashMap fileHashes;
	private HashMap srcFileHashes;
	private ConfigResponse config;
    private final EncryptedDiskCache loader;


	private Handler handler = null;
	private String apiUrl = "";
	
	private WeakReference downloaderRef = null;

	private SessionTask sessionTask = null;
	private boolean connected = false;
	private long lastNetworkCheck = 0;
	private Subscription credentials = null;

	private AppCore(Context context) {
		this.context = context;

		byte[] secretKey = this.loadKey();
		// Also sets primarySrc and credentials; the next lines read primarySrc, so this must come
		// before them.
		this.appUid = loadSessionState();
		this.fileHashes = loadFileHashes(0);
		this.srcFileHashes = (primarySrc != 0) ? loadFileHashes(primarySrc)	: null;
		// With primarySrc 2 this reads "appDef.json.2" from private files; with 0, "appDef.json"
		// from assets.
		this.config = new ConfigParser(readAssetOrFile(
				"appDef.json" + getSrcSuffix(), null)).parseAppDef();
		this.loader = new EncryptedDiskCache(context, secretKey);

		this.mainHandler = new Handler(Looper.getMainLooper());
		// getHandler binds its Handler to this thread's looper, so the thread is started here.
		this.workerThread = new HandlerThread("");
		this.workerThread.start();
	}

	private String loadSessionState() {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor prefsEditor = preferences.edit();

		primarySrc = preferences.getInt("primarySrc", 0);

		{
			// Incremented once per AppCore creation and sent as session_count by buildRequestUrl.
			final int sessionCounter = preferences.getInt("sessionCounter", 0) + 1;
			prefsEditor.putInt("sessionCounter", sessionCounter);
		}

		String uid = preferences.getString("appUID", "");

		// First run only: ANDROID_ID is used unless it is null, under 16 characters or the one
		// fixed rejected value, in which case a random UUID is used; the result is stored for
		// later runs.
		if (uid.length() == 0) {
			uid = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			if (uid == null || uid.length() < 16
					|| uid.equals("9774d56d682e549c")) {
				uid = UUID.randomUUID().toString();
			}
			prefsEditor.putString("appUID", uid);
		}

		// Subscription credentials
		if (preferences.getInt("s1", -1) == 1) {
			final int sc = preferences.getInt("s2", -1);
			final String ms = preferences.getString("s3", "");
			final String mm = preferences.getString("s4", "");
			final byte[] hash = hashSignature(sc, ms, mm);

			if (hash != null
					&& toHex(hash, true).equals(
							preferences.getString("s0", ""))) {
				credentials = new Subscription(sc, ms, mm);
			}
		}

		prefsEditor.commit();
		return uid;
	}

	String getSrcSuffix(){
		return primarySrc == 0 ? "" : "."+primarySrc;
	}

	private byte[] loadKey() {
		byte[] resultKey = null;
		byte[] digest = computeDigest(null, true);

		if (digest != null) {
			// Bits 2 and 3 of the first byte give an offset 0 to 3; SHA-1 yields 20 bytes, so 16
			// bytes from offset 3 end at index 18. Null when the random file could not be written.
			final int offset = (((int) digest[0]) >> 2) & 3;
			resultKey = new byte[16];
			System.arraycopy(digest, offset, resultKey, 0, 16);
		}

		return resultKey;
	}

    /**
     * With hex set, "#ff" gives 255; without '#' the string is parsed as decimal. Null, empty or
     * unparsable input returns the default.
     */
    public static int parseIntOrDefault(String str, boolean hex, int defaultValue) {
		if (str != null && str.length() > 0) {
			try {
				if (hex && str.charAt(0) == '#') {
					return Integer.parseInt(str.substring(1), 16);
				} else {
					return Integer.parseInt(str);
				}
			} catch (Exception ex) {
			}
		}
		return defaultValue;
	}

	public static String toHex(byte[] bytes, boolean scrambled) {
		final StringBuilder hexBuffer = new StringBuilder(bytes.length * 2);
		final String hexDigits = scrambled ? "dkjxhgmetyuzowcp" : "0123456789abcdef";
		// Each byte becomes two characters, high nibble first; 0x1f with the plain table gives
		// "1f".
		for (byte b : bytes) {
			hexBuffer.append(hexDigits.charAt((b >> 4) & 0xf)).append(
					hexDigits.charAt(b & 0xf));
		}
		return hexBuffer.toString();
	}

	/**
	 * The first caller's context is kept for the process; peekInstance returns null until this
	 * runs.
	 */
	public static synchronized AppCore getInstance(Context context) {
		if (instance == null) {
			instance = new AppCore(context);
		}
		return instance;
	}

	private boolean checkThrottle(final String prefKey, final int intervalMs,
			final int delayMs, final boolean force) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final long now = System.currentTimeMillis();
		final long last = prefs.getLong(prefKey, 0);

		// Stores now + delayMs, so the interval counts from when the delayed work runs: with
		// 300000 and 60000, a call at t stores t+60000 and the next passes only after t+360000.
		if (force || now - last > intervalMs) {
			prefs.edit().putLong(prefKey, now + delayMs).commit();
			return true;
		}

		return false;
	}

	private byte[] hashSignature(final int sc, final String ms,	final String mm) {
		// Digests ms*sc#mm!1, for example "A*2#B!1", in the signature mode of computeDigest.
		return computeDigest((new StringBuilder(64)).append(ms).append('*').append(sc).append('#').append(mm).append('!').append(1).toString().getBytes(), false);
	}

	public static synchronized AppCore peekInstance() {
		return instance;
	}

	private byte[] computeDigest(final byte[] sessionExtra,
			final boolean invalidate) {
		byte[] randomBytes = readFileBytes("d9");

		// A missing or short random file is regenerated; in key mode the cache index is deleted
		// because the derived key changes with new bytes.
		if (randomBytes == null || randomBytes.length < 512) {
			randomBytes = HttpBitmapUtils.randomBytes();
			if (!writeFile("d9", randomBytes)) {
				return null;
			}
			if (invalidate) {
				context.deleteFile("cacheIdx");
			}
		}

		final String pkgName = context.getPackageName();
		final int shift = invalidate ? 3 : 5;
		byte[] result = null;

		try {
			// Offset 0 to 127 from the package-name hash, shifted 3 or 5 bits, so key and
			// signature modes hash different ranges.
			final int offset = ((pkgName.hashCode() >> shift)) & 127;
			final MessageDigest md = MessageDigest.getInstance("SHA-1");

			// Only the first 512 bytes count, from the offset onward.
			md.update(randomBytes, offset, 512 - offset);

			try {
				// Read reflectively; any failure just leaves the serial out of the digest.
				final String serial = (String) Build.class.getField("SERIAL").get(null);
				if (serial != null && serial.length() > 0) {
					md.update(serial.getBytes());
				}
			} catch (Exception ignored) {
			}

			md.update(pkgName.getBytes());
			// Key mode ends with the whole random array again, signature mode with the caller's
			// bytes; any exception returns null.
			result = md.digest(invalidate ? randomBytes : sessionExtra);
		} catch (Exception ignored) {
		}

		return result;
	}

	private void setApiUrl(String baseUrl) {
		this.apiUrl = baseUrl.length() > 0 ? baseUrl : this.config.getAndroidUrl();
	}

	private String lookupFileHash(String name) {
		String s = (String) fileHashes.get(name);
		// The base table wins; the current source's table is a fallback.
		if (s == null && srcFileHashes != null) {
			s = (String) srcFileHashes.get(name);
		}
		return s;
	}

	// === Config accessors (delegate to ConfigResponse) ===

	public boolean isContentShareEnabled() {
		return config.isShareEnabled();
	}

	public boolean isCacheEnabled() {
		return config.isCacheEnabled();
	}

	public String getSplashUrl() {
		return config.getSplash();
	}

	public String getBackgroundUrl() {
		return config.getBackground();
	}

	public String getHeaderImageUrl() {
		return config.getHeaderImage();
	}

	public ThemeColors getThemeColors() {
		return config.getStyle();
	}

	public ThemeSettings getTheme() {
		return config.getAbout();
	}

	public BannerLoader getBannerLoader() {
		return config.getShare();
	}

	public ListStyle getStyle() {
		return config.getLayout();
	}

	public int getPageSlots() {
		return config.getPageSlots();
	}

	// === Connectivity ===

	public boolean isOnline() {
		final long now = System.currentTimeMillis();
		// Caches connectivity for 5 seconds between ConnectivityManager queries.
		if (now - lastNetworkCheck > 5000L) {
			final NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			this.connected = networkInfo != null && networkInfo.isConnected();
			lastNetworkCheck = now;
		}
		return connected;
	}

	Handler getHandler() {
		if (this.handler == null) {
			// All background tasks share this handler, so they run one at a time in post order on
			// the worker thread.
			this.handler = new Handler(workerThread.getLooper());
		}
		return this.handler;
	}

	public String replaceUserTokens(String template) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Tokens come in pairs, preference key then placeholder: "Hi __U__NAME__" with a1 "Ann"
		// becomes "Hi Ann"; unset keys insert an empty string.
		final StringTokenizer tokens = new StringTokenizer("a1 __U__NAME__ a2 __U__EMAIL__ a3 __U__PHONE__");

		while (tokens.hasMoreTokens()) {
			final String val = prefs.getString(tokens.nextToken(), "");
			template = template.replace(tokens.nextToken(), val);
		}

		return template;
	}

	public StringBuilder buildRequestUrl(String base, final int subject, final String path) {
		final StringBuilder urlBuilder = new StringBuilder(256).append(base);

		// With a path: base+path+"/"+subject; without: base+subject+".json", so subject 7 gives
		// ".../7.json?...". A negative subject is left out. The builder is returned so callers add
		// parameters.
		if (path != null) {
			urlBuilder.append(path);
			if(subject>=0) {
				urlBuilder.append('/').append(subject);
			}
		} else if (subject >= 0) {
			urlBuilder.append(subject).append(".json");
		}

		urlBuilder.append(
			"?universo_agent=android_").append(
				Uri.encode(Build.MODEL));

		// 16-character ids from ANDROID_ID go as user_uid, 36-character UUIDs as app_uid.
		urlBuilder.append(appUid.length() == 16 ? "&user_uid=" : "&app_uid=").append(appUid);
		urlBuilder.append("&app_id=").append(config.getId());
		urlBuilder.append("&version=1&build_version=10&major_version=").append(config.getMajorVersion());
		urlBuilder.append("&language=").append(config.getLanguage());
		urlBuilder.append("&session_count=").append(PreferenceManager.getDefaultSharedPreferences(context).getInt("sessionCounter", 0));

		return urlBuilder;
	}

	public void scheduleReport(final int delayMs) {
		// At most once per 24 hours; the disk cache itself is the posted Runnable.
		if(checkThrottle("t2", 86400000, delayMs, false)) {
			getHandler().postDelayed(loader, delayMs);
		}
	}

	public void postTask(final int request, final int tag, final String url,
			final int width, final int height, final int flags,
			final BitmapCallback callback) {
		getHandler().post(
				new BitmapTask(request, tag, url, width, height, flags, callback, mainHandler));
	}

	public void postRequest(final int reqId, final String url, final String suffix,
			final int flags, final JsonCallback callback) {
		postRequestWithBuilder(reqId, url, suffix, flags, callback, null);
	}

	public void postRequestWithBuilder(final int reqId, final String url, final String suffix,
			final int flags, final JsonCallback callback, final Uri.Builder params) {
		getHandler().post(
				new JsonTask(reqId, url, suffix, flags, callback, mainHandler, params));
	}

	public void postRequestDelayed(final int reqId, final String url,
			final JsonCallback callback, final int delay) {
		postRequestBuilderDelayed(reqId, url, callback, null, delay);
	}

	public void postRequestBuilderDelayed(final int reqId, final String url,
			final JsonCallback callback,
			final Uri.Builder params, final int delay) {
		// The caller cannot choose flags or suffix here: flag 2 and no suffix are fixed.
		getHandler().postDelayed(
				new JsonTask(reqId, url, null, 2, callback, mainHandler, params),
				delay);
	}

	public void sendEvent(final String type, final Page page, final String url, final String info) {
		final StringBuilder queryBuilder = buildRequestUrl(config.getMetricsUrl(), -1, null);

		queryBuilder.append("&type=android_").append(type);
		if(page != null) {
			page.appendParams(queryBuilder, true);
		}
		if(url != null) {
			queryBuilder.append("&url=").append(Uri.encode(url));
		}
		if(info != null) {
			queryBuilder.append("&info=").append(Uri.encode(info));
		}

		// Fire-and-forget: request id 0 and no callback.
		postRequest(0, queryBuilder.toString(), "", 0, null);
	}

	public void startUpdateCheck(final UMainActivity activity) {
		ApkDownloader agent = new ApkDownloader(activity, mainHandler);
		// A weak reference lets cancelDownload reach the running task without keeping it alive.
		this.downloaderRef = new WeakReference(agent);
		getHandler().post(agent);
	}

	public void scheduleUpdateCheck(final UMainActivity activity, final int delayMs,
			final boolean force) {
		// Runs at most once per 5 minutes unless forced.
		if (checkThrottle(UPDATE_CHECK_KEY, 300000, delayMs, force)) {
			getHandler().postDelayed(new UpdateCheckTask(activity, mainHandler), delayMs);
		}
	}

	synchronized void applySource(UMainActivity activity, ConfigResponse resp) {
		if (resp == null) {
			// A null response means the definition is unchanged.
			activity.onConfigUnchanged(sessionTask != null);
		} else {
			final int prevSource = primarySrc;

			config = resp;
			// Alternates 0→1, 1→2, 2→1, so the new source never shares a suffix with the previous
			// one.
			primarySrc = computePrimarySrc();

			PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("primarySrc", primarySrc).commit();
			srcFileHashes = loadFileHashes(primarySrc);

			// Coming from bundled assets (0) there are no suffixed files to delete; otherwise
			// every private file ending in the previous suffix, such as ".1", is removed.
			if (prevSource != 0) {
				final String suffix = "." + prevSource;
				final String[] fileNames = context.fileList();
				for (String name : fileNames) {
					if (name.endsWith(suffix)) {
						deleteCacheFile(name);
					}
				}
			}

			activity.refreshFragments();
		}
	}

    public void closeSession(UMainActivity activity, boolean autoMisdn) {
			if(sessionTask != null) {
				sessionTask.cancel();
				sessionTask = null;
				if(autoMisdn) {
					// Clearing the t1 time lets the next startSession pass the hourly throttle.
					PreferenceManager.getDefaultSharedPreferences(context).edit().remove("t1").commit();
				}
				loader.evictUntouched(false);
			}

			if(activity != null) {
				activity.hideOptions();
			}
	}

	public void signIn(final boolean needsVerification, final String... params) {
		final SharedPreferences.Editor prefEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		final StringBuilder urlBuilder = buildRequestUrl(config.getAppDefUrl(), -1, "signin");
		// Values map in order to a1/a2/a3 and name/email/phone; at most three params fit the token
		// pairs.
		final StringTokenizer tokens = new StringTokenizer("a1 &name= a2 &email= a3 &phone=");

		// Build user login request params
		for (final String param : params) {
			prefEdit.putString(tokens.nextToken(), param);
            urlBuilder.append(tokens.nextToken()).append(Uri.encode(param));
		}

		// The same editor goes to the callback, which adds a0 and a9 and commits again.
		prefEdit.commit();
		// On success this access code is stored as a9, which needsSignInSync compares.
		final String email = needsVerification ? config.getAccessCode() : null;
		final JsonCallback callback = new SignInCallback(this, prefEdit, email);

		postRequest(0, urlBuilder.toString(), null, 2, callback);
	}

	synchronized void loadConfig(final byte[] configData) {
		setApiUrl(ConfigParser.extractAndroidUrl(configData));
	}

	public boolean writeFile(final String fileName, final byte[] data) {
		try {
			final FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				fos.write(data);
			} finally {
				fos.close();
			}
			return true;
		} catch (IOException ioEx) {
		}
		return false;
	}

	synchronized boolean setConfigFromResponse(final ConfigResponse result) {
		setApiUrl(result.getAndroidUrl());
		// A major version change resets to bundled assets (source 0) and persists that.
		final boolean valid = config.isMajorVersionChanged(result);
		if (valid) {
			primarySrc = 0;
			PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("primarySrc", primarySrc).commit();
		}
		return valid;
	}

	public boolean isVersionSupported(final JSONObject versionInfo) {
		// True for store installs, missing version info, or version exactly 1.
		return isInstalledFromStore() || versionInfo == null
				|| versionInfo.isNull("version")
				|| versionInfo.optInt("version") == 1;
	}

	public synchronized byte[] readAssetOrFile(String fileName, final String fileId) {
		byte[] ret = null;
		if (fileName == null && fileId != null) {
			fileName = lookupFileHash(fileId);
		}
		if (fileName != null) {
			try {
				final String srcSuffix = getSrcSuffix();
				// Names ending in the current source suffix come from private storage, others from
				// assets; with source 2, "5.2" is read via openFileInput.
				final InputStream inStream = srcSuffix.length() > 0 && fileName.endsWith(srcSuffix) ? context.openFileInput(fileName) : context.getAssets().open(fileName);
				ret = HttpBitmapUtils.readAll(inStream);
			} catch (IOException ignored) {
			}
		}
		// If nothing was read and an id was given, the file is downloaded instead.
		return ret == null && fileId != null ? downloadFile(fileId) : ret;
	}


	public byte[] fetchData(final String key, final String suffix, final int type, final boolean skipCache) {
		return loader.get(key, suffix, type, skipCache);
	}

	HashMap loadFileHashes(final int sourceNum) {
		try {
			final HashMap result = new HashMap();
			final String suffix = sourceNum == 0 ? "" : "." + sourceNum;
			// Source 0 reads the asset "fileHash", others the private file "fileHash.N"; an I/O
			// failure becomes a RuntimeException, which aborts construction when raised there.
			final BufferedReader reader = new BufferedReader(new InputStreamReader(sourceNum != 0 ? context.openFileInput("fileHash" + suffix) : context.getAssets().open("fileHash"), "UTF-8"));
			final StringBuilder lineBuilder = new StringBuilder();
			String line = null;
			int i = 0;

			try {
				while ((line = reader.readLine()) != null) {
					// Each line maps to its 0-based index plus suffix: the third line in source 1
					// gives "2.1".
					result.put(line, lineBuilder.append(i++).append(suffix).substring(0));
					lineBuilder.setLength(0);
				}
			} finally {
				reader.close();
			}

			return result;
		} catch (IOException ioException) {
			throw new RuntimeException(ioException);
		}
	}

	public boolean startSession(final UMainActivity activity) {
		closeSession(null, false);
		// Any old session is closed first; a new one starts only when online, not limited, and at
		// most hourly via t1.
		if (isOnline() && !isLimited() && checkThrottle("t1", 3600000, 0, false)) {
			loader.startTouchTracking();
			sessionTask = new SessionTask(activity, this);
			return true;
		}
		return false;
	}

	byte[] downloadFile(final String fileId) {
		return HttpBitmapUtils.download(fileId);
	}

	public Page getPage(final int which) {
		return config.getPage(which);
	}

	public void saveCacheIndex() {
		loader.saveIndex();
	}

	boolean hasFileHash(final String fileId) {
		return fileHashes.containsKey(fileId);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	public boolean needsRegistration() {
		// a0 is written by SignInCallback once sign-in returns a user id.
		return config.isSignInEnabled() && !PreferenceManager.getDefaultSharedPreferences(context).contains("a0");
	}

	boolean deleteCacheFile(final String name) {
		try {
			return context.deleteFile(name);
		} catch (Exception e) {
		}
		return false;
	}

	public boolean needsSignInSync() {
		final String syncedEmail = config.getAccessCode();
		// True when the config has an access code not yet recorded as a9.
		return syncedEmail.length() > 0 && !syncedEmail.equals(PreferenceManager.getDefaultSharedPreferences(context).getString("a9", ""));
	}

	public byte[] readFileBytes(final String name) {
		byte[] ret = null;
		try {
			ret = HttpBitmapUtils.readAll(context.openFileInput(name));
		} catch (IOException ioEx) {
		}
		return ret;
	}

	public boolean isCacheReady() {
		return loader.isEnabled();
	}

	public boolean isSourceAllowed(final String name) {
		return config.verifyAccessCode(name);
	}

	public boolean isLimited() {
		return config.hasSdp();
	}

	public Subscription getCredentials() {
		if (credentials == null) {
			// Created empty when none was restored from preferences.
			credentials = new Subscription();
		}
		return credentials;
	}

	String getAuthUrl() {
		return config.getSdpProdId();
	}

	String getPrivacyUrl() {
		return config.getSdpUrl();
	}

	void saveCredentials() {
		// Writes the fields with the s0 signature that loadSessionState checks on the next start.
		if (isLimited() && credentials != null) {
			final int sc = credentials.getStateCode();
			final String ms = credentials.getMsisdn();
			final String mm = credentials.getUserMsisdn();
			final byte[] hash = hashSignature(sc, ms, mm);
			if (hash == null) {
				return;
			}
			final SharedPreferences.Editor e = PreferenceManager
					.getDefaultSharedPreferences(context).edit();
			e.putString("s0", toHex(hash, true));
			e.putInt("s1", 1);
			e.putInt("s2", sc);
			e.putString("s3", ms);
			e.putString("s4", mm);
			e.commit();
		}
	}

	public boolean isInstalledFromStore() {
		return getInstallerPackage() != null;
	}

	public String getInstallerPackage() {
		return context.getPackageManager().getInstallerPackageName(
				context.getPackageName());
	}

	public String getActiveUrl() {
		return apiUrl;
	}

	public String getDeviceQuery() {
		return buildRequestUrl(config.getPushUrl(), -1, "device").toString();
	}

	public String getPushSenderId() {
		return config.getPushSenderId();
	}

	public void cancelDownload() {
		if (this.downloaderRef != null) {
			ApkDownloader agent = (ApkDownloader) downloaderRef.get();
			if (agent != null) {
				agent.cancel();
			}
		}
	}

	synchronized int computePrimarySrc() {
		return (primarySrc & 1) + 1;
	}

	public HashSet getSessionIds() {
		return sessionTask != null ? sessionTask.getPendingKeys() : null;
	}

	public void releaseSession() {
		// When advance returns false the session is over; untouched cache entries are evicted and
		// the session dropped.
		if (sessionTask != null && !sessionTask.advance()) {
			loader.evictUntouched(sessionTask.isFinished());
			sessionTask = null;
		}
	}

	String buildBaseUrl() {
		return buildRequestUrl(config.getAppDefUrl(), config.getId(), null).toString();
	}

	public int getPageCount() {
		return config.getPageCount();
	}

	boolean shouldPrompt() {
		// Store installs are not prompted.
		return isInstalledFromStore() ? false : config.isUpdatable();
	}

	public Integer getVersionCode() {
		return config.getId();
	}

	public Resources getResources() {
		return context.getResources();
	}

	public String getMediaApi() {
		return config.getMediaApi();
	}

}
