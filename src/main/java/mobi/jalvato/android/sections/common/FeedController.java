package mobi.jalvato.android.sections.common;

import android.graphics.Bitmap;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import java.lang.ref.WeakReference;

import mobi.jalvato.android.app.BaseFragment;
import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.cache.BitmapCallback;
import mobi.jalvato.android.cache.JsonCallback;
import mobi.jalvato.android.core.AppCore;
import mobi.jalvato.android.core.Page;

import org.json.JSONObject;

/**
 * Controls a page of content available online.
 */
public class FeedController implements BitmapCallback, JsonCallback
{
    /**
     * Page being controlled by this one.
     */
    protected final Page pageSource;

    private WeakReference listenerRef = null;
    private WeakReference secondaryListenerRef = null;

    /**
     * Initializes the controller and registers it with the page.
     *
     * @param pageSource The page being controlled
     */
    public FeedController(Page pageSource)
    {
        (this.pageSource = pageSource).setController(this);
    }

    /**
     * Fetches the controller of a page from the current AppCore instance.
     *
     * @return The page's FeedController instance
     */
    public static FeedController forPage(int index)
    {
        return AppCore.peekInstance().getPage(index).getController();
    }

    /**
     * Replaces the fragment shown on this activity with the desired one.
     *
     * @param activity Activity to have its views changed
     * @param fragment Instance of the fragment to switch to
     * @param flags Desired view mode flags
     */
    public static void showFragment(UMainActivity activity, Fragment fragment, int flags)
    {
        activity.toString();
        fragment.toString();

        activity.showFragment(fragment, flags);
    }

    /**
     * Shows a detail fragment on the given activity.
     *
     * @param activity Application activity in which to show some detail
     * @param fragment New view to show on top
     */
    public static void showDetail(UMainActivity activity, DialogFragment fragment)
    {
        activity.showPanel(fragment);
    }

    /**
     * Notifies the activity holding the given fragment that the server's version is not supported.
     *
     * @param fragment Fragment whose activity is notified
     * @return true on success, false if there is no fragment or activity
     */
    private boolean notifyUnsupportedVersion(BaseFragment fragment)
    {
        // Fetch activity holding this fragment
        UMainActivity activity;
        if (fragment == null || (activity = fragment.getMainActivity()) == null) return false;

        activity.checkUpdate(true);

        return true;
    }

    /**
     * Fetches the index of the page being controlled.
     * @return Index of the page
     */
    public int getCurrentPage()
    {
        return pageSource.getIndex();
    }

    /**
     * Passes a downloaded image to the listener matching the operation type.
     *
     * @param opType Operation type, 0 for the primary listener, 1 for the secondary one
     * @param offset Item identifier
     * @param resultImage Bitmap read
     */
    @Override
    public void onBitmap(int opType, int offset, Bitmap resultImage)
    {
        switch (opType)
        {
            case 0:
                deliverBitmap(getListener(), offset, resultImage);
                break;
            case 1:
                deliverBitmap(getSecondaryListener(), offset, resultImage);
                break;
        }
    }

    /**
     * Requests an image for the primary listener.
     *
     * @param position Item identifier passed back with the result
     * @param uri URL to fetch
     * @param width Desired width
     * @param height Desired height
     * @param imageMode Image mode
     */
    public void requestImage(int position, String uri, int width, int height, int imageMode)
    {
        AppCore.peekInstance().postTask(0, position, uri, width, height, imageMode, this);
    }

    /**
     * Receives the server's response to a request.
     *
     * @param typeId Operation type
     * @param result The web server's response
     */
    @Override
    public final void onJson(int typeId, JSONObject result)
    {
        AppCore core = AppCore.peekInstance();
        if (!core.isVersionSupported(result)) {
            if (!notifyUnsupportedVersion(getListener())) notifyUnsupportedVersion(getSecondaryListener());
        } else {
            onPageResult(typeId, result);
            core.releaseSession();
        }
    }

    /**
     * Shows a new BaseFragment for this controller's page.
     *
     * @param activity Instance of the main activity
     */
    public void openFirstPage(UMainActivity activity)
    {
        showFragment(activity, new BaseFragment(), pageSource.getStatus());
    }

    /**
     * Sets the fragment notified of results of requests.
     *
     * @param listener Primary listener for all callbacks being received
     */
    public void setListener(BaseFragment listener)
    {
        listenerRef = new WeakReference<BaseFragment>(listener);
    }

    /**
     * Passes a downloaded image to a listener.
     *
     * @param listener Listener to receive the image, may be null
     * @param offset Item identifier
     * @param resultImage Image read
     */
    protected void deliverBitmap(BaseFragment listener, int offset, Bitmap resultImage)
    {
        if (listener != null) listener.onBitmapLoaded(offset, resultImage);
    }

    /**
     * Passes the result of a request to a listener.
     *
     * @param listener Listener to receive the result, may be null
     * @param sessionType Type of the request
     * @param result Whether the request failed
     */
    protected void deliverFlag(BaseFragment listener, int sessionType, boolean result)
    {
        if (listener != null) listener.onResult(sessionType, result);
    }

    /**
     * Fetches the primary listener.
     *
     * @return The listening fragment or null
     */
    protected BaseFragment getListener()
    {
        return listenerRef == null ? null : (BaseFragment) listenerRef.get();
    }

    /**
     * Requests an image for the secondary listener.
     *
     * @param position Item identifier passed back with the result
     * @param uri URL to fetch
     * @param width Desired width
     * @param height Desired height
     * @param imageMode Image mode
     */
    public void requestSecondaryImage(int position, String uri, int width, int height, int imageMode)
    {
        AppCore.peekInstance().postTask(1, position, uri, width, height, imageMode, this);
    }

    /**
     * Handles a response from a server with a supported version.
     *
     * @param typeId Type of the request
     * @param result Web server's JSON-based response
     */
    protected void onPageResult(int typeId, JSONObject result)
    {
    }

    /**
     * Registers this controller's page with the activity.
     *
     * @param activity Instance of the currently active activity
     */
    public final void registerWith(UMainActivity activity)
    {
        activity.setCurrentSection(pageSource);
    }

    /**
     * Sets the secondary fragment notified of results of requests.
     *
     * @param listener Secondary Fragment to receive session callbacks
     */
    public void setSecondaryListener(BaseFragment listener)
    {
        secondaryListenerRef = new WeakReference<BaseFragment>(listener);
    }

    /**
     * Fetches the secondary listener.
     *
     * @return Fragment being used as a secondary listener or null
     */
    protected BaseFragment getSecondaryListener()
    {
        return secondaryListenerRef == null ? null : (BaseFragment) secondaryListenerRef.get();
    }
}
