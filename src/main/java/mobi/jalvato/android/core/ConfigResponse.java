/*
 * Holds a parsed app definition: the pages built by ConfigParser, settings read from the "info"
 * object, theme colours, layout style and an optional banner loader. Every info field is read with
 * opt* calls. Absent keys therefore give defaults instead of exceptions: "" for strings, 0 for
 * ints and false for booleans unless another default is passed. Apart from getters, it offers two
 * checks. verifyAccessCode tests a path against an 80-character access code using SHA-1.
 * isMajorVersionChanged compares this config with a freshly loaded one.
 */
package mobi.jalvato.android.core;

import java.security.MessageDigest;

import org.json.JSONObject;

public class ConfigResponse {
    /**
     * Can be longer than pageSlots because nested entries are appended after the reserved
     * top-level slots.
     */
    private final Page[] pages;
    /**
     * Number of reserved top-level slots: one per page, plus one when an sdp product id is
     * present.
     */
    private final int pageSlots;
    private final int majorVersion;
    private final boolean updatable;
    private final String androidUrl;
    private final String appDefUrl;
    private final String mediaApi;
    private final String splash;
    private final String background;
    private final String headerImage;
    private final ThemeColors style;
    private final ThemeSettings about;
    private final BannerLoader share;
    private final ListStyle layout;
    private final String appShareUrl;
    private final String metricsUrl;
    private final String pushUrl;
    private final int appId;
    private final boolean shareEnabled;
    private final String language;
    private final boolean signInEnabled;
    private final String accessCode;
    private final boolean cacheEnabled;
    private final String sdpProdId;
    private final String sdpUrl;
    private final String pushSenderId;

    String getPushUrl() {
        return pushUrl;
    }

    ConfigResponse(Page[] pages, int pageSlots, ThemeColors style,
             JSONObject info, JSONObject layout, String appProxy,
             int appHandler, String sdpProdId) {
        // The -1 default tells an absent id apart from a real one.
        this.appId = info.optInt("id", -1);
        this.pages = pages;
        this.pageSlots = pageSlots;
        this.splash = info.optString("splash");
        this.background = info.optString("background");
        this.headerImage = info.optString("headerImage");
        this.style = style;
        this.mediaApi = info.optString("mediaApi");
        this.majorVersion = info.optInt("majorVersion");
        // updatable and enable_content_share default to true when the key is absent. The sign-in
        // and cache flags default to false.
        this.updatable = info.optBoolean("updatable", true);
        this.appDefUrl = info.optString("appDefUrl");
        this.androidUrl = info.optString("androidUrl");
        // Null when info has no "about" object, so callers of getAbout() must handle null.
        this.about = ThemeSettings.fromJson(info);
        this.shareEnabled = info.optBoolean("enable_content_share", true);
        this.appShareUrl = info.optString("app_share_url");
        this.language = info.optString("language", "en_us");
        this.metricsUrl = info.optString("metrics_url");
        // Created only when the parser found a proxy; otherwise getShare() returns null.
        this.share = (appProxy == null) ? null : new BannerLoader(appHandler,
                appProxy);
        this.signInEnabled = info.optBoolean("enable_sign_in");
        this.accessCode = info.optString("access_code");
        this.cacheEnabled = info.optBoolean("enable_cache");
        this.sdpProdId = sdpProdId;
        // sdpProdId must be non-null because length() is called on it. sdp_url is read only when
        // the id is non-empty, and is "" otherwise.
        this.sdpUrl = (sdpProdId.length() > 0) ? info
                .optString("sdp_url") : "";
        this.pushUrl = info.optString("push_url");
        this.pushSenderId = info.optString("push_sender_id");
        this.layout = new ListStyle(layout);
    }

    int getId() {
        return this.appId;
    }

    Page getPage(int idx) {
        return this.pages[idx];
    }

    /**
     * An empty access code accepts every path. Any other length except exactly 80 rejects every
     * path.
     */
    boolean verifyAccessCode(String signedPath) {
        boolean valid;

        int len = this.accessCode.length();
        if (len < 1) {
            valid = true;
        } else if (len != 80) {
            valid = false;
        } else {
            // The first 40 characters seed the digest, the rest must end with its hex form
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                // Only bytes 0 to 39 of the code's bytes go into the digest before the path bytes.
                digest.update(this.accessCode.getBytes(), 0, 40);
                byte[] tokenHash = digest.digest(signedPath.getBytes());
                // A SHA-1 digest is 20 bytes, which gives 40 hex characters. With an 80-character
                // code, endsWith therefore compares exactly the last 40 characters.
                if (tokenHash.length == 20) {
                    String tokenStr = AppCore.toHex(tokenHash, false);
                    valid = this.accessCode.endsWith(tokenStr);
                } else {
                    valid = false;
                }
            } catch (Exception e) {
                valid = false;
            }
        }
        return valid;
    }

    boolean isMajorVersionChanged(ConfigResponse fresh) {
        // Always false when this config is not updatable. For example, with updatable true,
        // majorVersion 2 here and 3 in the fresh config returns true.
        return (this.updatable) && (this.majorVersion != fresh.majorVersion);
    }

    String getAppDefUrl() {
        return this.appDefUrl;
    }

    String getAndroidUrl() {
        return this.androidUrl;
    }

    ListStyle getLayout() {
        return this.layout;
    }

    Page[] getPages() {
        return this.pages;
    }

    String getSplash() {
        return this.splash;
    }

    String getBackground() {
        return this.background;
    }

    String getHeaderImage() {
        return this.headerImage;
    }

    ThemeColors getStyle() {
        return this.style;
    }

    String getMediaApi() {
        return this.mediaApi;
    }

    int getMajorVersion() {
        return this.majorVersion;
    }

    ThemeSettings getAbout() {
        return this.about;
    }

    BannerLoader getShare() {
        return this.share;
    }

    boolean isShareEnabled() {
        return this.shareEnabled;
    }

    boolean isSignInEnabled() {
        return this.signInEnabled;
    }

    String getAccessCode() {
        return this.accessCode;
    }

    boolean isCacheEnabled() {
        return this.cacheEnabled;
    }

    String getLanguage() {
        return this.language;
    }

    String getMetricsUrl() {
        return this.metricsUrl;
    }

    int getPageSlots() {
        // Counts top-level slots only, whereas getPageCount() includes appended nested entries.
        return this.pageSlots;
    }

    int getPageCount() {
        return this.pages.length;
    }

    boolean isUpdatable() {
        return this.updatable;
    }

    boolean hasSdp() {
        return this.sdpProdId.length() > 0;
    }

    String getSdpProdId() {
        return this.sdpProdId;
    }

    String getSdpUrl() {
        return this.sdpUrl;
    }

    String getPushSenderId() {
        return this.pushSenderId;
    }
}
