/*
 * Holds a list's display options from JSON; with no JSON the field defaults stay.
 */
package mobi.jalvato.android.core;

import org.json.JSONObject;

public class ListStyle {

    private String type = "list";
    private int gridColumns = -1;
    private int background = 0;
    private String textColor = "#FFFFFF";
    private boolean showText = true;

    public ListStyle(JSONObject json) {
        if (json != null) {
            // optString with no default gives "" for a missing key, so "list" is kept only when
            // json is null, and isGrid is then false.
            type = json.optString("type");
            // -1 means no column count was given.
            gridColumns = json.optInt("grid_columns", -1);
            background = json.optInt("background", 0);
            textColor = json.optString("text_color", textColor);
            // Only the value 1 turns text on, so a JSON without "show_text" hides text, though a
            // null JSON keeps it shown.
            showText = (json.optInt("show_text") == 1);
        }
    }

    public Integer getGridColumns() {
        return this.gridColumns;
    }

    public boolean isGrid() {
        return this.type.equals("grid");
    }

    public boolean hasBackground() {
        return this.background == 1;
    }

    public String getTextColor() {
        return this.textColor;
    }

    public boolean isShowText() {
        return showText;
    }
}
