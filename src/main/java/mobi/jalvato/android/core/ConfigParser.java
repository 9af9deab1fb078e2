/*
 * Turns raw UTF-8 JSON app-definition bytes into a ConfigResponse. parseBody reserves one slot per
 * page in "pages", plus one when sdp_prod_id is non-empty. parseMoblet fills each slot and
 * recursively turns "entries" into nested pages appended after the reserved slots. superClass,
 * proxy, instanceId and pageId are shared scratch fields: parseTypeInfo or the page loop sets
 * them, and the next Page construction reads them, so call order matters. Names, icons and type
 * strings pass through intern so that equal values share one instance.
 */
package mobi.jalvato.android.core;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ConfigParser {
    /**
     * Set to null once decoded, so parseAppDef works only once per parser.
     */
    private byte[] data;
    private final HashMap interned;
    private ArrayList moblets;
    private int pageId;

    private String superClass = null;
    private String proxy = null;
    private int instanceId = 0;

    ConfigParser(byte[] data) {
        this.data = null;
        this.interned = new HashMap();
        this.moblets = null;
        this.pageId = 0;
        this.data = data;
    }

    /**
     * As a side effect, sets superClass and proxy for the next Page built. A missing "type" or
     * "instance" object throws JSONException.
     */
    private int parseTypeInfo(JSONObject item) throws JSONException {
        JSONObject target = item.getJSONObject("type");
        JSONObject instance = item.getJSONObject("instance");

        this.superClass = intern(target.getString("superClass"));
        this.proxy = intern(target.getString("proxy"));
        return instance.getInt("id");
    }

    /**
     * Maps each string to the first equal instance seen and returns that instance.
     */
    private String intern(String str) {
        if (this.interned.get(str) == null) {
            this.interned.put(str, str);
        } else {
            str = (String) this.interned.get(str);
        }
        return str;
    }

    /**
     * Returns "" on any failure: bad encoding, malformed JSON or a missing "info" or "androidUrl".
     */
    static String extractAndroidUrl(byte[] data) {
        String ret = "";
        try {
            ret = new JSONObject(new String(data, "UTF-8")).getJSONObject("info").getString("androidUrl");
        } catch (Exception e) {
        }

        return ret;
    }

    private Page parseMoblet(int idx, JSONObject moblet, JSONObject typeInfo, JSONArray entries)
            throws JSONException {
        Page ret;

        Page[] entryList = null;
        // Each entry is parsed as its own moblet, using its own object for type info. The
        // recursion overwrites the shared fields, so they are then reset and the container page
        // carries no type, proxy or instance id.
        if (entries != null) {
            entryList = new Page[entries.length()];
            for (int i = 0; i < entryList.length; i++) {
                JSONObject entry = entries.getJSONObject(i);
                entryList[i] = parseMoblet(-1, entry, entry,
                        entry.optJSONArray("entries"));
            }
            this.instanceId = 0;
            this.superClass = this.proxy = null;
        } else {
            // Reached only with a non-null typeInfo: parseBody passes null only when entries
            // exist.
            this.instanceId = parseTypeInfo(typeInfo);
        }

        // Nested entries are appended after the reserved page slots
        if (idx < 0) {
            // For example, with 4 reserved slots and a page whose two entries are parsed, the
            // entries receive indices 4 and 5 before the container fills its own reserved slot.
            idx = this.moblets.size();
            this.moblets.add(null);
        }
        this.moblets.set(idx, ret = new Page(idx, this.pageId,
                moblet.optInt("blocked") != 0, intern(moblet
                .getString("name")), intern(moblet
                .optString("icon")), this.superClass, this.proxy,
                this.instanceId, entryList));
        return ret;
    }

    private ConfigResponse parseBody() throws UnsupportedEncodingException, JSONException {
        String text = new String(this.data, "UTF-8");
        this.data = null;

        JSONObject app = new JSONObject(text);
        ThemeColors style = new ThemeColors(app.optJSONObject("style"));
        // Putting null removes the "style" key from the parsed object once the colours have been
        // extracted.
        app.put("style", null);

        JSONArray pages = app.getJSONArray("pages");
        int pageCount = pages.length();
        if (pageCount < 1) {
            throw new RuntimeException("No page found on app def");
        }

        JSONObject info = app.getJSONObject("info");

        JSONObject layout;
        try {
            layout = app.getJSONObject(
                    "layout");
        } catch (Exception e) {
            Log.w("Debugg", e);
            Log.w("Debugg", "ERROR_5100");
            // A missing or non-object "layout" is logged and passed on as null instead of failing
            // the parse.
            layout = null;
        }

        String sdpProdId = info.optString("sdp_prod_id");
        // 1 when an sdp product id is present, otherwise 0.
        int extraSlots = Math.min(sdpProdId.length(), 1);

        // Pre-filled with nulls so that parseMoblet can set reserved slots by index in any order.
        this.moblets = new ArrayList(Collections.nCopies(pageCount
                + extraSlots, (Page) null));

        String appProxy = null;
        int appHandler = 0;
        for (int i = 0; i < pageCount; i++) {
            JSONObject obj = pages.getJSONObject(i);
            this.pageId = obj.getInt("id");

            JSONArray entries = obj.optJSONArray("entries");
            JSONArray moblets = obj.optJSONArray("moblets");
            int mobletCount = (moblets == null) ? 0 : moblets.length();
            if ((mobletCount >= 1) || (entries != null)) {
                // Checked only on pages with more than one moblet, until a "usimple" superClass
                // supplies the proxy. appHandler keeps the instance id from the last such page
                // checked.
                if ((appProxy == null) && (mobletCount > 1)) {
                    appHandler = parseTypeInfo(moblets
                            .getJSONObject(mobletCount - 1));
                    if (this.superClass.equals("usimple")) {
                        appProxy = this.proxy;
                    }
                }
                // Only the first moblet's type info is used for the page itself.
                parseMoblet(i, obj, (mobletCount < 1) ? null : moblets
                        .getJSONObject(0), entries);
            } else {
                throw new RuntimeException("No moblet found on a page");
            }
        }

        if (extraSlots > 0) {
            // The extra slot is a placeholder page with id -1, empty strings and no entries.
            this.moblets.set(pageCount, new Page(pageCount, -1, false, "",
                    "", "", "", -1, null));
        }

        return new ConfigResponse((Page[]) this.moblets.toArray(new Page[this.moblets
                .size()]), pageCount + extraSlots, style, info,
                layout, appProxy, appHandler, sdpProdId);
    }

    ConfigResponse parseAppDef() {
        try {
            return parseBody();
        } catch (Exception e) {
            // Wraps every failure, including the explicit RuntimeExceptions for missing pages or
            // moblets, with the same message and the original cause.
            throw new RuntimeException("Error parsing app def", e);
        }
    }
}
