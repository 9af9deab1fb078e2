/*
 * Holds one immutable list entry, built from a JSON "item" object or from a title and a
 * description. The static helpers fill two lists: items holds every entry, and cells leaves out
 * layout 6 entries. Each layout 6 entry raises the group offset of the entries after it. So
 * getRelativePosition is an entry's index counted without the layout 6 entries before it.
 * appendJsonCells adds one page of JSON items and carries the offset on from the last loaded
 * entry. appendCells puts an offset entry at index 0 and renumbers the rest.
 */
package mobi.jalvato.android.core;

import java.util.ArrayList;

import mobi.jalvato.android.app.UMainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListItem {
    
    private final int position;
    private final int groupOffset;
    
    private final int type;
    private final int layout;
    private final String title;
    private final String thumb;
    private final String image;
    private final String video;
    private final String audio;
    private final String description;
    private final String descriptionHtml;
    private final String footer;
    private final String url;
    private final String id;
    private final String availableToSell;

    /**
     * Builds a plain entry with type 1 and layout 1 at position 0; all other strings are empty.
     */
    public ListItem(String theTitle, String theDescription) {
        position = 0;
        groupOffset = 0;
        type = 1;
        layout = 1;
        title = theTitle;
        thumb = "";
        image = "";
        video = "";
        audio = "";
        description = theDescription;
        descriptionHtml = "";
        footer = "";
        url = "";
        id = "";
        availableToSell = "";
    }

    private ListItem(int thePosition, int theGroupOffset, JSONObject json) {
        position = thePosition;
        groupOffset = theGroupOffset;
        // Missing "type" gives 1, the same as the plain constructor.
        type = json.optInt("type", 1);
        title = json.optString("title");
        image = json.optString("image");
        video = json.optString("video");
        audio = json.optString("audio");
        description = json.optString("description");
        descriptionHtml = json.optString("description_html");
        footer = json.optString("footer");
        url = json.optString("url");
        id = json.optString("id");
        availableToSell = json.optString("available_to_sell");
        int ly = json.optInt("layout");
        // Any layout outside 0..6 is treated as 0.
        if (ly < 0 || ly >= 7) {
            ly = 0;
        }
        // hasThumb is asked before the change from layout 1 to 3 below, so the thumb choice
        // follows the layout as sent.
        thumb = (UCell.hasThumb(ly)) ? json.optString("thumb") : "";
        // Layout 1 without a description becomes layout 3; an entry with layout 1 keeps a
        // description.
        if (ly == 1 && description.length() < 1) {
            ly = 3;
        }
        layout = ly;
    }

    // copy and new position and group offset
    private ListItem(int thePosition, int theGroupOffset, ListItem other) {
        position = thePosition;
        groupOffset = theGroupOffset;
        type = other.type;
        layout = other.layout;
        title = other.title;
        thumb = other.thumb;
        image = other.image;
        video = other.video;
        audio = other.audio;
        description = other.description;
        descriptionHtml = other.descriptionHtml;
        footer = other.footer;
        url = other.url;
        id = other.id;
        availableToSell = other.availableToSell;
    }    
    
    public static void appendCells(final ArrayList items, final ArrayList cells, final ListItem offset) {
        // Insert offset item 
        items.add(0, offset);
        if (cells != null) {
            cells.clear();
            cells.add(offset);
        }
        // For [offset, A, H(layout 6), B], A gets position 1 and offset 0, H gets position 2 and
        // offset 0, and B gets position 3 and offset 1, so its relative position is 2. Cells
        // become [offset, A, B].
        int curGroupOffset = 0;
        for (int i = 1; i < items.size(); ++i) {
            final ListItem it = new ListItem(i, curGroupOffset, (ListItem)items.get(i));
            items.set(i, it);
            if (it.getLayout() == 6) {
                ++curGroupOffset;
                continue;
            }
            if (cells != null) {
                cells.add(it);
            }
        }
    }

    public static void appendJsonCells(final ArrayList items, final ArrayList cells, final JSONObject json) {
        // Append new item 
        final JSONArray arr = json.optJSONArray("items");
        if (arr != null) {
            int groupOffset = 0;
            // An empty list starts at offset 0.
            if (!items.isEmpty()) {
                final ListItem last = (ListItem)items.get(items.size()-1);
                // A section header that ends the loaded items counts for the items after it
                groupOffset = last.groupOffset + (last.getLayout() == 6 ? 1 : 0);
            }
            for (int i = 0, max = arr.length(); i < max; ++i) {
                final JSONObject c = arr.optJSONObject(i);
                if (c != null) {
                    final JSONObject it = c.optJSONObject("item");
                    if (it != null) {
                        // Position is the list size before adding, so positions keep counting
                        // across pages.
                        final int position = items.size();
                        final ListItem li = new ListItem(position, groupOffset, it);
                        items.add(li);
    
                        // Layout 6 entries stay in items so positions count them, but they are
                        // kept out of cells.
                        if (li.getLayout() == 6) {
                            ++groupOffset;
                            continue;
                        }
                        if (cells != null) {
                            cells.add(li);
                        }
                    }
                }
            }
        }
    }

    public static boolean isLastPage(final JSONObject json) {
        return json.optBoolean("isLastPage", false);
    }

    public static boolean isRefreshable(final JSONObject json) {
        return json.optBoolean("isRefreshable", false);
    }

    public static boolean isPostable(final JSONObject json) {
        return json.optBoolean("postable", false);
    }

    public int getPosition() {
        return position;
    }

    public void open(UMainActivity ac) {
        // Shares the URL when there is one, otherwise the description.
        ac.shareText(title, (url.length() > 0)? url: description);
    }

    public int getRelativePosition() {
        return position - groupOffset;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Falls back from title to description to "-", so the result is never empty.
     */
    public String getDisplayTitle() {
        final String title = getTitle();
        if (title.length() > 0) {
            return title;
        }
        final String desc = getDescription();
        if (desc.length() > 0) {
            return desc;
        }
        return "-";
    }

    public String getThumb() {
        return thumb;
    }

    public String getImage() {
        return image;
    }

    public String getVideo() {
        return video;
    }

    public String getAudio() {
        return audio;
    }

    public String getDescription() {
        return description;
    }

    public String getDescriptionHtml() {
        return descriptionHtml;
    }

    public String getFooter() {
        return footer;
    }

    public int getLayout() {
        return layout;
    }

    public int getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getAvailableToSell() {
        return availableToSell;
    }
}
