/*
 * Feed controller for a paged product list whose items carry HTML descriptions, and the navigator
 * between its screens: the product list, a product detail view and checkout steps. collectKeys
 * gathers image keys for caching, including images inside each description, by parsing the HTML
 * with this object as the ImageGetter. Each checkout step gets a new CheckoutFragment with the
 * item, its index, the shared customer and a step number.
 */
package mobi.jalvato.android.checkout;

import android.graphics.drawable.Drawable;
import android.text.Html;

import java.util.ArrayList;
import java.util.HashSet;

import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.sections.common.FeedController;
import mobi.jalvato.android.sections.common.PagedFeedController;
import mobi.jalvato.android.core.AppCore;
import mobi.jalvato.android.core.ListItem;
import mobi.jalvato.android.core.Page;
import mobi.jalvato.android.core.UCell;

public class ProductDescriptionList
        extends PagedFeedController
        implements Html.ImageGetter {

    public final String baseUrl;
    private HashSet imageUrls = null;
    private CheckoutFragment checkout;

    public ProductDescriptionList(Page page) {
        super(page, new ArrayList());
        // Drops the moblets/ segment from the page key, so moblets/42 gives 42.
        this.baseUrl = page.getPageKey().replace("moblets/", "");
    }

    public static ProductDescriptionList findById(int pageId) {
        return (ProductDescriptionList) FeedController.forPage(pageId);
    }

    @Override
    public void appendParams(StringBuilder buffer) {
        buffer.append("&html=true");

        // With caching on, images are requested at full screen width; otherwise at content width.
        int w = AppCore.peekInstance().isCacheEnabled() ? UCell.getScreenWidth() : UCell.getContentWidth();
        buffer.append("&img_width=").append(w);
    }

    @Override
    protected void collectKeys(HashSet keys) {
        int w = UCell.getScreenWidth();
        int h = UCell.getCellHeight();
        addUrls(keys, UCell.getScreenWidth(), h, 2, w, w, 1);

        // getDrawable collects the image urls of each description
        imageUrls = keys;
        for (int i = 0; i < items.size(); ++i) {
            ListItem item = (ListItem) items.get(i);
            if (item.getDescriptionHtml().length() > 0) {
                // The parsed text is discarded; the call runs only for its getDrawable callbacks.
                Html.fromHtml(item.getDescriptionHtml(), this, null);
            }
        }
        // Reset so getDrawable has a key set only while collectKeys runs.
        imageUrls = null;
    }

    @Override
    public void openFirstPage(UMainActivity host) {
        showFragment(host, new ProductList().bindList(this), pageSource.getStatus());
    }

    void openProduct(UMainActivity host, int index, int statusFlags) {
        showFragment(host, new VideoDetailActivity().attachSource(this,
			((ListItem) items.get(index)).getRelativePosition()), statusFlags);
    }

    void openCheckout(UMainActivity host, int index, int statusFlags, ContentItem customer, int step) {
        this.checkout = new CheckoutFragment(this, (ListItem) items.get(index), index, customer,
                step);
        showFragment(host, checkout, statusFlags);
    }

    void closeCheckout(UMainActivity host) {
        checkout = null;
        openFirstPage(host);
    }

    @Override
    public boolean isCloseAllowed(UMainActivity host) {
        // Closing reopens the product list on a new controller for the same page and always allows
        // the close.
        new ProductDescriptionList(this.pageSource).openFirstPage(host);
        return true;
    }

    void openAll(UMainActivity host) {
        // Opens the first item's detail view, adding flag 4 to the page status.
        openProduct(host, 0, this.pageSource.getStatus() | 4);
    }

    @Override
    public Drawable getDrawable(String source) {
        imageUrls.add(source);
        // Returning null leaves the image out of the parsed text; only its URL is wanted.
        return null;
    }
}
