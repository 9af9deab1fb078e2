/*
 * Builds the grid's rows, each a horizontal layout of three clickable image cells. getView reuses
 * a recycled row or creates one, then fills each column with the item at rowNo * 3 + column, using
 * a bitmap when HttpBitmapUtils returns one and otherwise queueing the item on the owner for
 * loading. The row count comes from the owner's pageSize, and the first row created sets the
 * owner's shared cell size.
 */
package mobi.jalvato.android.sections.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import mobi.jalvato.android.cache.HttpBitmapUtils;
import mobi.jalvato.android.core.AppCore;
import mobi.jalvato.android.core.ListItem;
import mobi.jalvato.android.core.UCell;
import mobi.jalvato.android.gpu1366925.R;

class GridAdapter extends BaseAdapter {

    final GalleryGridFragment owner;

    GridAdapter( GalleryGridFragment owner ) {
        this.owner = owner;
    }

    private LinearLayout createRow( Context context ) {
        LinearLayout row = new LinearLayout( context );
        UCell.applyBackground( row, 
            AppCore.peekInstance().getThemeColors(),
            1, 0 );
        row.setGravity( Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL );

        int padding = GalleryGridFragment.getPadding( owner.getResources() );
        int halfPadding = padding / 2;
        // The cell size is computed once, on the first row built, and stored on the owner so
        // showItem requests images at the same width and height.
        if ( owner.cellWidth < 1 )
            owner.cellHeight = owner.cellWidth =
                GalleryGridFragment.getCellSize( owner.getResources(), padding );

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            owner.cellWidth + padding, owner.cellHeight + padding );
        lp.setMargins( 0, halfPadding, 0, halfPadding );
        for ( int count = 0; count < 3; ++count ) {
            ImageView image = new ImageView( context );

            image.setPadding( halfPadding, halfPadding, halfPadding, halfPadding );
            image.setBackgroundResource( R.drawable.selector_std );
            // Clicks go to the grid fragment, which reads the item from the view's tag.
            image.setOnClickListener( owner );
            row.addView( image, lp );
        }
        return row;
    }

    /**
     * Rows themselves are never selectable; only the image cells inside them take clicks.
     */
    public boolean areAllItemsEnabled() {
        return false;
    }

    public int getCount() {
        // The count is the owner's pageSize field, not the item count.
        return owner.pageSize;
    }

    public Object getItem( int index ) {
        return null;
    }

    public long getItemId( int index ) {
        return index;
    }

    public int getItemViewType( int index ) {
        return 0;
    }

    public View getView( int rowNo, View recycledRow,
            ViewGroup container ) {
        LinearLayout row;
        if ( recycledRow != null )
            row = (LinearLayout)recycledRow;
        else
            row = createRow( owner.getActivity() );

        // Cell indexes run row by row; row 2 holds cells 6, 7 and 8.
        int cellNo = rowNo * 3;
        row.setTag( owner.items.get( rowNo ) );
        
        for ( int i = 0; i < 3; ++i ) {
            Bitmap bmp = null;
            ListItem item = null;
            // Columns past the last item, e.g. the last two cells of row 2 when there are 7 items,
            // get a null tag, are made unclickable and show no image.
            if ( cellNo + i < owner.items.size() ) {
                item = (ListItem)owner.items.get( cellNo + i );
                bmp = HttpBitmapUtils.loadImage( item.getThumb(),
                    owner.cellWidth, owner.cellHeight, 2 );
                // Only items with a non-empty thumb URL are queued, so items without a thumbnail
                // stay blank and are not requested.
                if ( bmp == null && item.getThumb().length() > 0 )
                    owner.queueItem( item );
            }

            ImageView view = (ImageView)row.getChildAt( i );
            view.setTag( item );
            view.setClickable( item != null );
            view.setImageBitmap( bmp );
        }
        return row;
    }

    public int getViewTypeCount() {
        return 1;
    }

    public boolean hasStableIds() {
        return true;
    }

    public boolean isEnabled( int index ) {
        return false;
    }
}
