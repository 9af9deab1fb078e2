/*
 * Controls a gallery section: it lists which image keys to keep, opens the thumbnail grid as the
 * section's first page and opens the full-screen pager at a chosen item. Both fragments receive
 * this controller through withSection, and getCells exposes the loaded items the pager pages
 * through.
 */
package mobi.jalvato.android.sections.gallery;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.HashSet;

import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.core.AppCore;
import mobi.jalvato.android.core.Page;
import mobi.jalvato.android.core.UCell;
import mobi.jalvato.android.sections.common.PagedFeedController;

public class GallerySection extends PagedFeedController {

    public static GallerySection getById( int sectionId ) {
        // The cast throws ClassCastException if forPage returns a controller of another type.
        return (GallerySection)forPage( sectionId );
    }

    public GallerySection( Page rootPage ) {
        super( rootPage, null );
    }

    @Override
    protected void collectKeys( HashSet keys ) {
        // Keys are built for two sizes: square grid cells using the grid's own padding and size
        // rules, and full-screen images; the grid passes the same 2 when it loads thumbnails.
        Resources res = AppCore.peekInstance().getResources();
        int size = GalleryGridFragment.getCellSize(
            res, GalleryGridFragment.getPadding( res ) );
        addUrls( keys, size, size, 2,
            UCell.getScreenWidth(), UCell.getScreenHeight(), 1);
    }

    @Override
    public void openFirstPage( UMainActivity activity ) {
        showFragment( activity, new GalleryGridFragment().withSection ( this ),
            pageSource.getStatus() );
    }

    void openPager( UMainActivity activity, int start ) {
        showDetail( activity, new BannerPagerFragment()
            .withSection( this, start ) );
    }

    @Override
    public ArrayList getCells() {
        return items;
    }

}
