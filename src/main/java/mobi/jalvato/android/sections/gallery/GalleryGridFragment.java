/*
 * Lays out a gallery section as a list of rows of three thumbnails, mapping each flat item index
 * to a row and a column. withSection binds it to a GallerySection as the primary listener; the
 * section loads thumbnails, and bindCell puts each decoded bitmap into the matching column of its
 * row view. Tapping a thumbnail opens the full-screen pager at that item.
 */
package mobi.jalvato.android.sections.gallery;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import mobi.jalvato.android.core.ListItem;
import mobi.jalvato.android.core.UCell;
import mobi.jalvato.android.gpu1366925.R;
import mobi.jalvato.android.sections.common.ListFeedFragment;
import mobi.jalvato.android.sections.common.PagedFeedController;

public class GalleryGridFragment extends ListFeedFragment
    implements View.OnClickListener {

    private GallerySection section = null;
    int cellWidth = 0;
    int cellHeight = 0;


    static int getPadding( Resources res ) {
        // Masking with 0xfffe clears the lowest bit so the padding is even and splits into equal
        // halves; e.g. 9 px becomes 8 px, giving 4 px on each side.
        return res.getDimensionPixelSize( R.dimen.cell_padding ) & 0xfffe;
    }

    static int getCellSize( Resources res, int cellPadding ) {
        // Three cells share the screen width less four paddings; e.g. a 720 px width with 8 px
        // padding gives (720 - 32) / 3 = 229 px, and the result is never below 16 px.
        return Math.max( 0x10, ( UCell.getScreenWidth() - cellPadding * 4 ) / 3 );
    }

    @Override
    protected void createSource() {
        withSection( GallerySection.getById( pageId ) );
    }

    @Override
    protected PagedFeedController getSource() {
        return section;
    }

    @Override
    protected int getPageSize() {
        // The row count rounds up: 7 items give (7 + 2) / 3 = 3 rows.
        return items == null? 0 : ( items.size() + 2 ) / 3;
    }

    @Override
    protected BaseAdapter createAdapter() {
        return new GridAdapter( this );
    }

    GalleryGridFragment withSection( GallerySection section ) {
        pageId = section.getCurrentPage();
        this.section = section;
        section.setListener( this );
        return this;
    }

    @Override
    protected void bindCell( View row, int cellNo, Bitmap bmp ) {
        ( (ImageView)
            ( (ViewGroup)row ).getChildAt( cellNo % 3 ) ).setImageBitmap( bmp );
    }

    @Override
    protected void showItem( ListItem item ) {
        // Requested at the cell size GridAdapter stored on this fragment, with the same trailing 2
        // that GridAdapter passes to HttpBitmapUtils.loadImage for the same thumbnail.
        section.requestImage( item.getPosition(), item.getThumb(),
            cellWidth, cellHeight, 2 );
    }

    @Override
    protected boolean isCellVisible( View view, int cellNo ) {
        return view instanceof LinearLayout &&
            view.getTag() == items.get( cellNo );
    }

    @Override
    protected View getViewAt( int cellNo ) {
        // The base lookup is by row, so the cell index is divided by three; e.g. cell 7 is in row
        // 2.
        return super.getViewAt( cellNo / 3 );
    }

    public void onClick( View view ) {
        ListItem item = (ListItem)view.getTag();

        // Cells past the last item carry a null tag, so this check ignores taps on them.
        if ( item != null )
            section.openPager( getMainActivity(), item.getPosition() );
    }
    
}
