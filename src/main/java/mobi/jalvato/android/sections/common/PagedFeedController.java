package mobi.jalvato.android.sections.common;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashSet;

import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.cache.HttpBitmapUtils;
import mobi.jalvato.android.core.AppCore;
import mobi.jalvato.android.core.ListItem;
import mobi.jalvato.android.core.Page;

import org.json.JSONObject;

/**
 * Controls a page of content loaded from the server in numbered batches.
 */
public class PagedFeedController extends FeedController
{
    /** Items loaded so far. */
    protected final ArrayList items = new ArrayList();

    private boolean lastPage = false;
    private boolean refreshable = false;
    private boolean postable = false;
    private int pageIndex = 0;

    /** Cells built from the items. */
    protected final ArrayList cells;

    /**
     * Initializes the controller and requests the first batch.
     *
     * @param pageSource Page being controlled
     * @param cellList List to hold the cells
     */
    public PagedFeedController(Page pageSource, ArrayList cellList)
    {
        super(pageSource);
        cells = cellList;
        loadNextPage();
    }

    /**
     * Posts a new message.
     *
     * @param name Name of the sender
     * @param content Message being posted
     */
    public void postComment(String name, String content)
    {
        StringBuilder bd = pageSource.buildUrl("post").append("&user=").append(Uri.encode(name))
                .append("&content=").append(Uri.encode(content));
        AppCore.peekInstance().postRequest(1, bd.toString(), null, 2, this);
    }

    /**
     * Appends extra parameters to a batch request.
     *
     * @param sb StringBuilder holding the request URL
     */
    public void appendParams(StringBuilder sb)
    {
    }

    protected void collectKeys(HashSet keys)
    {
    }

    /**
     * Adds the image URLs of all loaded items to a set.
     */
    protected void addUrls(HashSet urls, int firstMaxWidth, int firstMaxHeight, int firstImageMode,
                           int secondMaxWidth, int secondMaxHeight, int secondImageMode)
    {
        for (Object obj : items)
        {
            ListItem next = (ListItem) obj;
            if (next.getThumb().length() > 0)
                urls.add(HttpBitmapUtils.buildImageUrl(next.getThumb(), firstMaxWidth, firstMaxHeight, firstImageMode));
            if (next.getImage().length() > 0)
                urls.add(HttpBitmapUtils.buildImageUrl(next.getImage(), secondMaxWidth, secondMaxHeight, secondImageMode));
        }
    }

    /**
     * Adds a new item to the loaded ones.
     *
     * @param item Item to add
     */
    public void addItem(ListItem item)
    {
        pageSource.setMaxLimit(0);
        if (!lastPage) items.remove(items.size() - 1);
        ListItem.appendCells(items, cells, item);
    }

    /**
     * Stores a received batch and tells the listeners whether the request failed.
     *
     * @param typeId 0 for a batch request, 1 for a posted message
     * @param result Web server's JSON-based response
     */
    @Override
    public void onPageResult(int typeId, JSONObject result)
    {
        boolean flag = true;
        switch (typeId)
        {
        case 0:
        {
            int prev = items.size();
            if (result == null)
            {
                // Nothing received: this page has to be requested again
                --pageIndex;
            }
            else
            {
                ListItem.appendJsonCells(items, cells, result);

                lastPage = ListItem.isLastPage(result);
                refreshable = ListItem.isRefreshable(result);
                postable = ListItem.isPostable(result);
            }

            // Failed if no items were added
            flag = items.size() == prev;

            if (!flag && prev < 1)
            {
                HashSet keys = AppCore.peekInstance().getSessionIds();
                if (keys != null)
                {
                    collectKeys(keys);
                }
            }
            break;
        }
        case 1:
            flag = result == null;
            break;
        }

        deliverFlag(getListener(), typeId, flag);
        deliverFlag(getSecondaryListener(), typeId, flag);
    }

    /**
     * @param activity Instance of the current activity
     * @return Always false
     */
    public boolean isCloseAllowed(UMainActivity activity)
    {
        return false;
    }

    /**
     * @return The items loaded so far
     */
    public ArrayList getItems()
    {
        return items;
    }

    /**
     * @return The cells built from the items
     */
    public ArrayList getCells()
    {
        return cells;
    }

    /**
     * Indicates whether the last batch has been loaded.
     *
     * @return True if there are no more batches
     */
    public boolean isLastPage()
    {
        return lastPage;
    }

    /**
     * @return True if the last response marked the page as refreshable
     */
    public boolean isRefreshable()
    {
        return refreshable;
    }

    /**
     * @return True if the last response allows posting to the page
     */
    public boolean isPostable()
    {
        return postable;
    }

    /**
     * Requests the next batch of items unless the last one was already loaded.
     *
     * @return False if there are no more batches, true otherwise
     */
    public boolean loadNextPage()
    {
        if (!lastPage)
        {
            StringBuilder bd = pageSource.buildUrl(null).append("&page=").append(++pageIndex);
            appendParams(bd);
            boolean append = pageSource.getMaxLimit() < pageIndex;
            if (append) pageSource.setMaxLimit(pageIndex);

            AppCore.peekInstance().postRequest(0, bd.toString(), pageSource.getKeyFor(pageIndex),
                    append ? 1 : 0, this);
            return true;
        } else return false;
    }
}
