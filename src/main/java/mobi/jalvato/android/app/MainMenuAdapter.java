/*
 * Supplies one view per page of the main menu. It counts pages with AppCore.getPageSlots and
 * takes each icon and title from getPage(position). Grid mode inflates a SquareView item layout
 * and styles it once, when it is created; list mode uses a styled TextView with the icon on the
 * left. getItem returns null, so callers work by position.
 */
package mobi.jalvato.android.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mobi.jalvato.android.core.AppCore;
import mobi.jalvato.android.core.ListStyle;
import mobi.jalvato.android.core.Page;
import mobi.jalvato.android.core.SquareView;
import mobi.jalvato.android.core.UCell;
import mobi.jalvato.android.gpu1366925.R;

class MainMenuAdapter extends BaseAdapter {

	final UMainActivity activity;
	ListStyle settings;
	int itemLayout;

	public MainMenuAdapter(UMainActivity activity) {
		super();
		this.activity = activity;
		// The three-column item layout is the default, and only exactly 2 columns switches it. Any
		// other count, or list mode, keeps grid_3.
		itemLayout = R.layout.main_menu_item_layout_grid_3;
		settings = AppCore.peekInstance().getStyle();
		if (settings.isGrid()) {
			switch (settings.getGridColumns()) {
			case 2:
				itemLayout = R.layout.main_menu_item_layout_grid_2;
				break;
			default:
				break;
			}
		}
	}

	@Override
	public int getCount() {
		return AppCore.peekInstance().getPageSlots();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppCore core = AppCore.peekInstance();
		Page page = core.getPage(position);
		// The icon is requested at the mm_icon_size dimension in pixels.
		Drawable icon = page.getIcon(activity.getResources(), activity.getResources()
				.getDimensionPixelSize(R.dimen.mm_icon_size));
		String caption = page.getTitle();
		View result = null;
		if (settings.isGrid()) {
			Context context = activity.getApplicationContext();
			new SquareView(context);
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ImageView iv;
			TextView tv;
			// Colour, shadow and icon size are applied only to new views. Recycled views keep
			// them, which works because the settings do not vary by position.
			if (convertView == null) {
				SquareView grid = (SquareView) inflater.inflate(
						itemLayout, null);
				result = grid;
				iv = (ImageView) grid.findViewById(R.id.grid_page_icon);
				tv = (TextView) grid.findViewById(R.id.grid_page_title);
				// getTextColor has to return a string Color.parseColor accepts, such as "#RRGGBB",
				// or this throws IllegalArgumentException.
				tv.setTextColor(Color.parseColor(settings
						.getTextColor()));
				if (!settings.hasBackground()) {
					grid.setBackground(null);
					tv.setShadowLayer(1, 0, 0,
							Color.parseColor("#888888"));
				}
				if (!settings.isShowText()) {
					tv.setVisibility(View.GONE);
					// proportionally enlarge icon to suit for hidden text
					ViewGroup.LayoutParams ivlp = iv.getLayoutParams();
					// When text is hidden, the icon becomes square from its height and grows by 10
					// percent: a height of 100 gives round(110.0) = 110 for both width and height.
					ivlp.width = ivlp.height = (int) Math
							.round((1.1 * ivlp.height));
				}
			} else {
				result = convertView;
				SquareView grid = (SquareView) result;
				tv = (TextView) grid.findViewById(R.id.grid_page_title);
				iv = (ImageView) grid.findViewById(R.id.grid_page_icon);
			}
			// Text and icon are set on both new and recycled views because they differ per
			// position.
			tv.setText(caption);
			iv.setImageDrawable(icon);

		} else {
			TextView text;
			if (convertView != null) {
				result = convertView;
				text = (TextView) result;
			} else {
				// uniMMItem is passed as the default style attribute, so the list item takes its
				// look from the theme.
				text = new TextView(activity, null, R.attr.uniMMItem);
				result = text;
			}
			// setCompoundDrawables draws the drawable with its current bounds, unlike the
			// intrinsic-bounds variant.
			text.setCompoundDrawables(icon, null, null, null);
			text.setText(caption);
			UCell.applyBackground(text, core.getThemeColors(), 1, 0);
		}
		return result;
	}
}
