/*
 * The list cell view and the shared view helpers. A cell is inflated from one layout per ListItem
 * layout number (0-6) and is coloured once, in create(), from the palette of its row parity
 * (listEven/listOdd, or listHeader for the group header 6); bind() only fills in the content, since
 * adapters recycle a cell only for the same layout and parity. The static part records the screen
 * metrics every image request is sized from, and styles views with the theme palettes: the fill
 * is the palette colour with its alpha, the text the highlight colour made opaque, and the pressed
 * colour the highlight at 25 % alpha.
 */
package mobi.jalvato.android.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerTitleStrip;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

import mobi.jalvato.android.cache.HttpBitmapUtils;
import mobi.jalvato.android.gpu1366925.R;

public class UCell extends RelativeLayout {

    private static final int[] LAYOUTS = {
        R.layout.ucell_cell0, R.layout.ucell_cell1, R.layout.ucell_cell2, R.layout.ucell_cell3,
        R.layout.ucell_cell4, R.layout.ucell_cell5, R.layout.ucell_cell6
    };

    private static int screenWidth = 0;
    private static int screenHeight = 0;
    private static float density = 1f;
    private static int contentWidth = 0;
    private static int cellHeight = 0;

    private int position = -1;
    private int layout = 0;
    private TextView title;
    private TextView description;
    private TextView footer;
    private ImageView image;

    public UCell(Context context) {
        super(context);
    }

