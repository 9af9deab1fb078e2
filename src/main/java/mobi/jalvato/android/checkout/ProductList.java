/*
 * Fragment that shows a product feed as a list, bound to a ProductDescriptionList that supplies
 * the items and handles row clicks. bindList ties the two together and must run before the list is
 * used; createSource does it by page id when the fragment was not bound directly. Row images are
 * sized once to cell height by screen width and requested through the controller.
 */
package mobi.jalvato.android.checkout;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import mobi.jalvato.android.sections.common.ListFeedFragment;
import mobi.jalvato.android.sections.common.PagedFeedController;
import mobi.jalvato.android.core.ListItem;
import mobi.jalvato.android.core.UCell;

public class ProductList
        extends ListFeedFragment {

    private ProductDescriptionList descriptionList = null;
    int imageWidth = 0;
    int imageHeight = 0;

    @Override
    protected void createSource() {
        bindList(ProductDescriptionList.findById(this.pageId));
    }

    @Override
    protected PagedFeedController getSource() {
        return this.descriptionList;
    }

    @Override
    protected int getPageSize() {
        // Zero while no item list exists yet.
        return this.items == null ? 0 : this.items.size();
    }

    @Override
    protected BaseAdapter createAdapter() {
        return new ProductAdapter(this);
    }

    @Override
    protected boolean hasPendingHeader() {
        // A single-item final page that does not accept posts skips the list and opens that
        // product directly.
        if ((this.pageSize == 1) && (this.descriptionList.isLastPage()) && (!this.descriptionList.isPostable())) {
            this.descriptionList.openAll(getMainActivity());
            return true;
        }
        return false;
    }

    ProductList bindList(ProductDescriptionList source) {
        this.pageId = source.getCurrentPage();
        this.descriptionList = source;
        source.setListener(this);

        return this;
    }

    @Override
    protected void bindCell(View cell, int position, Bitmap thumb) {
        ((UCell) cell).setImage(thumb);
    }

    @Override
    protected void showItem(ListItem item) {
        this.descriptionList
                .requestImage(item.getPosition(), item.getThumb(), this.imageWidth, this.imageHeight, 2);
    }

    @Override
    protected boolean isCellVisible(View cell, int position) {
        return ((cell instanceof UCell)) && (((UCell) cell).getPosition() == position);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Sized only while unset, so later calls keep the first values.
        if (this.imageHeight < 1) {
            this.imageHeight = UCell.getCellHeight();
            this.imageWidth = UCell.getScreenWidth();
        }
    }

    @Override
    public void onItemClick(AdapterView list, View cell, int position, long id) {
        // Positions at or past pageSize are left to the superclass.
        if (position < this.pageSize) {
            this.descriptionList.openProduct(getMainActivity(), position, 0);
        } else {
            super.onItemClick(list, cell, position, id);
        }
    }

}
