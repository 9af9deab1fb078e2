/*
 * Lists the pages in the navigation drawer, followed by extra entries. The constructor adds codes
 * 1, 2 and 3, meaning share, info and exit, when the theme allows email sharing, when it has
 * content, and when the customer is authenticated. Positions below getPageSlots map to pages, and
 * the rest index into extraItems. The extras are fixed at construction, so a change of theme or
 * login needs a new adapter.
 */
package mobi.jalvato.android.app;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import mobi.jalvato.android.checkout.CustomerDataStore;
import mobi.jalvato.android.core.AppCore;
import mobi.jalvato.android.core.Page;
import mobi.jalvato.android.core.ThemeSettings;
import mobi.jalvato.android.core.UCell;
import mobi.jalvato.android.gpu1366925.R;

/**
 * Adapter for the navigation drawer: the pages followed by extra items.
 */
class DrawerAdapter extends BaseAdapter {

	final UMainActivity activity;

	/** Extra items shown after the pages on the drawer */
	private ArrayList extraItems = new ArrayList<>();

	/**
	 * Returns the list itself, not a copy, so a caller's change alters getCount and getView.
	 */
	public ArrayList getExtraItems() {
		return extraItems;
	}

	public DrawerAdapter(UMainActivity activity) {
		super();

		this.activity = activity;
		ThemeSettings theme = AppCore.peekInstance().getTheme();

		if (theme != null && (theme.canShareByEmail()))
			extraItems.add(1);
		if (theme != null && (theme.hasContent()))
			extraItems.add(2);
		if (CustomerDataStore.isAuthenticated(activity.getApplicationContext()))
			extraItems.add(3);
	}

	@Override
	public int getCount() {

		// For example, 5 pages with share and exit gives 7 rows.
		return (AppCore.peekInstance().getPageSlots() + extraItems.size());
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

		// Every view this adapter makes is a TextView, so a recycled convertView survives the cast
		// below.
		View view = convertView == null ? new TextView(activity, null,
				R.attr.uniMMItem) : convertView;

		TextView text = (TextView) view;

		String str = "Default Value";
		Drawable icon = null;
		int drawable = 0;

		int itemsNumber = core.getPageSlots();

		if (position < itemsNumber) {

			Page page = core.getPage(position);
			icon = page.getIcon(
					activity.getResources(),
					activity.getResources().getDimensionPixelSize(
							R.dimen.mm_icon_size));
			str = page.getTitle();

		} else {

			int size = activity.getResources().getDimensionPixelSize(
					R.dimen.mm_icon_size);

			// an extra item after the pages
			switch ((int) extraItems.get(position - itemsNumber)) {
			case 1:
				drawable = R.drawable.ic_drawer_share;
				str = activity.getString(R.string.lbl_share);
				break;
			case 2:
				drawable = R.drawable.ic_drawer_info;
				str = activity.getString(R.string.lbl_info);
				break;
			case 3:
				drawable = R.drawable.ic_drawer_exit;
				str = activity.getString(R.string.lbl_exit);
				break;
			// An unknown code gets the launcher icon and keeps the "Default Value" text.
			default:
				drawable = R.drawable.ic_launcher;
				break;
			}

			icon = activity.getResources().getDrawable(drawable);
			// Bounds have to be set by hand because setCompoundDrawables draws with them. Page
			// icons get their size from getIcon's size argument instead.
			icon.setBounds(0, 0, size, size);

		}

		text.setCompoundDrawables(icon, null, null, null);
		text.setText(str);
		// Every row gets the same placement styling from AppCore, whether it is a page or an extra
		// item.
		UCell.applyBackground(text, core.getThemeColors(), 1, 0);

		return text;
	}
}