    public UCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        title = (TextView) findViewById(R.id.ucell_title);
        description = (TextView) findViewById(R.id.ucell_description);
        footer = (TextView) findViewById(R.id.ucell_footer);
        image = (ImageView) findViewById(R.id.ucell_image);
    }

    // === Cells ===

    public static UCell create(Context ctx, ViewGroup parent, int layout, int parity) {
        if (layout < 0 || layout >= LAYOUTS.length) {
            layout = 0;
        }
        final UCell cell = (UCell) LayoutInflater.from(ctx).inflate(LAYOUTS[layout], parent, false);
        cell.layout = layout;
        final ThemeColors colors = AppCore.peekInstance().getThemeColors();
        final int palette = (layout == 6) ? 3 : 4 + parity;
        applyBackground(cell, colors, palette, 0);
        for (TextView v : new TextView[] {cell.title, cell.description, cell.footer}) {
            if (v != null) {
                applyTextStyle(v, colors, palette);
            }
        }
        return cell;
    }

    public void bind(ListItem item, int position, Bitmap image, int height) {
        bind(item, position, image, height, 7);
        if (this.image == null && layout != 6) {
            setMinimumHeight(height);
        }
    }

    /**
     * @param flags the parts shown: 1 title, 2 description, 4 footer
     */
    public void bind(ListItem item, int position, Bitmap image, int height, int flags) {
        this.position = position;
        showText(title, item.getTitle(), (flags & 1) != 0);
        showText(description, item.getDescription(), (flags & 2) != 0);
        showText(footer, item.getFooter(), (flags & 4) != 0);
        if (this.image != null) {
            final ViewGroup.LayoutParams lp = this.image.getLayoutParams();
            if (lp.height != height) {
                lp.height = height;
                this.image.setLayoutParams(lp);
            }
            this.image.setImageBitmap(image);
        }
    }

    private static void showText(TextView v, String text, boolean shown) {
        if (v != null) {
            v.setText(text);
            v.setVisibility((shown && text.length() > 0) ? View.VISIBLE : View.GONE);
        }
    }

    public void setImage(Bitmap b) {
        if (image != null) {
            image.setImageBitmap(b);
        }
    }

    public int getPosition() {
        return position;
    }

    public static boolean hasThumb(int layout) {
        return layout == 0 || layout == 2 || layout == 4 || layout == 5;
    }

    public static boolean isEnabledLayout(int layout) {
        return layout != 6;
    }

    // === Screen metrics ===

    public static void init(Resources res) {
        final DisplayMetrics dm = res.getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        density = dm.density;
        contentWidth = screenWidth - 2 * res.getDimensionPixelSize(R.dimen.cell_padding);
        cellHeight = Math.round(80 * density) & ~1;
    }

    /** Screen width in pixels, also the width every list thumbnail and page image is asked at. */
    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    public static float getDensity() {
        return density;
    }

    /** Width of the text in the detail pages, and of the images inlined in it. */
    public static int getContentWidth() {
        return contentWidth;
    }

    /** Height of a list cell, and of the thumbnails asked for it. */
    public static int getCellHeight() {
        return cellHeight;
    }

    // === Styling ===

    private static int textColor(ThemeColors c, int palette) {
        return c.getHighlightColor(palette) | 0xFF000000;
    }

    private static int pressedColor(ThemeColors c, int palette) {
        return (c.getHighlightColor(palette) & 0x00FFFFFF) | 0x40000000;
    }

    public static void setBackground(View v, Drawable d) {
        v.setBackground(d);
    }

    public static void applyBackground(View v, ThemeColors c, int palette, int edgeInset) {
        setBackground(v, new CellBackgroundDrawable(c.getHeaderColor(palette), pressedColor(c, palette), edgeInset));
        if (v instanceof TextView) {
            ((TextView) v).setTextColor(textColor(c, palette));
        }
    }

    public static void applyTextStyle(TextView v, ThemeColors c, int palette) {
        final int color = textColor(c, palette);
        v.setTextColor(color);
        v.setLinkTextColor(color);
        if (v instanceof EditText) {
            v.setHintTextColor((color & 0x00FFFFFF) | 0x80000000);
        }
    }

    /**
     * Styles the view and, unless text is null, sets it and hides the view when it is empty.
     * Buttons also get a background from the palette.
     */
    public static void setStyledText(TextView v, ThemeColors c, int palette, CharSequence text) {
        applyTextStyle(v, c, palette);
        if (v instanceof Button) {
            applyBackground(v, c, palette, 0);
        }
        if (text != null) {
            v.setText(text);
            v.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    public static void styleTitleStrip(PagerTitleStrip s) {
        final ThemeColors c = AppCore.peekInstance().getThemeColors();
        s.setBackgroundColor(c.getHeaderColor(2));
        s.setTextColor(textColor(c, 2));
    }

    public static void attachList(AbsListView list, ListAdapter adapter, AdapterView.OnItemClickListener listener) {
        list.setAdapter(adapter);
        list.setOnItemClickListener(listener);
    }

    /**
     * Returns a copy of the text, spans kept, without the blank lines Html.fromHtml leaves around
     * block elements.
     */
    public static CharSequence formatSpanned(Spanned s) {
        int start = 0;
        int end = s.length();
        while (start < end && Character.isWhitespace(s.charAt(start))) {
            ++start;
        }
        while (end > start && Character.isWhitespace(s.charAt(end - 1))) {
            --end;
        }
        return new SpannableStringBuilder(s, start, end);
    }

    // === Web views ===

    public static void prepareWebView(WebView w) {
        w.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        w.setFocusable(true);
        w.setFocusableInTouchMode(true);
    }

    /** HTML detail body; its image links to http://app.vc/%7C, which DetailWebViewClient plays. */
    public static void loadDescription(WebView w, ThemeColors c, int palette, ListItem item) {
        loadBody(w, c, palette, item, "http://app.vc/");
    }

    /** HTML shop body; its image links to http://app.example/%7C, which DescriptionWebClient plays. */
    public static void loadHtml(WebView w, ThemeColors c, int palette, ListItem item) {
        loadBody(w, c, palette, item, "http://app.example/");
    }

    private static String cssColor(int color) {
        return String.format(Locale.US, "rgba(%d,%d,%d,%.3f)", Color.red(color), Color.green(color),
                Color.blue(color), Color.alpha(color) / 255f);
    }

    private static void loadBody(WebView w, ThemeColors c, int palette, ListItem item, String base) {
        prepareWebView(w);
        w.setBackgroundColor(0);
        final String text = cssColor(textColor(c, palette));
        final StringBuilder html = new StringBuilder(1024)
                .append("<html><head><meta name=\"viewport\" content=\"width=device-width\"><style>body{background:")
                .append(cssColor(c.getHeaderColor(palette))).append(";color:").append(text)
                .append("}a{color:").append(text).append("}img{max-width:100%;height:auto}</style></head><body>");
        if (item.getTitle().length() > 0) {
            html.append("<h3>").append(TextUtils.htmlEncode(item.getTitle())).append("</h3>");
        }
        if (item.getImage().length() > 0) {
            final String src = HttpBitmapUtils.buildImageUrl(item.getImage(), screenWidth, screenWidth, 1);
            html.append("<p><a href=\"").append(base).append("%7C\"><img src=\"")
                    .append(TextUtils.htmlEncode(src)).append("\"></a></p>");
        }
        html.append(item.getDescriptionHtml());
        if (item.getFooter().length() > 0) {
            html.append("<p>").append(TextUtils.htmlEncode(item.getFooter())).append("</p>");
        }
        html.append("</body></html>");
        w.loadDataWithBaseURL(base, html.toString(), "text/html", "utf-8", null);
    }
}
