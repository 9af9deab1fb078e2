/*
 * Intercepts link taps in the HTML description. One fixed address plays the current item, and any
 * other address goes to the main activity's openLink, tagged "shop" when it matches the store
 * pattern.
 */
package mobi.jalvato.android.checkout;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * HTML content interceptor.
 */
class DescriptionWebClient extends WebViewClient {

	final DetailPagerAdapter owner;

	DescriptionWebClient(DetailPagerAdapter parent) {
		super();
		owner = parent;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// The result tells the WebView whether to skip loading the URL itself; playCurrentItem
		// always returns true.
		return "http://app.example/%7C".equals(url) ? owner.owner.playCurrentItem()
			: owner.owner.getMainActivity().openLink(url, url.matches("^http.*(mercadolivre|catalog/product/view/id).*") ? "shop" : null);
	}
}
