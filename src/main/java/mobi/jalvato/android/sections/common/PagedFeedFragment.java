package mobi.jalvato.android.sections.common;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import mobi.jalvato.android.app.BaseFragment;
import mobi.jalvato.android.cache.HttpBitmapUtils;
import mobi.jalvato.android.core.ListItem;
import mobi.jalvato.android.core.UCell;
import mobi.jalvato.android.core.ViewPagerHalt;
import mobi.jalvato.android.core.ZoomImageView;
import mobi.jalvato.android.gpu1366925.R;

/**
 * Displays a PagedFeedController on a ViewPager.
 */
public abstract class PagedFeedFragment extends BaseFragment
        implements ViewPager.OnPageChangeListener, Runnable {
    /** Visibility of the loading label in the "more" view. */
    protected int loadingVisibility = View.VISIBLE;

    /** Whether the next batch may be requested. */
    boolean hasNext = false;

    public boolean active = false;
    private boolean requestAllowed = false;
    boolean extraDataError = false;
    protected int pendingPosition = -1;
    private int currentIndex = 0;
    private int scrollTarget = 0; // Position to load on the next run()

    /**
     * Delay in milliseconds before looking again for the current page's image view; doubled on each retry.
     */
    private int retryTimer = 2;

    /** Pager showing the cells. */
    public ViewPager pager = null;

    /** ViewPager data source. */
    protected PagerAdapter pagerAdapter = null;
    /** Cells being displayed. */
    public ArrayList cells = null;
    /** 0 if the last batch is loaded, 1 otherwise. */
    public int morePageCount = 0;

    /**
     * Shows a cached image or requests it.
     *
     * @param position Position of the cell on the pager
     * @param url URL of the image
     * @param image Image view to hold the image
     */
    private void loadImage(int position, String url, ImageView image) {
        // Request a fixed size only for views that wrap their content
        int size = image.getLayoutParams().height != ViewGroup.LayoutParams.WRAP_CONTENT ? -1 : UCell.getScreenWidth();

        if (image instanceof ZoomImageView)
            ((ZoomImageView)image).setPager((ViewPagerHalt)pager);

        // Use cached version if it has it available
        Bitmap bitmap = HttpBitmapUtils.loadImage(url, size, size, 1);
        if (bitmap != null) {
            image.setImageBitmap(bitmap);
            setProgressVisible(false, position);
        } else {
            // Only one request at a time
            if (requestAllowed) {
                requestAllowed = false;
                getSource().requestSecondaryImage(position, url, size, size, 1);
            }
        }
    }

    private void bindMoreView(View item) {
        // Fetch widgets
        TextView textView = (TextView) item.findViewById(R.id.ucell_title);
        int progressVisibility = View.VISIBLE;
        int labelVisibility = loadingVisibility;
        int labelResId = R.string.lbl_loading;

        // Set text accordingly
        if (extraDataError) {
            progressVisibility = View.GONE;
            labelVisibility = View.VISIBLE;
            labelResId = R.string.err_no_extra_data;

            // Enable retry
            textView.setOnClickListener(new MoreButtonListener(this));
        }

        // Update layout
        textView.setText(labelResId);
        textView.setVisibility(labelVisibility);
        item.findViewById(R.id.ucell_progress).setVisibility(progressVisibility);
    }

    /**
     * Shows or hides a cell's progress bar.
     *
     * @param visible Whether it should be visible or gone
     * @param position Position of the cell on the pager
     */
    private void setProgressVisible(boolean visible, int position) {
        View cell = findChildView(position, R.id.ucell_progress);
        if (cell != null) cell.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void showPager() {
        // Make sure list is ready, then enable the view
        if (cells == null || cells.size() < 1) return;
        morePageCount = getSource().isLastPage() ? 0 : 1;
        setProgressVisible(false);

        // Define this fragment's view and listen to page changes
        pagerAdapter = createAdapter();
        pager = (ViewPager) getView().findViewById(R.id.prime);
        pager.setVisibility(View.VISIBLE);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        View strip = pager.findViewById(R.id.strip);
        if (strip != null) UCell.styleTitleStrip((PagerTitleStrip)strip);

        // Go to the pending position, if any
        if (pendingPosition >= 0) {
            pager.setCurrentItem(pendingPosition);
            onPageSelected(pendingPosition);
            pendingPosition = -1;
        }
        else
            onPageSelected(pager.getCurrentItem());

        onPagerShown();
    }

    private View findChildView(int position, int res) {
        View child = pager.findViewWithTag(cells.get(position));
        return child == null ? null : child.findViewById(res);
    }

    private ImageView getImageView(int position) {
        return (ImageView) findChildView(position, R.id.ucell_image);
    }

    private void loadPage(int position) {
        currentIndex = position;

        if (position >= cells.size()) {
            // Past the last cell: request the next batch
            if (hasNext && !extraDataError) hasNext = !getSource().loadNextPage();
            onCellChanged(null);
        } else {
            ListItem item = (ListItem) cells.get(position);
            onCellChanged(item);
            String url = item.getImage();

            // If has an image, show it
            if (url.length() >= 1 && !isCellDone(item)) {
                ImageView imageView = getImageView(position);
                if (imageView != null && imageView.getWidth() > 0) {
                    if (imageView.getDrawable() == null) loadImage(position, url, imageView);
                } else if (retryTimer <= 1600) {
                    // Image view not laid out yet: try again later
                    pager.postDelayed(this, retryTimer *= 2);
                }
            }
        }
    }

    /**
     * Initializes this page's data source.
     */
    protected abstract void createSource();

    /**
     * Fetches the data source of this fragment.
     *
     * @return The controller, or null before createSource() was called
     */
    protected abstract PagedFeedController getSource();

    /**
     * Creates this page's pager adapter.
     *
     * @return Adapter for the pager
     */
    protected abstract PagerAdapter createAdapter();

    /**
     * Called after the pager has been set up.
     */
    protected void onPagerShown() {
    }

    /**
     * Updates the "more" view, if the pager shows it.
     */
    protected void showMoreControl() {
        View more = pager.findViewById(R.id.body_more);
        if (more != null)
            bindMoreView(more);
    }

    /**
     * Creates the view shown after the last cell.
     *
     * @return The "more" view
     */
    public View createMoreView() {
        View moreView = getActivity().getLayoutInflater().inflate(R.layout.ucell_more, null);
        bindMoreView(moreView);

        return moreView;
    }

    /**
     * Opens the item currently shown on the pager.
     */
    protected void openCurrentItem() {
        if (pager != null) {
            int position = pager.getCurrentItem();
            if (position < cells.size()) {
                ListItem cell = (ListItem) cells.get(position);
                cell.open(getMainActivity());
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Sets an image after it has been read in.
     *
     * @param position Position of the cell
     * @param image New image to show
     */
    @Override
    public void onBitmapLoaded(int position, Bitmap image) {
        if (active) {
            // Allow the next request
            requestAllowed = true;

            ImageView imageView = getImageView(position);
            if (imageView != null) {
                imageView.setImageBitmap(image);
                setProgressVisible(false, position);
            }

            // Load the current page's image if this one was for another page
            if (position != currentIndex)
                loadPage(currentIndex);
        }
    }

    /**
     * Displays the result of a batch request.
     *
     * @param typeId Request type
     * @param failed Whether the request failed
     */
    @Override
    public void onResult(int typeId, boolean failed) {
        if (active) {
            extraDataError = failed;
            if (pagerAdapter == null) {
                if (failed) {
                    showError(R.string.err_no_data);
                } else {
                    showPager();
                }
            } else if (failed) {
                showMoreControl();
            }
            else {
                morePageCount = getSource().isLastPage() ? 0 : 1;
                pagerAdapter.notifyDataSetChanged();
                loadPage(currentIndex);
            }
            hasNext = true;
        }
    }

    /**
     * Tells whether a cell's image should not be loaded.
     *
     * @param cell Current cell being displayed on the pager
     * @return false by default
     */
    protected boolean isCellDone(ListItem cell) {
        return false;
    }

    /**
     * Schedules loading the given page.
     *
     * @param position Page to load
     */
    @Override
    public void onPageSelected(int position) {
        scrollTarget = position;
        retryTimer = 25;
        pager.removeCallbacks(this);
        pager.postDelayed(this, 25);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Called when a page is loaded.
     *
     * @param cell Item of the page, null past the last one
     */
    protected void onCellChanged(ListItem cell) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        active = true;
        requestAllowed = true;
        hasNext = true;

        // Get data source or create one if none is in place
        if (getSource() == null) createSource();
        cells = getSource().getCells();
        getSource().registerWith(getMainActivity());

        showPager();
    }

    @Override
    public void onDestroyView() {
        active = false;
        if (pager != null) {
            pager.setAdapter(null);
            pager = null;
        }

        pagerAdapter = null;
        cells = null;
        super.onDestroyView();
    }

    @Override
    public void run() {
        if (active) loadPage(scrollTarget);
    }
}
