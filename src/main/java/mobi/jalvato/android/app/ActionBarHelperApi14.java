/*
 * Drives the platform ActionBar. initActionBar enables the home button with the up indicator, and
 * titles go straight to the bar. setDisplayOptions stores a bit mask and calls activity.supportInvalidateOptionsMenu() only
 * when the mask changes. addMenuItems then adds one always-visible item for each set bit, plus an
 * option-menu item that is added every time.
 */
package mobi.jalvato.android.app;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import mobi.jalvato.android.gpu1366925.R;

/**
 * Implementation for Ice Cream Sandwich (API Level 14+) devices.
 */
public class ActionBarHelperApi14 extends ActionBarHelper {

	/**
	 * Bit mask of visible action items: 1 is info, 2 refresh, 4 share and 8 compose. Zero shows
	 * none of them.
	 */
	private int menuFlags = 0;

	protected ActionBarHelperApi14(BaseActivity activity) {
		super(activity);
	}

	@TargetApi(14)
	private void addMenuItem(Menu menu, int id, int title, int icon, int flags,
			int mask) {
		// Adds nothing unless the mask bit is set. For example, flags 5 with mask 4 gives 4, so
		// share is added, while mask 2 gives 0 and refresh is skipped.
		if ((flags & mask) != 0) {
			MenuItem item = menu.add(0, id, 0, title);
			item.setIcon(icon);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}

	@Override
	@TargetApi(14)
	protected int getHomeId() {
		// Menu clicks carrying this id are routed by BaseActivity to onHomeSelected instead of
		// onActionItemSelected.
		return android.R.id.home;
	}

	@Override
	@TargetApi(14)
	protected void setDisplayOptions(int options) {
		// An unchanged mask returns early, so repeated calls with the same options do not call
		// activity.supportInvalidateOptionsMenu() again.
		if (menuFlags != options) {
			menuFlags = options;
			activity.supportInvalidateOptionsMenu();
		}
	}

	@Override
	@TargetApi(14)
	protected void initActionBar(Bundle savedInstanceState) {
		ActionBar actionBar = activity.getActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	@TargetApi(14)
	protected void addMenuItems(Menu menu) {
		addMenuItem(menu, R.id.ab_info, R.string.lbl_info,
				R.drawable.ic_menu_info, menuFlags, 1);
		addMenuItem(menu, R.id.ab_refresh, R.string.lbl_refresh,
				R.drawable.ic_menu_refresh, menuFlags, 2);
		addMenuItem(menu, R.id.ab_share, R.string.lbl_share,
				R.drawable.ic_menu_share, menuFlags, 4);
		addMenuItem(menu, R.id.ab_compose, R.string.lbl_compose,
				R.drawable.ic_menu_compose, menuFlags, 8);
		// Passing 16 as both flags and mask makes the test always true, so this item does not
		// depend on menuFlags.
		addMenuItem(menu, R.id.ab_option_menu, R.string.lbl_compose,
				R.drawable.ic_menu_menu, 16,
				16);
	}

	@Override
	@TargetApi(14)
	protected void setTitle(CharSequence title, int color) {
		activity.getActionBar().setTitle(title);
	}

	@Override
	@TargetApi(14)
	protected void setHomeUpEnabled(boolean enable) {
		activity.getActionBar().setDisplayHomeAsUpEnabled(enable);
	}
}
