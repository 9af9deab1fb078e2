/*
 * Feed controller for a map page that requests page data for a given image size, keeps the
 * returned address and description, and reports the outcome to its secondary listener. Request 0,
 * sent from the constructor, only records the image URL in the session ids; request 1, sent once a
 * view knows its size, requests that image as a secondary image.
 */
package mobi.jalvato.android.map;

import java.util.HashSet;

import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.sections.common.FeedController;
import mobi.jalvato.android.core.AppCore;
import mobi.jalvato.android.core.Page;
import mobi.jalvato.android.core.UCell;

import org.json.JSONObject;

/**
 * Holds the address and description of a map page and requests its image
 */
public class MapItem extends FeedController {

    private String address = ""; // Do not leave this field null
    private String description = ""; // Do not leave this field null

    public static MapItem findById(int pageId) {
        return (MapItem) FeedController.forPage(pageId);
    }

    public MapItem(Page pageSource) {
        super(pageSource);

        int width = UCell.getScreenWidth();
        loadImage(0, width, width);
    }

    @Override
    public void openFirstPage(UMainActivity host) {
        showFragment(host, new MapFragment().setItem(this), pageSource.getStatus());
    }

    @Override
    public void onPageResult(int requestId, JSONObject map) {
        String imageUrl = "";

        // Both fields are reset first, so a null reply or one without a map object leaves them
        // empty rather than stale.
        this.address = "";
        this.description = "";
        if (map != null) {
            JSONObject place = map.optJSONObject("map");
            if (place != null) {
                this.address = place.optString("address");
                this.description = place.optString("description");
                imageUrl = place.optString("imageUrl");
            }
        }

        // A missing imageUrl counts as an error even when address and description are present.
        boolean error = imageUrl.length() < 1;

        if (!error) {
            if (requestId == 1) {
                requestSecondaryImage(0, imageUrl, 0, 0, 0);
            } else {
                HashSet<String> ids = AppCore.peekInstance().getSessionIds();
                if (ids != null) {
                    ids.add(imageUrl);
                }
            }
        }

        deliverFlag(getSecondaryListener(), requestId, error);
    }

    void loadImage(int requestId, int width, int height) {
        StringBuilder url = pageSource.buildUrl(null);
        url.append("&width=").append(width);
        url.append("&height=").append(height);
        // Zoom is fixed at 17; the request key below puts width in the upper 16 bits, so 720 by
        // 720 gives 720 << 16 | 720 = 47186640, and sizes keep distinct keys while height stays
        // under 65536.
        url.append("&zoom=17&density=").append(UCell.getDensity());

        // width and height are packed into one key
        AppCore.peekInstance()
                .postRequest(requestId, url.toString(), pageSource.getKeyFor(width << 0x10 | height), 0, this);
    }

    String getAddress() {
        return address;
    }

    String getDescription() {
        return description;
    }

}
