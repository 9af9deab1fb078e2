/*
 * Holds the about-screen text and sharing strings read from the "about" object of the app info
 * JSON. Every field comes from optString, so missing keys become empty strings and the checks test
 * length, never null. fromJson returns null when there is no "about" object.
 */
package mobi.jalvato.android.core;

import org.json.JSONObject;

public class ThemeSettings {
    final String title;
    final String text;
    final String textHtml;
    final String qrcodeUrl;
    final String emailSubject;
    final String emailBody;

    private ThemeSettings(JSONObject about) {
        title = about.optString("title");
        text = about.optString("text");
        textHtml = about.optString("textHtml");

        JSONObject share = about.optJSONObject("share");
        // A missing "share" object is replaced with an empty one, so all share fields default to
        // "".
        if (share == null) share = new org.json.JSONObject();
        qrcodeUrl = share.optString("qrcode_url");
        emailSubject = share.optString("email_subject");

        // Removes every occurrence of that query text from the email body.
        emailBody = share.optString("email_body").replace("?feature=email_android", "");
    }

    static ThemeSettings fromJson(JSONObject app) {
        JSONObject about = app.optJSONObject("about");
        return (about == null) ? null : new ThemeSettings(about);
    }

    public boolean hasContent() {
        return (text.length() > 0) || (textHtml.length() > 0);
    }

    public boolean canShareByEmail() {
        // Email sharing depends only on a non-empty subject; an empty body still counts.
        return emailSubject.length() > 0;
    }

    public boolean canShare() {
        // Returns true unconditionally, independent of the share fields.
        return true;
    }
}
