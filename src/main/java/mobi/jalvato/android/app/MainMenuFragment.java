/*
 * Shows the main menu as a grid or a list, chosen from AppCore's ListStyle, above a header that is
 * an image when one loads and styled text otherwise. onCreate(Bundle) sets the layout and column count.
 * onActivityCreated(Bundle) marks the fragment visible, fills the header and attaches the activity's menu
 * adapter once per view. onDestroyView() clears both, so the next view builds them again. Clicks at or past
 * getPageSlots are ignored.
 */
package mobi.jalvato.android.app;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import mobi.jalvato.android.cache.HttpBitmapUtils;
import mobi.jalvato.android.core.AppCore;
import mobi.jalvato.android.core.ListStyle;
import mobi.jalvato.android.core.UCell;
import mobi.jalvato.android.gpu1366925.R;

/**
 * Implements Main Menu as UI container fragment.
 */
public class MainMenuFragment extends BaseFragment implements
		AdapterView.OnItemClickListener {

	/**
	 * Guards updateHeader, so calls made while there is no view do nothing.
	 */
	private boolean visible = false;
	private MainMenuAdapter adapter = null;
	private boolean gridMode;
	private int columns = 0;

	@Override
	public int getVisibleActions() {
		return getMainActivity().getDefaultActions();
	}

	void updateHeader() {
		if (visible) {
			final AppCore core = AppCore.peekInstance();
			ImageView imageView = (ImageView) getView().findViewById(
					R.id.mm_img);
			TextView tv = (TextView) getView().findViewById(R.id.mm_txt);
			// header image if one is configured and loads, header text otherwise
			String url = core.getHeaderImageUrl();
			Bitmap b;
			// The bitmap is loaded only for a non-empty URL. A null result falls through to the
			// text header.
			if (url.length() > 0 && (b = HttpBitmapUtils.loadBitmap(url)) != null) {
				// Scales the height to the full screen width while keeping the aspect ratio. A
				// 600x200 image on a 1080-pixel-wide screen gives 200*1080/600 = 360. Multiplying
				// before dividing keeps integer precision.
				int maxHeight = b.getHeight()
						* getResources().getDisplayMetrics().widthPixels
						/ b.getWidth();
				imageView.setMaxHeight(maxHeight);
				imageView.setMinimumHeight(maxHeight);
				// Bounds are adjusted only when the image is shrunk. In the example above 360 <
				// 200 is false, so it stays off.
				imageView.setAdjustViewBounds(maxHeight < b.getHeight());
				imageView.setImageBitmap(b);
				imageView.setVisibility(View.VISIBLE);
				tv.setVisibility(View.GONE);
			} else {
				UCell.applyBackground(tv, core.getThemeColors(), 2, 0);
				UCell.applyTextStyle(tv, core.getThemeColors(), 2);
				tv.setVisibility(View.VISIBLE);
				imageView.setVisibility(View.GONE);
			}
			// The adapter is refreshed after the header changes. It is null before the first
			// onActivityCreated(Bundle) and after onDestroyView().
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Zero keeps BaseFragment.onActivityCreated(Bundle) from showing its placeholder message over the menu.
		emptyMessageRes = 0;
		ListStyle s = AppCore.peekInstance().getStyle();
		gridMode = s.isGrid();
		if (gridMode) {
			// bodyLayout is read by BaseFragment's onCreateView, so the choice here counts
			// only if it is made before that runs.
			bodyLayout = R.layout.main_menu_layout_grid;
			columns = s.getGridColumns();
		} else {
			bodyLayout = R.layout.main_menu_layout_list;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		visible = true;
		UMainActivity activity = getMainActivity();
		// adapter is null only on the first pass or after onDestroyView(), so the adapter and header are never
		// attached twice to the same view.
		if (adapter == null) {
			updateHeader();
			adapter = activity.createMenuAdapter();
			AbsListView body;
			if (gridMode) {
				body = (GridView) getView().findViewById(R.id.mm_body);
				((GridView) body).setNumColumns(columns);
			} else {
				body = (ListView) getView().findViewById(R.id.mm_body);
			}
			UCell.attachList(body,
					adapter, this);
		}
		activity.setCurrentSection(null);
	}

	@Override
	public void onDestroyView() {
		visible = false;
		adapter = null;
		super.onDestroyView();
	}

	/* OnItemClickListener */
	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		// Positions at or past getPageSlots are ignored.
		if (position < AppCore.peekInstance().getPageSlots()) {
			getMainActivity().selectItem(position);
		}
	}

}
