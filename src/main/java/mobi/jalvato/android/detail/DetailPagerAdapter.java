/*
 * Builds the pages of the detail pager: one page per item in the fragment's cells, followed by
 * morePageCount extra pages from createMoreView. An item page uses a WebView layout when the
 * fragment's isCellDone says so, otherwise a TextView layout with title, description, footer and
 * an image whose click starts playback of the current item. It also serves as the Html.ImageGetter
 * for TextView descriptions and hands one shared DetailWebViewClient to each WebView.
 */
package mobi.jalvato.android.detail;

import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import mobi.jalvato.android.core.AppCore;
import mobi.jalvato.android.core.ImageTextDrawable;
import mobi.jalvato.android.core.ListItem;
import mobi.jalvato.android.core.ThemeColors;
import mobi.jalvato.android.core.UCell;
import mobi.jalvato.android.gpu1366925.R;

/**
 * Fills the pager with different views depending on the content of the article
 */
class DetailPagerAdapter extends PagerAdapter implements Html.ImageGetter, View.OnClickListener {

    final DetailPagerFragment fragment;
    private TextView activeText = null;
    private WebViewClient webClient = null;

    DetailPagerAdapter(DetailPagerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions past the items are the extra pages and take the "more" label.
        return position < fragment.cells.size() ?
                ((ListItem)fragment.cells.get(position)).getDisplayTitle() :
                fragment.getString(R.string.lbl_more);
    }

    @Override
    @SuppressWarnings("deprecation")
    public Object instantiateItem(ViewGroup pager, int position) {
        View view;
        if (position >= fragment.cells.size()) {
            view = fragment.createMoreView();
        } else {
            ListItem item = (ListItem) fragment.cells.get(position);
            ThemeColors colors = AppCore.peekInstance().getThemeColors();

            boolean isHtml = fragment.isCellDone(item);
            int layout = isHtml ? R.layout.udetail_body_html : R.layout.udetail_body_text;
            // Inflated with no parent; the view is attached later by addView on the pager.
            view = fragment.getActivity().getLayoutInflater().inflate(layout, null);
            UCell.applyBackground(((ViewGroup) view).getChildAt(0), colors, 1, 1);

            if (isHtml) {
                WebView web = (WebView) view.findViewById(R.id.ucell_description);
                UCell.loadDescription(web, colors, 1, item);
                // One client is created lazily and reused by every WebView page.
                if (webClient == null) {
                    webClient = new DetailWebViewClient(this);
                }
                web.setWebViewClient(webClient);
            } else {
                TextView text = (TextView) view.findViewById(R.id.ucell_description);
                UCell.setStyledText((TextView) view.findViewById(R.id.ucell_title), colors, 1, item.getTitle());

                if (item.getDescriptionHtml().length() > 0) {
                    UCell.applyTextStyle(text, colors, 1);
                    // activeText is set only while Html.fromHtml runs, so getDrawable can bind
                    // each ImageTextDrawable to the TextView being filled; it is cleared straight
                    // after.
                    activeText = text;
                    text.setText(UCell.formatSpanned(Html.fromHtml(item.getDescriptionHtml(), this, null)), TextView.BufferType.SPANNABLE);
                    activeText = null;
                    // LinkMovementMethod makes the links in the spanned HTML clickable.
                    text.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    // Plain descriptions get their web addresses turned into links automatically
                    // instead.
                    text.setAutoLinkMask(Linkify.WEB_URLS);
                    UCell.setStyledText(text, colors, 1, item.getDescription());
                }

                UCell.setStyledText((TextView) view.findViewById(R.id.ucell_footer), colors, 1, item.getFooter());
                view.findViewById(R.id.ucell_image).setOnClickListener(this);

                view.setTag(item);
            }
        }

        // Index 0 puts the page first among the pager's children; the same view is returned as the
        // page key, which isViewFromObject compares by identity.
        fragment.pager.addView(view, 0);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup pager, int index, Object instance) {
        fragment.pager.removeView((View) instance);
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is recreated when the data changes
        return POSITION_NONE;
    }

    @Override
    @SuppressWarnings("EqualsBetweenInconvertibleTypes")
    public boolean isViewFromObject(View view, Object instance) {
        return view == instance;
    }

    @Override
    public int getCount() {
        // For example 10 items and 1 extra page give 11 pages.
        return fragment.cells.size() + fragment.morePageCount;
    }

    @Override
    public Drawable getDrawable(String source) {
        return new ImageTextDrawable(activeText, source);
    }

    @Override
    public void onClick(View view) {
        // The clicked view is ignored; playback always targets the pager's current page.
        fragment.playCurrentItem();
    }

}
