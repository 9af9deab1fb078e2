/*
 * Shows the items of a DetailImageList one per pager page and plays the current item's media.
 * Video goes to an external viewer by intent, YouTube links open through the main activity, and
 * audio streams in place through a StreamPlayer. StreamPlayer forwards its callbacks to the
 * MediaPlayer listener methods here, which drive the overlay and attach a MediaController once
 * prepared. onPause hides the controller, stops the player and drops the cached overlay.
 */
package mobi.jalvato.android.detail;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import mobi.jalvato.android.core.AppCore;
import mobi.jalvato.android.core.ListItem;
import mobi.jalvato.android.core.UCell;
import mobi.jalvato.android.sections.common.PagedFeedController;
import mobi.jalvato.android.sections.common.PagedFeedFragment;
import mobi.jalvato.android.gpu1366925.R;

/**
 * Shows the items of a {@link DetailImageList} on a pager below the strip
 */
public class DetailPagerFragment extends PagedFeedFragment implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    private DetailImageList list = null;
    private StreamPlayer player = null;
    private ViewGroup overlay = null;
    MediaController controller = null;

    @Override
    protected void createSource() {
        // Rebuilt from the stored page id alone, so -1 is passed as the pending position.
        attachList(DetailImageList.find(pageId), -1);
    }

    @Override
    protected PagerAdapter createAdapter() {
        return new DetailPagerAdapter(this);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        emptyMessageRes = 0;
        bodyLayout = R.layout.udetail_pager;
    }

    @Override
    public int getVisibleActions() {
        return AppCore.peekInstance().isContentShareEnabled() ? 4 : 0;
    }

    @Override
    protected PagedFeedController getSource() {
        return list;
    }

    @Override
    protected boolean isCellDone(ListItem item) {
        // Items with an HTML body are shown in a web view
        return item.getDescriptionHtml().length() > 0 && !AppCore.peekInstance().isCacheEnabled();
    }

    /**
     * Attaches an image list instance to the fragment, using the current page for display
     */
    DetailPagerFragment attachList(DetailImageList list, int position) {
        pageId = list.getCurrentPage();
        this.list = list;
        pendingPosition = position;
        // Registers through setSecondaryListener, while CellListFragment uses setListener on the
        // same list.
        list.setSecondaryListener(this);
        return this;
    }

    /**
     * Shows different view layers depending on the situation
     */
    void updateOverlay(int flags) {
        if (active) {
            // The overlay is looked up once and pushed down to the strip's bottom edge so it
            // covers the pages but not the strip.
            if (overlay == null) {
                overlay = (ViewGroup) getView().findViewById(R.id.overlay);
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) overlay.getLayoutParams();
                params.setMargins(0, pager.findViewById(R.id.strip).getBottom(), 0, 0);
                overlay.setLayoutParams(params);
            }
            // Bit 1 shows the first overlay child, bit 2 the second, and 0 hides the whole
            // overlay; playStream passes 1 while a stream prepares and 2 when it could not start,
            // and onError passes 2.
            overlay.getChildAt(0).setVisibility((flags & 1) == 0? View.GONE : View.VISIBLE);
            overlay.getChildAt(1).setVisibility((flags & 2) == 0? View.GONE : View.VISIBLE);
            overlay.setVisibility(flags == 0? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Tries to start the playback of a given audio or video clip
     */
    private boolean openMedia(int position, String src, String image, String type, int flags, boolean isAudio) {
        boolean success = false;
        // An empty source returns false, which lets item type 6 fall back from audio to video.
        if (src.length() > 0) {
            if (isAudio) {
                // Audio streams inside the app; other media go to whatever activity handles the
                // MIME type.
                playStream(position, src);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(src), type);
                startActivity(intent);
            }
            success = true;
        }
        return success;
    }

    /**
     * Tries to stream a given clip without user interaction
     */
    private void playStream(int position, String src) {
        if (player != null) {
            // Asking again for the clip already loaded only brings back the controller, and not
            // while it is still preparing.
            if (position == player.getId()) {
                if (controller != null && !controller.isShowing() && !player.isPreparing()) {
                    controller.show();
                }
                return;
            }
            player.stop();
        }
        player = StreamPlayer.create(position, src, this);
        updateOverlay(player == null? 2 : 1);
    }

    private boolean playAudio(ListItem item) {
        // Streaming in place is attempted only at SDK level 8 or above; older devices get an
        // intent instead.
        return openMedia(item.getPosition(), item.getAudio(), item.getImage(), "audio/*", 1, Build.VERSION.SDK_INT >= 8);
    }

    private boolean playVideo(ListItem item) {
        AppCore appCore = AppCore.peekInstance();
        String src = item.getVideo();
        // When sharing is off, the source is wrapped in a media API URL carrying the encoded
        // original and the screen size with each side rounded down to even, so 1081x1921 becomes
        // 1080x1920.
        if (!appCore.isContentShareEnabled()) {
            StringBuilder url = new StringBuilder(256);
            url.append(appCore.getMediaApi()).append("video.php?profile=android&url=");
            url.append(Uri.encode(src)).append("&s=");
            url.append(UCell.getScreenWidth() & 0xfffe).append('x');
            url.append(UCell.getScreenHeight() & 0xfffe);
            src = url.toString();
        }
        return openMedia(item.getPosition(), src, null, "video/*", 2, false);
    }

    private void openYouTube(String url) {
        if (url.length() > 0) {
            Uri youTube = Uri.parse(url);
            if (youTube.getQueryParameter("v") == null) {
                // Without a "v" parameter, the last path segment is taken as the video id
                url = "http://m.youtube.com/watch?v=" + youTube.getLastPathSegment();
            }
            getMainActivity().openLink(url, null);
        }
    }

    /**
     * Plays the clip of the item shown at the current pager position
     */
    boolean playCurrentItem() {
        if (pager != null) {
            int position = pager.getCurrentItem();
            if (position < cells.size()) {
                ListItem item = (ListItem) cells.get(position);
                switch (item.getType()) {
                    case 3:
                        playVideo(item);
                        break;
                    case 5:
                        openYouTube(item.getVideo());
                        break;
                    case 6:
                        if (!playAudio(item))
                            playVideo(item);
                        break;
                    case 7:
                        playAudio(item);
                        break;
                }
            }
        }
        // Always reports true, which DetailWebViewClient passes back to the WebView as handled.
        return true;
    }

    @Override
    public void onActionItem(int menuItem) {
        if (menuItem == R.id.ab_share) {
            openCurrentItem();
        }
        if (menuItem == R.id.ab_option_menu) {
            getMainActivity().toggleDrawer();
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // Called by StreamPlayer after its MediaPlayer is released, whether playback ended, failed
        // to start or was stopped; both references are dropped so the next playStream starts
        // fresh.
        if (controller != null) {
            controller.hide();
            controller = null;
        }
        this.player = null;
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        updateOverlay(2);
        // Returning false makes MediaPlayer call onCompletion next, so an error also ends in
        // release.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        if (active) {
            if (controller == null) {
                controller = new MediaController(getActivity());
                controller.setAnchorView(pager.findViewById(R.id.strip));
            }
            // The controller drives the StreamPlayer wrapper, not the raw MediaPlayer passed in.
            controller.setMediaPlayer(this.player);
            // Showing is posted to the pager's queue and done by ShowControllerTask, which
            // rechecks active.
            pager.post(new ShowControllerTask(this));
        }
    }

    @Override
    public void onPause() {
        if (controller != null) {
            controller.hide();
            controller = null;
        }
        if (player != null) {
            player.stop();
            player = null;
        }
        overlay = null;
        super.onPause();
    }
}
