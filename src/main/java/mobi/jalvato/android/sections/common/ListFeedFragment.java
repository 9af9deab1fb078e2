package mobi.jalvato.android.sections.common;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedList;

import mobi.jalvato.android.app.BaseFragment;
import mobi.jalvato.android.core.ListItem;
import mobi.jalvato.android.core.UCell;
import mobi.jalvato.android.gpu1366925.R;

/**
 * Shows a PagedFeedController on a ListView.
 */
public abstract class ListFeedFragment extends BaseFragment
        implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, Runnable {
    private boolean active = false;
    private boolean animateOnFirstLoad = true;
    private boolean canLoadMore = false;
    private boolean errorShown = false;
    private int lastVisibleIndex = 0;
    private boolean draining = false;
    private boolean pendingScroll = false;

    private final LinkedList queue = new LinkedList();
    private ListView listView = null;
    private BaseAdapter adapter = null;
    private View footerView = null;
    private String pendingUser = "";
    private String pendingContent = "";

    /** List of items being displayed on this fragment. */
    public ArrayList items = null;
    /** Number of items shown, as returned by getPageSize(). */
    public int pageSize = 0;

    private void setupListView() {
        // Make sure list is ready, then enable the view
        if (pageSize < 1) return;
        setProgressVisible(false);

        if (!hasPendingHeader()) {
            adapter = createAdapter();
            listView = (ListView) getView().findViewById(R.id.prime);
            listView.setVisibility(View.VISIBLE);
            if (animateOnFirstLoad) {
                animateOnFirstLoad = false;
                listView.startAnimation(AnimationUtils.makeInChildBottomAnimation(getActivity()));
            }

            // Add a "more" footer if there are more batches
            if (!getSource().isLastPage()) {
                footerView = getActivity().getLayoutInflater().inflate(R.layout.ucell_more, null);
                listView.addFooterView(footerView);
            }

            UCell.attachList(listView, adapter, this);
            listView.setOnScrollListener(this);

            notifyPageChanged();
        }
    }

    private void drainQueue() {
        // Show the first queued item that is visible, dropping the others before it
        draining = true;
        while (!queue.isEmpty()) {
            ListItem cell = (ListItem) queue.peek();
            if (getViewAt(cell.getPosition()) != null) {
                draining = false;
                showItem(cell);
                break;
            }
            queue.poll();
        }

        pendingScroll = false;
    }

    @Override
    public int getVisibleActions() {
        int menuFlags = 0;
        if (getSource() != null) {
            if (getSource().isRefreshable())
                menuFlags = 2;
            if (getSource().isPostable())
                menuFlags |= 8;
        }

        return menuFlags;
    }

    protected abstract void createSource();

    protected abstract PagedFeedController getSource();

    /**
     * Counts the items shown by this fragment.
     *
     * @return Number of items
     */
    protected abstract int getPageSize();

    /**
     * Creates this page's list adapter.
     *
     * @return Adapter for the list
     */
    protected abstract BaseAdapter createAdapter();

    /**
     * Tells whether the list view should not be set up yet.
     */
    protected boolean hasPendingHeader() {
        return false;
    }

    /**
     * Shows a loaded image, then goes on with the queued items.
     *
     * @param position Position of the item in the list
     * @param thumb Image loaded, may be null
     */
    @Override
    public void onBitmapLoaded(int position, Bitmap thumb) {
        if (active) {
            if (thumb != null) {
                View cell = getViewAt(position);
                if (cell != null)
                    bindCell(cell, position, thumb);
            }

            // Item is done: remove it from the queue and handle the next one
            queue.poll();
            drainQueue();
        }
    }

    /**
     * Displays the result of a request.
     *
     * @param typeId 0 for a batch request, 1 for a posted message
     * @param failed Whether the request failed
     */
    @Override
    public void onResult(int typeId, boolean failed) {
        if (active) {
            switch (typeId) {
                case 0:
                    pageSize = getPageSize();
                    if (adapter == null) {
                        if (failed)
                            showError(R.string.err_no_data);
                        else
                            setupListView();
                    } else if (!failed) {
                        // Remove the "more" footer after the last batch
                        if (getSource().isLastPage() && footerView != null && listView.getFooterViewsCount() > 0) {
                            listView.removeFooterView(footerView);
                            footerView = null;
                        }

                        adapter.notifyDataSetChanged();
                    }

                    setLoadingState(true, failed);
                    break;
                case 1:
                    // Add the posted message to the list unless posting failed
                    if (failed)
                        Toast.makeText(getActivity().getApplicationContext(), R.string.err_send, Toast.LENGTH_LONG).show();
                    else {
                        getSource().addItem(new ListItem(pendingUser, pendingContent));
                        pageSize = getPageSize();
                        // An empty feed had no list yet; the posted message starts it
                        if (adapter == null)
                            setupListView();
                        else {
                            adapter.notifyDataSetChanged();
                            listView.smoothScrollToPosition(0);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        emptyMessageRes = 0;
    }

    /**
     * Shows a loaded image in an item's view.
     *
     * @param view View of the item
     * @param position Its position in the list
     * @param thumb Image loaded
     */
    protected abstract void bindCell(View view, int position, Bitmap thumb);

    /**
     * Posts a new message.
     *
     * @param name Name of the sender
     * @param content Message being posted
     */
    void postComment(String name, String content) {
        PagedFeedController source = getSource();
        pendingUser = name;
        pendingContent = content;
        source.postComment(name, content);
    }

    /**
     * Tells whether a view shows the item at the given position.
     */
    protected abstract boolean isCellVisible(View view, int position);

    /**
     * Finds the visible view of the item at the given position.
     *
     * @param position Position of the item in the list
     * @return The view or null if it is not visible
     */
    protected View getViewAt(int position) {
        int firstPos = listView.getFirstVisiblePosition();
        int wantedPos = position - firstPos;
        if (firstPos < 0 || wantedPos < 0 || wantedPos >= listView.getChildCount())
            return null;

        View cell = listView.getChildAt(wantedPos);
        return isCellVisible(cell, position) ? cell : null;
    }

    /**
     * Queues an item unless it is already queued.
     *
     * @param item Item to queue
     */
    public void queueItem(ListItem item) {
        if (!queue.contains(item)) {
            queue.offer(item);
            pendingScroll = draining;
        }
    }

    /**
     * Shows a queued item.
     *
     * @param item Item whose view is visible
     */
    protected abstract void showItem(ListItem item);

    @Override
    public void onActionItem(int id) {
        switch (id) {
            case R.id.ab_refresh:
                getSource().isCloseAllowed(getMainActivity());
                break;
            case R.id.ab_compose:
                NameMessageDialog.create(this).show(getFragmentManager(), "");
                break;
            case R.id.ab_option_menu:
                getMainActivity().toggleDrawer();
                break;
            default:
                break;
        }
    }

    /**
     * Updates the "more" footer.
     *
     * @param idle True when not loading
     * @param extraDataError Whether the last request failed
     */
    protected void setLoadingState(boolean idle, boolean extraDataError) {
        this.canLoadMore = idle;
        this.errorShown = extraDataError;

        if (footerView != null) {
            int progressVisibility = idle ? View.GONE : View.VISIBLE;
            int labelResId = idle ? R.string.lbl_more : R.string.lbl_loading;
            if (idle && extraDataError) labelResId = R.string.err_no_extra_data;

            footerView.findViewById(R.id.ucell_progress).setVisibility(progressVisibility);
            ((TextView) footerView.findViewById(R.id.ucell_title)).setText(labelResId);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        active = true;
        draining = true;

        setLoadingState(true, false);

        // Get data source or create one if none is in place
        if (getSource() == null) createSource();
        getSource().registerWith(getMainActivity());
        items = getSource().getItems();
        pageSize = getPageSize();

        setupListView();
    }

    @Override
    public void onDestroyView() {
        active = false;
        if (listView != null) {
            listView.setAdapter(null);
            listView = null;
        }

        adapter = null;
        items = null;
        footerView = null;
        queue.clear();
        super.onDestroyView();
    }

    /**
     * Requests the next batch when the "more" footer is clicked.
     */
    @Override
    public void onItemClick(AdapterView parent, View v, int pos, long id) {
        if (canLoadMore && footerView != null && pos >= pageSize) {
            setLoadingState(false, false);
            getSource().loadNextPage();
        }
    }

    @Override
    public void onScroll(AbsListView view, int first, int count, int total) {
        if (pendingScroll) {
            pendingScroll = false;
            listView.post(this);
        }

        lastVisibleIndex = first + count;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Idle with the "more" footer visible at the bottom?
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !errorShown && canLoadMore &&
                footerView != null && lastVisibleIndex > pageSize &&
                footerView.getBottom() >= listView.getBottom() &&
                (footerView.getTop() + footerView.getBottom()) / 2 <= listView.getBottom()) {

            setLoadingState(false, false);
            getSource().loadNextPage();
        }
    }

    @Override
    public void run() {
        drainQueue();
    }
}
