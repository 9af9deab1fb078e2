/*
 * List adapter for ProductList that reads rows from the owner's items and pageSize and binds each
 * to a UCell with a thumbnail from the bitmap cache. A missing bitmap with a nonempty thumbnail
 * URL queues the item on the owner so the image can be fetched later.
 */
package mobi.jalvato.android.checkout;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import mobi.jalvato.android.cache.HttpBitmapUtils;
import mobi.jalvato.android.core.ListItem;
import mobi.jalvato.android.core.UCell;

class ProductAdapter
        extends BaseAdapter {

    final ProductList owner;

    ProductAdapter(ProductList container) {
        this.owner = container;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        return this.owner.pageSize;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Combines layout and row parity: layout 3 at position 5 gives 3*2+1 = 7. Recycled cells
        // therefore keep their odd or even styling, and layouts must stay within 0 to 6 to fit the
        // 14 types.
        return ((ListItem) this.owner.items.get(position)).getLayout() * 2 + (position & 1);
    }

    @Override
    public View getView(int position, View cell, ViewGroup parent) {
        ListItem item = (ListItem) this.owner.items.get(position);
        Bitmap image = HttpBitmapUtils
                .loadImage(item.getThumb(), this.owner.imageWidth, this.owner.imageHeight, 2);

        UCell ucell;
        if (cell != null) {
            ucell = (UCell) cell;
        } else {
            // New cells are built for this row's layout and parity, matching the view type under
            // which they are later reused.
            ucell = UCell.create(this.owner.getActivity(), parent, item.getLayout(), position & 1);
        }
        ucell.bind(item, position, image, this.owner.imageHeight);

        if ((image == null) && (item.getThumb().length() > 0)) {
            this.owner.queueItem(item);
        }
        return ucell;
    }

    @Override
    public int getViewTypeCount() {
        return 14;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return UCell.isEnabledLayout(((ListItem) this.owner.items.get(position)).getLayout());
    }
}
