/*
 * Picks and defines the action bar strategy that BaseActivity delegates to. create returns the
 * native-bar helper on API 14 and above, and the custom-title helper otherwise. The lifecycle and
 * menu hooks do nothing by default, and getHomeId returns -1 to mean there is no home menu item.
 */
package mobi.jalvato.android.app;

import android.os.Build;
import android.os.Bundle;
import android.view.Menu;

/**
 * Abstraction for the Action Bar (native on API Level 14+ or compatibility).
 */
public abstract class ActionBarHelper {
	protected final BaseActivity activity;

	/** Smart factory for helper with fallback for old API Levels */
	static ActionBarHelper create(BaseActivity activity) {
		if (Build.VERSION.SDK_INT >= 14) {
			return new ActionBarHelperApi14(activity);
		}
		return new ActionBarHelperBase(activity);
	}

	protected ActionBarHelper(BaseActivity activity) {
		this.activity = activity;
	}

	/**
	 * The -1 sentinel is checked by BaseActivity before it compares item ids, so subclasses with
	 * no home item can leave this as is.
	 */
	protected int getHomeId() {
		return -1;
	}

	protected void initActionBar(Bundle savedInstanceState) {
	}

	protected void restoreActionBar(Bundle savedInstanceState) {
	}

	protected void addMenuItems(Menu menu) {
	}

	protected abstract void setTitle(CharSequence title, int color);

	protected abstract void setHomeUpEnabled(boolean enable);

	protected abstract void setDisplayOptions(int options);
}
