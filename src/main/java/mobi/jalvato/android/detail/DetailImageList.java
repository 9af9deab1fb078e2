/*
 * Feed controller for a page whose items are shown as images, opening either the cell list or the
 * detail pager for them. collectKeys gathers the image URLs to fetch: the base sizes through
 * addUrls, then every img source found in item HTML descriptions, captured by acting as the
 * Html.ImageGetter while imageUrls points at the key set. appendParams asks the server for HTML
 * and an image width fitted to the screen.
 */
package mobi.jalvato.android.detail;

import android.graphics.drawable.Drawable;
import android.text.Html;

import java.util.ArrayList;
import java.util.HashSet;

import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.core.AppCore;
import mobi.jalvato.android.core.ListItem;
import mobi.jalvato.android.core.Page;
import mobi.jalvato.android.core.UCell;
import mobi.jalvato.android.sections.common.FeedController;
import mobi.jalvato.android.sections.common.PagedFeedController;

/**
 * List of items to display as images
 */
@SuppressWarnings("unchecked")
public class DetailImageList extends PagedFeedController implements Html.ImageGetter {

    private HashSet imageUrls = null;

    /**
     * Finds the instance registered for the given page
     */
    public static DetailImageList find(int page) {
        return (DetailImageList) FeedController.forPage(page);
    }

    /**
     * Constructs a new empty list for the given page
     */
    public DetailImageList(Page source) {
        super(source, new ArrayList());
    }

    @Override
    public void openFirstPage(UMainActivity activity) {
        CellListFragment fragment = new CellListFragment().attachList(this);
        showFragment(activity, fragment, pageSource.getStatus());
    }

    @Override
    public boolean isCloseAllowed(UMainActivity activity) {
        // Closing is answered by opening a fresh list for the same page source, and is always
        // allowed.
        DetailImageList images = new DetailImageList(pageSource);
        images.openFirstPage(activity);
        return true;
    }

    @Override
    protected void collectKeys(HashSet keys) {
        int imageWidth = UCell.getScreenWidth();
        addUrls(keys, UCell.getScreenWidth(), UCell.getCellHeight(), 2, imageWidth, imageWidth, 1);
        // Collect additional URLs from the text in HTML cell descriptions
        imageUrls = keys;
        for (ListItem item : (ArrayList<ListItem>) items) {
            if (item.getDescriptionHtml().length() > 0) {
                Html.fromHtml(item.getDescriptionHtml(), this, null);
            }
        }
        imageUrls = null;
    }

    @Override
    public Drawable getDrawable(String url) {
        imageUrls.add(url);
        // Returning null renders no image; only the URL is wanted.
        return null;
    }

    void openItem(UMainActivity activity, int position, int status) {
        // The pager is positioned by the item's relative position, not by its index in items.
        DetailPagerFragment fragment = new DetailPagerFragment().
                attachList(this, ((ListItem) items.get(position)).getRelativePosition());
        showFragment(activity, fragment, status);
    }

    void openFirst(UMainActivity activity) {
        openItem(activity, 0, pageSource.getStatus() | 4);
    }

    @Override
    public void appendParams(StringBuilder url) {
        url.append("&html=true");
        // With caching on, images are requested at full screen width; otherwise at content width.
        int imageWidth = AppCore.peekInstance().isCacheEnabled()? UCell.getScreenWidth() : UCell.getContentWidth();
        url.append("&img_width=").append(imageWidth);
    }
}
