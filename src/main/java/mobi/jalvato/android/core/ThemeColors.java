/*
 * Stores seven color palettes of six ints each in one flat array, read by palette index. With no
 * theme JSON, every palette gets fixed defaults. Otherwise each of seven named arrays fills one
 * palette from positions 0, 1, 2, 3, 7 and 8. getColorAt ORs slot r with slot r+2 shifted into the
 * top byte, so slots 2 and 3 act as alpha for slots 0 and 1.
 */
package mobi.jalvato.android.core;

import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThemeColors {
    
    private final int colors[] = new int[7*6];
    
    ThemeColors(JSONObject themeObj) {
        if (themeObj == null) {
            int ti = 0;
            for (int i = 0; i< 7; ++i, ti += 6) {
                // Slots 4 and 5 are left at 0 in the defaults; getHeaderColor here gives
                // 0x00FFFFFF | (0xFF << 24) = 0xFFFFFFFF.
                colors[ti    ] = 0x00FFFFFF;
                colors[ti + 1] = 0x00E0E0E0;
                colors[ti + 2] = 0xFF;
                colors[ti + 3] = 0xFF;
            }
        } else {
            // Entry i gives the theme array position copied into slot i, so position 7 lands in
            // slot 4.
            int colorToRgb[] = new int[] {
                0,
                1,
                2,
                3, 
                7,
                8
            };
            // The token order fixes the palette index, from "app" as 0 to "button" as 6.
            String text = "app default header listHeader listEven listOdd button";
            StringTokenizer st = new StringTokenizer(text);
            int i = 0;
            int ti = 0;
            while (st.hasMoreTokens()) {
                JSONArray arr = themeObj.optJSONArray(st.nextToken());
                // Arrays shorter than 9 are skipped, leaving that palette all 0 as the array was
                // created.
                if (arr != null && arr.length() >= 9) {
                    for (i = 0; i < colorToRgb.length; ++i) {
                        String color = arr.optString(colorToRgb[i]);
                        // Empty strings leave the slot unchanged; 0 is passed as the default for
                        // the parse.
                        if (color.length() > 0) {
                            colors[ti + i] = AppCore.parseIntOrDefault(color, true, 0);
                        }
                    }
                }
                ti += 6;
            }
        }
    }

    private int getColorAt(final int paletteIndex, final int rIndex) {
        // Palette 2 with rIndex 0 combines colors[12] with colors[14] << 24.
        final int di = paletteIndex * 6;
        return colors[di + rIndex] | (colors[di + rIndex + 2] << 24);
    }

    public int getBackgroundColor(int paletteIndex) {
        // Slot 0 is returned raw, without the alpha from slot 2.
        return colors[paletteIndex * 6 + 0];
    }

    public int getHeaderColor(int paletteIndex) {
        return getColorAt(paletteIndex, 0);
    }

    public int getHighlightColor(int paletteIndex) {
        // Slot 4 comes from array position 7 and is returned raw.
        return colors[paletteIndex * 6 + 4];
    }
}
