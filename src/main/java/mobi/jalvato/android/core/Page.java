/*
 * Describes one app section and serves as the factory for its controller. It keeps the section's
 * identity: index, pageId, mobletCode, type and optional subpages. It builds request URLs with
 * page parameters added. Icon drawable and controller are cached through weak references and
 * rebuilt once collected. createController picks the FeedController subclass from the special
 * flag, the subpages and the type. A pageId of -1 marks the home page, whose title comes from the
 * credentials.
 */
package mobi.jalvato.android.core;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import java.lang.ref.WeakReference;

import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.cache.HttpBitmapUtils;
import mobi.jalvato.android.gpu1366925.R;
import mobi.jalvato.android.checkout.ProductDescriptionList;
import mobi.jalvato.android.detail.DetailImageList;
import mobi.jalvato.android.sections.common.FeedController;
import mobi.jalvato.android.sections.gallery.GallerySection;
import mobi.jalvato.android.sections.list.ListSection;
import mobi.jalvato.android.map.MapItem;
import mobi.jalvato.android.sections.web.WebSection;

public class Page  {
    
    private final int index;
    private final int pageId;
    private final boolean special;
    private final String title;
    private final String iconUrl;
    private final String type;
    private final String pageKey;
    private final int mobletCode;
    private final Page[] subpages;
    /**
     * Both caches are weak, so icon and controller may be rebuilt whenever memory is reclaimed.
     */
    private WeakReference drawableRef = null;
    private WeakReference controllerRef = null;
    /**
     * Starts at Integer.MAX_VALUE, so a page has no practical limit until setMaxLimit is called.
     */
    private int maxLimit = 0x7FFFFFFF;

    Page(int theIndex, int thePageId, boolean theSpecial, String theTitle, String theIconUrl, String theType, String thePageKey, int theMobletCode, Page[] theSubpages) {
        index = theIndex;
        pageId = thePageId;
        special = theSpecial;
        title = theTitle;
        iconUrl = theIconUrl;
        type = theType;
        pageKey = thePageKey;
        mobletCode = theMobletCode;
        subpages = theSubpages;
    }

    /**
     * Moblet code 12 and index 3 give "12_3".
     */
    public static String makePageKey(final int theMobletCode, final int theIndex) {
        return theMobletCode + "_" + theIndex;
    }

    /**
     * Returns the cached drawable if still alive. Otherwise it loads the icon bitmap, with an
     * empty URL skipping the load, or uses the launcher icon. The result is sized to a size×size
     * square and kept weakly.
     */
    public Drawable getIcon(Resources r, int size) {
        Drawable d = null;
        if (drawableRef != null) {
            d = (Drawable)drawableRef.get();
            if (d != null) 
                return d;
        }
        Bitmap b = (iconUrl.length()>0)?HttpBitmapUtils.loadBitmap(iconUrl):null;
        if (b == null) {
            d = r.getDrawable(R.drawable.ic_launcher);
        } else {
            // Marking the bitmap as high density makes BitmapDrawable scale it as an hdpi image.
            b.setDensity(DisplayMetrics.DENSITY_HIGH);
            d = new BitmapDrawable(r, b);
            d.setFilterBitmap(true);
        }
        d.setBounds(0, 0, size, size);
        drawableRef = new WeakReference(d);
        return d;
    }

    public String getPageKey() {
        return pageKey;
    }

    public StringBuilder buildUrl(final String s) {
        // Passes false, so moblet_code is not appended again after buildRequestUrl has been given
        // mobletCode.
        return appendParams(AppCore.peekInstance().buildRequestUrl(pageKey, mobletCode, s), false);
    }

    public StringBuilder appendParams(final StringBuilder sb, boolean appendMobletCode) {
        final AppCore core = AppCore.peekInstance();
        sb.append("&page_id=").append(pageId);
        sb.append("&page_index=").append(index);
        if (appendMobletCode) {
            sb.append("&moblet_code=").append(mobletCode);
        }
        // limited sessions also send the subscription date
        if (index > 0 && core.isLimited()) {
            final String subscriptionDate = core.getCredentials().getSubscriptionDate();
            if (subscriptionDate.length() > 0) {
                sb.append("&subscription_date=").append(subscriptionDate);
            }
        }
        return sb;
    }

    public void setMaxLimit(int theMaxLimit) {
        maxLimit = theMaxLimit;
    }

    public void open(UMainActivity ac) {
        // getController may build a fresh controller if the cached one was collected.
        getController().openFirstPage(ac);
    }

    public void setController(FeedController controller) {
        controllerRef = new WeakReference(controller);
    }

    public int getIndex() {
        return index;
    }

    public String getKeyFor(int theIndex) {
        return makePageKey(mobletCode, theIndex);
    }

    public String getTitle() {
        // The home page uses the title from the credentials rather than its own.
        return (pageId == -1)? AppCore.peekInstance().getCredentials().getTitle(): title;
    }

    public boolean isHome() {
        return pageId == -1;
    }
    
    public String getIconUrl() {
        return iconUrl;
    }
    
    public Page[] getSubpages() {
        return subpages;
    }

    public int getStatus() {
        // Returns 1 while the index is below the slot count: with 3 slots, indexes 0 to 2 give 1
        // and the rest give 0.
        return (index < AppCore.peekInstance().getPageSlots())? 1: 0;
    }

    public int getMaxLimit() {
        return maxLimit;
    }

    public FeedController createController() {
        // Order decides: special wins over subpages, subpages win over type, and an unknown type
        // gets the base FeedController. This method does not fill controllerRef; getController
        // reuses a controller only after setController.
        FeedController controller = special? new FeedController(this):
            (subpages != null)? new ListSection(this):
            type.equals("ulist")? new DetailImageList(this):
            type.equals("ugallery")? new GallerySection(this):
            type.equals("umap")? new MapItem(this):
            type.equals("upurchase")? new ProductDescriptionList(this):
            type.equals("uframe")? new WebSection(this):
            new FeedController(this);
        return controller;
    }

    public FeedController getController() {
        FeedController controller = null;
        if (controllerRef != null) {
            controller = (FeedController)controllerRef.get();
            if (controller != null)
                return controller;
        }
        controller = createController();
        return controller;
    }

    public void refresh() {
        // sections with subpages and frames release the session instead of rebuilding the controller
        if (subpages != null || type.equals("uframe")) {
            AppCore.peekInstance().releaseSession();
        } else {
            // The new controller is not kept here.
            createController();
        }
    }
}
