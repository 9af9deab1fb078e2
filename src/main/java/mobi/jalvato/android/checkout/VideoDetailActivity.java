/*
 * Hosts a pager of product details fed by a ProductDescriptionList, and plays each item's media
 * either in place through AudioPlayer with a MediaController or in an external app. Taps from the
 * adapter and its web client reach playCurrentItem, which dispatches on item type to playVideo,
 * playAudio or openLink; the first two funnel into openMedia and then startPlayback. The media
 * callbacks create, reveal or drop the controller and drive the overlay through updateOverlay.
 * onPause tears down the controller, the player and the cached overlay, so the next use starts
 * fresh.
 */
package mobi.jalvato.android.checkout;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import mobi.jalvato.android.core.AppCore;
import mobi.jalvato.android.core.ListItem;
import mobi.jalvato.android.core.UCell;
import mobi.jalvato.android.gpu1366925.R;
import mobi.jalvato.android.sections.common.PagedFeedController;
import mobi.jalvato.android.sections.common.PagedFeedFragment;

/**
 * Detail view controller.
 */
public class VideoDetailActivity extends PagedFeedFragment
	implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

	/**
	 * Set by attachSource and used by the adapter's buy buttons to open checkout.
	 */
	ProductDescriptionList         detailSource    = null;
	private AudioPlayer            _player         = null;
	/**
	 * Created in onPrepared and dropped on completion or pause; ControllerRevealTask reads it
	 * directly.
	 */
	MediaController                _controller     = null;
	private   ViewGroup            _overlay        = null;

	/**
	 * Starts audio playback.
	 * 
	 * @param index  Item ordinal number.
	 */
	private void startPlayback(int index, String address) {
		// Repeating the current item's index does not restart playback: it only re-shows a hidden
		// controller, and not while the player is still preparing.
		if (_player != null) {
			if (index == _player.getId()) {
				if (_controller != null && !_controller.isShowing() && !_player.isPreparing()) {
					_controller.show();
				}
				return;
			}
			_player.stop();
		}
		_player = AudioPlayer.create(index, address, this);
		// A null player from create turns on the failure part (bit 2); otherwise the first part
		// (bit 1) shows while preparing.
		updateOverlay(_player == null ? 2 : 1);
	}

	/**
	 * Opens an internal web browser window.
	 * 
	 * @param url HTTP[S] address.
	 */
	private void openLink(String url) {
		if (url.length() > 0) {
			Uri uri = Uri.parse(url);
			// Addresses without a "v" query parameter are rebuilt from the last path segment, e.g.
			// ".../embed/abc" becomes "watch?v=abc".
			if (uri.getQueryParameter("v") == null) {
				String id = uri.getLastPathSegment();
				url = "http://m.youtube.com/watch?v=" + id;
			}
			getMainActivity().openLink(url, null);
		}
	}

	/**
	 * Plays media in place or with an external player.
	 * 
	 * @param index    Item ordinal number.
	 * @param address  Resource address.
	 * @param thumb    Thumb-nail image address.
	 * @param mime     Content type mask.
	 * @param flag     Media kind.
	 * @param local    In-place playback switch.
	 * @return true, if playback was started.
	 */
	private boolean openMedia(int index, String address, String thumb, String mime, int flag, boolean local) {
		// An empty address does nothing and returns false, which lets playCurrentItem fall back
		// from audio to video.
		if (address.length() > 0) {
			if (local) {
				startPlayback(index, address);
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(address), mime);
				startActivity(intent);
			}
			return true;
		}
		return false;
	}

	/**
	 * Factors video-clip address depending on application settings.
	 * 
	 * @param item Current data item.
	 */
	private boolean playVideo(ListItem item) {
		AppCore core = AppCore.peekInstance();
		String address = item.getVideo();
		// When sharing is off, the clip goes through the media API with the original address
		// URL-encoded. The screen size is forced even by "& 65534", e.g. 1081 becomes 1080.
		if (!core.isContentShareEnabled()) {
			StringBuilder query = new StringBuilder(256);
			query.append(core.getMediaApi()).append("video.php?profile=android&url=");
			query.append(Uri.encode(address));
			query.append("&s=").append(UCell.getScreenWidth() & 65534).append('x').append(UCell.getScreenHeight() & 65534);
			address = query.toString();
		}
		return openMedia(item.getPosition(), address, null, "video/*", 2, false);
	}

	/**
	 * Routes media playout depending on Android version.
	 * 
	 * @param item Current data item.
	 */
	private boolean playAudio(ListItem item) {
		// Plays in place from SDK 8 on, and through an external viewer below that.
		return openMedia(item.getPosition(), item.getAudio(), item.getImage(),
			"audio/*", 1, android.os.Build.VERSION.SDK_INT >= 8);
	}

	/**
	 * Shows/hides overlay parts by state bits.
	 * 
	 * @param flag State switch.
	 */
	void updateOverlay(int flag) {
		// Does nothing while the fragment is inactive, since the view may not be attached.
		if (!active) {
			return;
		}
		// The overlay is looked up once and pushed below the tab strip by a top margin equal to
		// the strip's bottom; onPause clears it so the margin is recomputed.
		if (_overlay == null) {
			_overlay = (ViewGroup)getView().findViewById(R.id.overlay);
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)_overlay.getLayoutParams();
			params.setMargins(0, pager.findViewById(R.id.strip).getBottom(), 0, 0);
			_overlay.setLayoutParams(params);
		}
		// Bit 1 controls child 0 and bit 2 controls child 1. Example: flag 2 shows only child 1,
		// and flag 0 hides the whole overlay.
		_overlay.getChildAt(0).setVisibility((flag & 1) != 0 ? View.VISIBLE : View.GONE);
		_overlay.getChildAt(1).setVisibility((flag & 2) != 0 ? View.VISIBLE : View.GONE);
		_overlay.setVisibility(flag == 0 ? View.GONE : View.VISIBLE);
	}

	@Override
	public int getVisibleActions() {
		return AppCore.peekInstance().isContentShareEnabled() ? 4 : 0;
	}

	@Override
	protected void createSource() {
		attachSource(ProductDescriptionList.findById(pageId), -1);
	}

	@Override
	protected PagedFeedController getSource() {
		return detailSource;
	}

	@Override
	protected PagerAdapter createAdapter() {
		return new DetailPagerAdapter(this);
	}

	/**
	 * Registers this fragment with the list and returns it so calls can be chained.
	 */
	VideoDetailActivity attachSource(ProductDescriptionList list, int position) {
		pageId     = list.getCurrentPage();
		detailSource = list;
		pendingPosition = position;
		list.setSecondaryListener(this);
		return this;
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		emptyMessageRes = 0;
		bodyLayout  = R.layout.udetail_pager;
	}

	@Override
	protected boolean isCellDone(ListItem item) {
		return item.getDescriptionHtml().length() > 0 && !AppCore.peekInstance().isCacheEnabled();
	}

	boolean playCurrentItem() {
		if (pager != null) {
			int position = pager.getCurrentItem();
			// Positions on the trailing more pages are ignored.
			if (position < cells.size()) {
				ListItem item = (ListItem) cells.get(position);
				// Dispatch by item media type
				switch (item.getType()) {
				case 3:
					playVideo(item);
					break;
				case 5:
					openLink(item.getVideo());
					break;
				case 6:
					// Type 6 tries audio first and falls back to video only when the audio address
					// is empty; unknown types do nothing.
					if (!playAudio(item)) {
						playVideo(item);
					}
					break;
				case 7:
					playAudio(item);
					break;
				}
			}
		}
		// Always true, including when nothing was played, so the web client always cancels the
		// WebView's own navigation.
		return true;
	}

	@Override
	public void onActionItem(int key) {
		if (key == R.id.ab_share) {
			openCurrentItem();
		}
		if (key == R.id.ab_option_menu) {
			getMainActivity().toggleDrawer();
		}
	}

	/**
	 * Releases the controller after playback.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Drops both references so the next startPlayback creates a fresh player and onPrepared
		// builds a new controller.
		if (_controller != null) {
			_controller.hide();
			_controller = null;
		}
		_player = null;
	}

	/**
	 * Shows the failure overlay.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		updateOverlay(2);
		// Shows the failure overlay and returns false, so the error is reported as not handled.
		return false;
	}

	/**
	 * Delay decorations and anchor player to the Tabs bar.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		// A callback that arrives after pause is ignored.
		if (!active) {
			return;
		}
		if (_controller == null) {
			_controller = new MediaController(getActivity());
			// The controller is anchored to the tab strip.
			_controller.setAnchorView(pager.findViewById(R.id.strip));
		}
		_controller.setMediaPlayer(_player);
		// The reveal is posted rather than run now, so it runs after the current work on the
		// pager's queue.
		pager.post(new ControllerRevealTask(this));
	}

	@Override
	public void onPause() {
		if (_controller != null) {
			_controller.hide();
			_controller = null;
		}
		if (_player != null) {
			_player.stop();
			_player = null;
		}
		// Reset so updateOverlay finds the view again and re-applies the margin after the view is
		// recreated.
		_overlay = null;
		super.onPause();
	}
}
