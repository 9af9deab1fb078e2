/*
 * Shows one map page's address, description and image, driven by a MapItem that reports to this
 * fragment as its secondary listener. Once the activity exists, bindItem fills the text and posts
 * run, which waits for the image view to be laid out and then asks the item for an image of that
 * size; a delivered bitmap arrives in onBitmapLoaded and is shown. The attached flag, set in
 * onActivityCreated and cleared in onDestroyView, stops callbacks from touching views after they
 * are gone.
 */
package mobi.jalvato.android.map;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import mobi.jalvato.android.app.BaseFragment;
import mobi.jalvato.android.core.AppCore;
import mobi.jalvato.android.core.UCell;
import mobi.jalvato.android.gpu1366925.R;

/**
 * Displays information about one place and its image
 */
public class MapFragment extends BaseFragment implements Runnable {

    private MapItem item = null;
    private View rootView = null;
    private ImageView imageView = null;
    private boolean attached = false;
    private boolean firstShow = true;

    private int retryDelay = 2;    // milliseconds, doubled on each retry

    @Override
    public int getVisibleActions() {
        // Returns 4 when content sharing is enabled, otherwise no actions.
        return AppCore.peekInstance().isContentShareEnabled() ? 4 : 0;
    }

    MapFragment setItem(MapItem item) {
        this.pageId = item.getCurrentPage();
        this.item = item;

        // Makes this fragment the item's secondary listener, which onPageResult reports to.
        item.setSecondaryListener(this);
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.emptyMessageRes = 0;
        this.bodyLayout = R.layout.umap_body;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.attached = true;
        if (this.item == null) {
            // After recreation the fragment has only its page id, so the item is looked up again.
            setItem(MapItem.findById(this.pageId));
        }
        this.item.registerWith(getMainActivity());
        bindItem();
    }

    private void bindItem() {
        // An empty address means the page data is not loaded or lacked one; onResult calls
        // bindItem again when request 0 succeeds.
        if (this.item.getAddress().length() < 1) {
            return;
        }
        this.rootView = getView().findViewById(R.id.prime);
        UCell.applyBackground(this.rootView, AppCore.peekInstance().getThemeColors(), 1, 0);

        setTextById(R.id.ucell_title, this.item.getAddress());
        setTextById(R.id.ucell_description, this.item.getDescription());

        // Restarts the layout wait at 25, so run retries after 50, 100, 200, 400, 800, 1600 and
        // 3200 ms, about 6.35 s in all, before giving up.
        this.retryDelay = 25;
        this.imageView = (ImageView) this.rootView.findViewById(R.id.ucell_image);
        this.imageView.post(this);
    }

    private void setTextById(int viewId, String text) {
        TextView view = (TextView) this.rootView.findViewById(viewId);
        UCell.setStyledText(view, AppCore.peekInstance().getThemeColors(), 1, text);
    }

    @Override
    public void onResult(int requestId, boolean failed) {
        if (this.attached) {
            if (failed) {
                showError(R.string.err_no_data);
            } else if (requestId == 0) {
                bindItem();
            }
        }
    }

    @Override
    public void onBitmapLoaded(int requestId, Bitmap image) {
        if (this.attached) {
            if (image == null) {
                showError(R.string.err_no_data);
            } else {
                showImage(image);
            }
        }
    }

    @Override
    public void onActionItem(int itemId) {
        if (itemId == R.id.ab_share && this.item != null) {
            if (this.item.getAddress().length() > 0) {
                getMainActivity().shareText(item.getDescription(), this.item.getAddress());
            }
        }
        if (itemId == R.id.ab_option_menu) {
            getMainActivity().toggleDrawer();
        }
    }

    private void showImage(Bitmap image) {
        setProgressVisible(false);
        this.imageView.setImageBitmap(image);
        this.rootView.setVisibility(View.VISIBLE);

        // Only the first image shown animates in.
        if (this.firstShow) {
            this.firstShow = false;
            this.rootView.startAnimation(AnimationUtils.makeInChildBottomAnimation(getActivity()));
        }

        notifyPageChanged();
    }

    @Override
    public void onDestroyView() {
        this.attached = false;
        this.rootView = null;
        this.imageView = null;

        // Views are dropped before the superclass tears down, and any pending run post sees
        // attached false and does nothing.
        super.onDestroyView();
    }

    @Override
    public void run() {
        if (this.attached) {
            int height = this.imageView.getHeight();

            // waits until the image view has been laid out
            if (height > 0) {
                if (this.imageView.getDrawable() == null) {
                    int width = this.imageView.getWidth();
                    // With caching on, a square screen-width image is requested instead of the
                    // view's size, matching the size MapItem requests at construction.
                    if (AppCore.peekInstance().isCacheEnabled()) {
                        width = UCell.getScreenWidth();
                        height = width;
                    }

                    // Request 1 makes MapItem fetch the image from the returned URL.
                    this.item.loadImage(1, width, height);
                }
            } else if (this.retryDelay <= 1600) {
                this.imageView.postDelayed(this, this.retryDelay *= 2);
            }
        }
    }

}
