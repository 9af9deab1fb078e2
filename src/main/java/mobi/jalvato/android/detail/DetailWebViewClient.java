/*
 * Routes link taps inside the detail WebView pages: the fixed marker URL starts playback of the
 * current item, and any other URL is opened by the main activity instead of in the WebView.
 */
package mobi.jalvato.android.detail;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Extends {@link WebViewClient} to provide the web view with custom button calls
 */
class DetailWebViewClient extends WebViewClient {

    final DetailPagerAdapter adapter;

    DetailWebViewClient(DetailPagerAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean done;
        if ("http://app.vc/%7C".equals(url)) {
            done = adapter.fragment.playCurrentItem();
        } else {
            done = adapter.fragment.getMainActivity().openLink(url,
                url.matches("^http.*(mercadolivre|catalog/product/view/id).*")? "shop" : null);
        }
        return done;
    }

}
