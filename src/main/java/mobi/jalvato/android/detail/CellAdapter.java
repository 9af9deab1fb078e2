/*
 * Supplies the owning CellListFragment's list with one UCell row per item, reading items, page
 * size and cell size straight from that fragment. getView binds any thumbnail the bitmap cache
 * already has and otherwise queues the item on the fragment so the image arrives later.
 */
package mobi.jalvato.android.detail;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import mobi.jalvato.android.cache.HttpBitmapUtils;
import mobi.jalvato.android.core.ListItem;
import mobi.jalvato.android.core.UCell;

/**
 * Fills UCell views with the images loaded
 */
class CellAdapter extends BaseAdapter {

    final CellListFragment fragment;

    CellAdapter(CellListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        return fragment.pageSize;
    }

    @Override
    public Object getItem(int position) {
        // Not required, since we have the list itself at the fragment instance
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        ListItem item = (ListItem) fragment.items.get(position);
        // Layout and row parity share one view type so even and odd rows never swap recycled
        // views; layout 3 at row 5 gives 3*2+1 = 7, which must stay below getViewTypeCount's 14.
        return item.getLayout() * 2 + (position & 1);
    }

    @Override
    public int getViewTypeCount() {
        // Two view types per cell layout, one for even and one for odd rows
        return 14;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Some cell layouts are not clickable
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        ListItem item = (ListItem) fragment.items.get(position);
        return UCell.isEnabledLayout(item.getLayout());
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        ListItem item = (ListItem) fragment.items.get(position);
        Bitmap image = HttpBitmapUtils.loadImage(item.getThumb(), fragment.cellWidth, fragment.cellHeight, 2);
        // A recycled view came from the same view type, so its layout and parity already match and
        // only rebinding is needed.
        if (contentView != null) {
            ((UCell) contentView).bind(item, position, image, fragment.cellHeight);
        } else {
            UCell cell = UCell.create(fragment.getActivity(), parent, item.getLayout(), (position & 1));
            cell.bind(item, position, image, fragment.cellHeight);
            contentView = cell;
        }
        // A null bitmap means the thumb is not cached yet; items with an empty thumb URL are never
        // queued.
        if (image == null && item.getThumb().length() > 0) {
            fragment.queueItem(item);
        }
        return contentView;
    }

}
