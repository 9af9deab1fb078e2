/*
 * Feeds the full-screen gallery pager from its owner's cells, appending the owner's morePageCount
 * pages after them, and toggles the overlay when an image is tapped. Each image page carries its
 * ListItem as its tag, which onClick checks to tell image pages from the trailing page. Page views
 * are added to and removed from the owner's pager view.
 */
package mobi.jalvato.android.sections.gallery;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import mobi.jalvato.android.core.ListItem;
import mobi.jalvato.android.gpu1366925.R;

class GalleryPagerAdapter extends PagerAdapter
    implements View.OnClickListener {

    final BannerPagerFragment owner;
    private boolean overlayHidden = false;

    GalleryPagerAdapter( BannerPagerFragment owner ) {
        this.owner = owner;
    }

    // page count, including the optional trailing "more" page
    @Override
    public int getCount() {
        return owner.cells.size() + owner.morePageCount;
    }

    // every page is reported as changed, so pages are always recreated
    @Override
    public int getItemPosition( Object object ) {
        return POSITION_NONE;
    }

    // creates the page view for the given position
    @Override
    public Object instantiateItem( ViewGroup collection, int position ) {
        View pageView;
        // Positions at or past the cell count belong to the trailing page built by the owner.
        if ( position >= owner.cells.size() ) {
            pageView = owner.createMoreView();
        }
        else {
            pageView = owner.getActivity().getLayoutInflater()
                .inflate( R.layout.ugallery_image, null );
            pageView.setTag( owner.cells.get( position ) );
            View imageView = pageView.findViewById( R.id.ucell_image );
            imageView.setOnClickListener( this);
        }
        // The view itself is returned as the page key, which isViewFromObject matches by identity.
        owner.pager.addView( pageView, 0 );
        return pageView;
    }

    // removes the page view for the given position
    @Override
    public void destroyItem( ViewGroup collection, int position,
            Object object ) {
        owner.pager.removeView( (View)object );
    }

    @Override
    public boolean isViewFromObject( View view, Object object ) {
        return view == object;
    }

    public void onClick( View view ) {
        ViewParent container = view.getParent();

        // The tap lands on the image, whose parent is the page view; only pages tagged with a
        // ListItem toggle the overlay. The hidden state lives in the adapter, so it is shared by
        // all pages.
        if ( container instanceof View &&
                ( (View)container ).getTag() instanceof ListItem ) {
            View root = owner.getView();
            overlayHidden  = !overlayHidden;
            root.findViewById( R.id.overlay ).setVisibility(
                overlayHidden? View.GONE : View.VISIBLE );
        }
    }
}
