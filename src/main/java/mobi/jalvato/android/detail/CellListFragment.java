/*
 * Shows the current page of a DetailImageList as a single-column cell list, with CellAdapter
 * drawing the rows and this fragment answering the base feed fragment's hooks. attachList must run
 * before the list is used: it records the page id, keeps the list and registers as its listener.
 * Clicks on item rows, and a lone final item, open DetailPagerFragment through the list.
 */
package mobi.jalvato.android.detail;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import mobi.jalvato.android.core.ListItem;
import mobi.jalvato.android.core.UCell;
import mobi.jalvato.android.sections.common.ListFeedFragment;
import mobi.jalvato.android.sections.common.PagedFeedController;

/**
 * List of items to show as a single column of cells
 */
public class CellListFragment extends ListFeedFragment {

    private DetailImageList list = null;
    int cellWidth = 0;
    int cellHeight = 0;

    @Override
    protected void createSource() {
        attachList(DetailImageList.find(pageId));
    }

    @Override
    protected int getPageSize() {
        return items == null ? 0 : items.size();
    }

    @Override
    protected BaseAdapter createAdapter() {
        return new CellAdapter(this);
    }

    @Override
    protected void bindCell(View view, int position, Bitmap image) {
        ((UCell) view).setImage(image);
    }

    @Override
    protected void showItem(ListItem item) {
        list.requestImage(item.getPosition(), item.getThumb(), cellWidth, cellHeight, 2);
    }

    @Override
    protected boolean isCellVisible(View view, int position) {
        return view instanceof UCell && ((UCell) view).getPosition() == position;
    }

    @Override
    protected boolean hasPendingHeader() {
        boolean consumed = true;
        // A single-item page that is the last page and not postable skips the list and opens that
        // item straight in the pager; returning true tells the caller the case was handled.
        if (pageSize == 1 && list.isLastPage() && !list.isPostable()) {
            list.openFirst(getMainActivity());
        } else {
            consumed = false;
        }
        return consumed;
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        // Cell size is measured once per fragment instance, and later onActivityCreated calls keep
        // the first values.
        if (cellHeight < 1) {
            cellWidth = UCell.getScreenWidth();
            cellHeight = UCell.getCellHeight();
        }
    }

    CellListFragment attachList(DetailImageList list) {
        pageId = list.getCurrentPage();
        this.list = list;
        list.setListener(this);
        return this;
    }

    @Override
    protected PagedFeedController getSource() {
        return list;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Rows beyond the page's items go to the base class; item rows open the pager at that
        // position with status 0.
        if (position < pageSize) {
            list.openItem(getMainActivity(), position, 0);
        } else {
            super.onItemClick(parent, view, position, id);
        }
    }
}
