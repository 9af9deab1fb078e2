/*
 * Sends all action bar work through one ActionBarHelper. onCreate sets the bar up, onPostCreate
 * restores it once the content exists, menu creation adds the items, and title changes are
 * mirrored to it. Selected menu items go either to onHomeSelected or to onActionItemSelected,
 * which subclasses implement.
 */
package mobi.jalvato.android.app;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Base activity delegating the action bar handling to an ActionBarHelper.
 */
public abstract class BaseActivity extends android.support.v4.app.FragmentActivity {
	/**
	 * A field initializer creates the helper before any lifecycle callback runs, so every delegate
	 * below always has a helper to call.
	 */
	private final ActionBarHelper actionBarHelper = ActionBarHelper.create(this);

	void setHomeUpEnabled(boolean enable) {
		actionBarHelper.setHomeUpEnabled(enable);
	}

	protected void setVisibleActions(int flags) {
		actionBarHelper.setDisplayOptions(flags);
	}

	public abstract void onActionItemSelected(int actionCode);

	public abstract void onHomeSelected();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBarHelper.initActionBar(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		actionBarHelper.addMenuItems(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Testing for -1 first keeps an item with id -1 from counting as home when the helper has
		// no home item. Every other id is reported as an action.
		if (actionBarHelper.getHomeId() != -1 && actionBarHelper.getHomeId() == item.getItemId()) {
			onHomeSelected();
		} else {
			onActionItemSelected(item.getItemId());
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after onCreate, so the restore step can find views set up in between, such as the
		// custom title layout that ActionBarHelperBase installs.
		actionBarHelper.restoreActionBar(savedInstanceState);
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		actionBarHelper.setTitle(title, color);
		super.onTitleChanged(title, color);
	}
}
