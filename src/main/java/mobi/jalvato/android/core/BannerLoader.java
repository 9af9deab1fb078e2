/*
 * Shows one banner for a page, either a Google ad view or a downloaded image, with a cached copy
 * as the fallback. attachActivity keeps the activity weakly and calls fetch, which posts a JSON
 * request through AppCore with this object as the callback. onJson reads the "simple" object: with
 * "external_ads", an ad unit id and Play services present, it adds an AdView to the main layout;
 * with an "image" key it clears cache file "d0" and posts a bitmap task. Otherwise it shows
 * whatever is cached. onBitmap stores the image's cached bytes in "d0", so the next start can show
 * it from disk before the network answers.
 */
package mobi.jalvato.android.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.lang.ref.WeakReference;

import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.cache.BitmapCallback;
import mobi.jalvato.android.cache.HttpBitmapUtils;
import mobi.jalvato.android.cache.JsonCallback;
import mobi.jalvato.android.gpu1366925.R;

import org.json.JSONObject;

public class BannerLoader implements BitmapCallback, JsonCallback {

    private final int pageId;
    private final String baseUrl;

    /**
     * Held weakly so the bitmap can be reclaimed; loadCachedBitmap then decodes it again from file
     * "d0".
     */
    private WeakReference bitmapRef = null;
    private WeakReference activityRef = null;
    /**
     * Set by onJson and read by onBitmap to look up the cached bytes, so it must hold the key of
     * the requested image when the bitmap arrives.
     */
    private String imageKey = "";
    private String linkUrl = "";

    BannerLoader(int pageId, String baseUrl) {
        this.pageId = pageId;
        this.baseUrl = baseUrl;
    }

    /**
     * A null bitmap falls back to the cached banner; nothing is shown once the activity has been
     * collected.
     */
    private void showBitmap(Bitmap b) {
        if (activityRef != null) {
            UMainActivity activity = (UMainActivity)activityRef.get();
            if (activity != null) {
                if (b == null) {
                    b = loadCachedBitmap();
                }
                if (b != null) {
                    activity.showBanner(b);
                }
            }
        }
    }

    /**
     * The page key is makePageKey(pageId, 0), so pageId 5 gives "5_0".
     */
    void fetch() {
        AppCore core = AppCore.peekInstance();
        StringBuilder sb = core.buildRequestUrl(baseUrl, pageId, null);
        core.postRequest(0, sb.toString(), Page.makePageKey(pageId, 0), 0, this);
    }

    // BitmapCallback
    @Override
    public void onBitmap(int key, int arg, Bitmap b) {
        if (b != null) {
            bitmapRef = new WeakReference(b);
            // write to the cache slot
            byte[] bytes = HttpBitmapUtils.getCachedBytes(imageKey, UCell.getScreenWidth(), 0, 0);
            if (bytes != null) {
                AppCore core = AppCore.peekInstance();
                core.writeFile("d0", bytes);
            }
        }
        showBitmap(b);
    }

    // JsonCallback
    @Override
    public void onJson(int key, JSONObject json) {
        AppCore core = AppCore.peekInstance();
        if (json != null) {
            // Only the "simple" object is read; without it the code drops to showBitmap(null).
            json = json.optJSONObject("simple");
            if (json != null) {
                Activity activity = (Activity)activityRef.get();
                // A result of 0 from isGooglePlayServicesAvailable means the services are usable;
                // a collected activity counts as not installed.
                boolean isGooglePlayServicesInstalled = activity != null && GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity.getApplicationContext()) == 0;

                if (json.optBoolean("external_ads")) {
                    String adUnitId = json.optString("admob_id");
                    // Create an ad.
                    if (adUnitId.length() > 0 && isGooglePlayServicesInstalled) {


                            Log.w("Debugg", "Create a new AdView");

                            AdView adView = new AdView(activity);
                            adView.setAdUnitId(adUnitId);
                            adView.setAdSize(AdSize.BANNER);

                            Log.w("Debugg", "AdSize.BANNER: " + AdSize.BANNER);

                            LinearLayout layout = (LinearLayout)activity.findViewById(R.id.main_linear_layout);
                            layout.addView(adView);
                            ((UMainActivity) activity).setAdView(adView);

                            // Request an ad for the banner.
                            adView.loadAd(new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build());

                        // Returning here skips the image banner, so an ad and an image never both
                        // load.
                        return;
                    }
                }
                imageKey = json.optString("image");
                if (imageKey.length() > 0) {
                    // The link is set only when an image is configured, so getLinkUrl stays "" for
                    // ad banners.
                    linkUrl = json.optString("url");
                    // clear the cache slot
                    core.deleteCacheFile("d0");
                    // fetch the banner image
                    core.postTask(0, 0,
                            imageKey, UCell.getScreenWidth(), 0, 0, this);
                    return;
                }
            }
        }
        // No config, no "simple" object or no image key: the banner shown is the one cached in
        // memory or in "d0", if any.
        showBitmap(null);
    }

    public void attachActivity(UMainActivity activity) {
        activityRef = new WeakReference(activity);
        fetch();
    }

    /**
     * Looks in memory first, then decodes file "d0" and keeps the result weakly; returns null when
     * neither holds a banner.
     */
    public Bitmap loadCachedBitmap() {
        Bitmap b = null;
        if (bitmapRef != null) {
            b = (Bitmap)bitmapRef.get();
            if (b != null) {
                return b;
            }
        }
        AppCore core = AppCore.peekInstance();
        byte[] bytes = core.readFileBytes("d0");
        if (bytes != null) {
            b = HttpBitmapUtils.decodeBitmap(bytes);
            if (b != null) {
                bitmapRef = new WeakReference(b);
            }
        }
        return b;
    }

    public String getLinkUrl() {
        return linkUrl;
    }
}
