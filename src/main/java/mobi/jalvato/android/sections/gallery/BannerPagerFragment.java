/*
 * Shows a gallery section full screen as a swipeable pager with an overlay holding a banner image,
 * a close button and a title. withSection binds the fragment to a GallerySection, records the page
 * id and a start index, and registers the fragment as the section's secondary listener;
 * createSource rebuilds that binding from pageId when no section was supplied. Once the pager
 * appears, onPagerShown wires the overlay's clickable parts to onClick, and onCellChanged keeps
 * the title in step with the current item.
 */
package mobi.jalvato.android.sections.gallery;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import mobi.jalvato.android.core.AppCore;
import mobi.jalvato.android.core.BannerLoader;
import mobi.jalvato.android.core.ListItem;
import mobi.jalvato.android.gpu1366925.R;
import mobi.jalvato.android.sections.common.PagedFeedController;
import mobi.jalvato.android.sections.common.PagedFeedFragment;

public class BannerPagerFragment extends PagedFeedFragment
    implements View.OnClickListener {

    private GallerySection section = null;

    @Override
    protected void createSource() {
        // When rebuilt from pageId, -1 is passed as pendingPosition instead of an item index.
        withSection( GallerySection.getById( pageId ), -1 );
    }

    @Override
    protected PagedFeedController getSource() {
        return section;
    }

    @Override
    protected PagerAdapter createAdapter() {
        return new GalleryPagerAdapter( this );
    }

    @Override
    protected void onPagerShown() {
        View fragmentView = getView();
        View overlay = fragmentView.findViewById( R.id.overlay );
        AppCore core = AppCore.peekInstance();
        // The banner is optional: with no loader or no cached bitmap, the banner view gets no
        // image and no click listener, so tapping it does nothing.
        BannerLoader banner = core.getBannerLoader();
        if ( banner != null ) {
            Bitmap image = banner.loadCachedBitmap();

            if ( image != null ) {
                ImageView view = (ImageView)
                    overlay.findViewById( R.id.main_banner );
                view.setImageBitmap( image );
                view.setOnClickListener( this );
            }
        }

        overlay.findViewById( R.id.close ).setOnClickListener( this );
        View view = overlay.findViewById( R.id.title );
        // When sharing is off the title still shows, but its compound drawables are removed and it
        // gets no click listener, so it cannot open the current item.
        if ( core.isContentShareEnabled() )
            view.setOnClickListener( this );
        else
            ( (TextView)view ).setCompoundDrawables( null, null, null, null );
    }

    BannerPagerFragment withSection( GallerySection section, int index ) {
        pageId = section.getCurrentPage();
        this.section = section;
        // Holds the start index passed in, such as the item position from a grid tap routed
        // through GallerySection.openPager.
        pendingPosition = index;
        section.setSecondaryListener ( this );
        return this;
    }

    @Override
    public void onCreate( Bundle state ) {
        super.onCreate( state );
        // The pager shows no empty message and no loading indicator, and its body is inflated from
        // the pager layout.
        emptyMessageRes = 0;
        bodyLayout = R.layout.ugallery_pager;
        loadingVisibility = View.GONE;
    }

    @Override
    protected void onCellChanged( ListItem item ) {
        TextView view = (TextView)getView().findViewById( R.id.title );
        // A null item shows the loading label instead of a title.
        if ( view != null )
            if ( item != null )
                view.setText( item.getTitle() );
            else
                view.setText( R.string.lbl_loading );
    }

    @Override
    public Dialog onCreateDialog( Bundle state ) {
        // Style 2 is DialogFragment.STYLE_NO_FRAME; with the fullscreen black theme the dialog
        // form covers the whole screen without a title bar, and it must be set before super builds
        // the dialog.
        setStyle( 2, android.R.style.Theme_Black_NoTitleBar_Fullscreen );
        return super.onCreateDialog( state );
    }

    public void onClick( View view ) {
        // Banner taps open the loader's link with the event name banner_click, close dismisses the
        // dialog, and title taps open the current item.
        switch ( view.getId() ) {
            case R.id.main_banner:
                getMainActivity().openLink( AppCore.peekInstance().getBannerLoader()
                    .getLinkUrl(), "banner_click" ); 
                break;

            case R.id.close:
                dismiss();
                break;

            case R.id.title:
                openCurrentItem();
                break;
        }
    }

}
