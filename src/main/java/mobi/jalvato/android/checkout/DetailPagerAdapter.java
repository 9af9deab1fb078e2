/*
 * Builds one page per detail cell, followed by morePageCount extra "more" pages, all inside the
 * owner's pager. A cell is shown either in a WebView, when the owner's isCellDone holds, or as
 * styled text whose inline images come from getDrawable. Image taps, web links and buy buttons
 * route back to the owner's playCurrentItem or to the checkout. Pages are added to and removed
 * from owner.pager directly.
 */
package mobi.jalvato.android.checkout;

import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import mobi.jalvato.android.core.AppCore;
import mobi.jalvato.android.core.ImageTextDrawable;
import mobi.jalvato.android.core.ListItem;
import mobi.jalvato.android.core.ThemeColors;
import mobi.jalvato.android.core.UCell;
import mobi.jalvato.android.gpu1366925.R;

/**
 * HTML cell wrapper for `ViewPager`.
 */
class DetailPagerAdapter extends PagerAdapter implements Html.ImageGetter, OnClickListener {

	final VideoDetailActivity owner;

	private TextView            _description = null;
	private WebViewClient       _client      = null;

	DetailPagerAdapter(VideoDetailActivity parent) {
		super();
		owner = parent;
	}

	@Override
	public int getCount() {
		// Example: 4 cells and 1 more page give 5 pages; positions 0 to 3 are cells and position 4
		// is the more page.
		return owner.cells.size() + owner.morePageCount;
	}

	@Override
	public int getItemPosition(Object item) {
		// Reports every page as changed, so a data-set change rebuilds all pages rather than
		// keeping stale views.
		return POSITION_NONE;
	}

	/**
	 * Pager strip title injector.
	 */
	@Override
	public CharSequence getPageTitle(int position) {
		// Positions past the cells use the localized "more" label.
		return position < owner.cells.size() ? ((ListItem) owner.cells.get(position)).getTitle() : owner.getString(R.string.lbl_more);
	};

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view;
		if (position >= owner.cells.size()) {
			view = owner.createMoreView();
		} else {
			ListItem item = (ListItem) owner.cells.get(position);
			ThemeColors colors = AppCore.peekInstance().getThemeColors();
			// True only when the cell has HTML and caching is off; otherwise the text layout is
			// used, even if HTML exists.
			boolean isHtml = owner.isCellDone(item);
			view = owner.getActivity().getLayoutInflater().inflate(isHtml ? R.layout.upurchase_detail_body_html : R.layout.upurchase_detail_body_text, null);
			UCell.applyBackground(((ViewGroup)view).getChildAt(0), colors, 1, 1);
			View body  = view.findViewById(R.id.ucell_description);
			if (isHtml) {
				WebView browser = (WebView)body;
				UCell.loadHtml(browser, colors, 1, item);
				// One client is created lazily and shared by every WebView page.
				if (_client == null) {
					_client = new DescriptionWebClient(this);
				}
				browser.setWebViewClient(_client);
			} else {
				TextView text = (TextView)body;
				UCell.setStyledText((TextView)view.findViewById(R.id.ucell_title), colors, 1, item.getTitle());
				String html = item.getDescriptionHtml();
				if (html.length() > 0) {
					UCell.applyTextStyle(text, colors, 1);
					// Image getter binds drawables to this view while parsing
					_description = text;
					text.setText(UCell.formatSpanned(Html.fromHtml(html, this, null)), BufferType.SPANNABLE);
					_description = null;
					text.setMovementMethod(LinkMovementMethod.getInstance());
				} else {
					// Plain descriptions get automatic web links instead of parsed HTML anchors.
					text.setAutoLinkMask(Linkify.WEB_URLS);
					UCell.setStyledText(text, colors, 1, item.getDescription());
				}
				UCell.setStyledText((TextView)view.findViewById(R.id.ucell_footer), colors, 1, item.getFooter());
				// The click plays the pager's current item, not necessarily the page this image
				// belongs to.
				view.findViewById(R.id.ucell_image).setOnClickListener(this);
				// Only text pages are tagged with their item; WebView pages carry no tag.
				view.setTag(item);
			}
			UCell.applyBackground(view, colors, 1, 1);
			// Breakout immediate buy button
			if (item.getAvailableToSell().equals("true")) {
				Button button = (Button)view.findViewById(R.id.ucell_action_button);
				UCell.setStyledText(button, colors, 6, owner.getActivity().getString(R.string.button_buy));
				button.setOnClickListener(new BuyClickListener(this, position));
			}
		}
		// The view goes into the owner's pager at index 0, and the container argument is not used.
		owner.pager.addView(view, 0);
		return view;
	};

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		owner.pager.removeView((View)object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * Needed only for text view.
	 * 
	 * @param source URL or internal identifier.
	 * @return Application drawable.
	 */
	@Override
	public Drawable getDrawable(String source) {
		// Outside the parse in instantiateItem, _description is null, so the drawable gets no
		// view.
		return new ImageTextDrawable(_description, source);
	}

	@Override
	public void onClick(View sender) {
		owner.playCurrentItem();
	}
}
