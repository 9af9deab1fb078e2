/*
 * Imitates an action bar below API 14 with a custom window title. initActionBar requests the
 * feature early, and restoreActionBar later installs the simple_ab layout and wires its views.
 * Back visibility, display flags and title are held in fields, so calls made before the title
 * views exist take effect when restore runs. Clicks on the home view and the action buttons become
 * the activity's home and action callbacks.
 */
package mobi.jalvato.android.app;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import mobi.jalvato.android.gpu1366925.R;

/**
 * Implementation for devices below API Level 14, using a custom title bar.
 */
public class ActionBarHelperBase extends ActionBarHelper implements
		View.OnClickListener {

	private boolean backVisible = false;
	/**
	 * Uses the same bits as the native helper: 1 info, 2 refresh, 4 share, 8 compose.
	 */
	private int displayFlags = 0;
	private CharSequence title = null;

	/** Shows or hides the back indicator. */
	private void updateBackButton(View root) {
		// INVISIBLE keeps the indicator's space in the layout, unlike the GONE used for hidden
		// action buttons.
		root.findViewById(R.id.ab_back).setVisibility(
				backVisible ? View.VISIBLE : View.INVISIBLE);
	}

	private void setupButton(View root, int id, int mask) {
		View v = root.findViewById(id);
		v.setVisibility(((displayFlags & mask) == 0) ? View.GONE : View.VISIBLE);
		// The listener is set even on hidden buttons, so a button that a later mask reveals needs
		// no rewiring.
		v.setOnClickListener(this);
	}

	/** Refresh the title text. */
	private void updateTitle() {
		// This looks through the whole activity and finds nothing before the custom title is
		// installed; in that case only the title field is updated.
		final TextView tv = (TextView) activity.findViewById(R.id.ab_title);
		if (tv != null) {
			tv.setText(title);
		}
	}

	private void setupButtons(View root) {
		// show action buttons depending on the display flags mask
		setupButton(root, R.id.ab_info, 1);
		setupButton(root, R.id.ab_refresh, 2);
		setupButton(root, R.id.ab_share, 4);
		setupButton(root, R.id.ab_compose, 8);
	}

	@Override
	protected void setDisplayOptions(int options) {
		if (displayFlags != options) {
			displayFlags = options;
			// root is null until restoreActionBar installs the layout. The flags are still stored,
			// and setupButtons applies them there.
			View root = activity.findViewById(R.id.ab_root);
			if (root != null) {
				setupButtons(root);
			}
		}
	}

	protected ActionBarHelperBase(BaseActivity activity) {
		super(activity);
	}

	@Override
	protected void initActionBar(Bundle savedInstanceState) {
		// Window features have to be requested before the content view is set, which is why this
		// runs from BaseActivity.onCreate.
		activity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	}

	@Override
	protected void setTitle(CharSequence newTitle, int color) {
		this.title = newTitle;
		updateTitle();
	}

	@Override
	protected void setHomeUpEnabled(boolean enable) {
		backVisible = enable;
		View root = activity.findViewById(R.id.ab_root);
		if (root != null) {
			updateBackButton(root);
		}
	}

	@Override
	protected void restoreActionBar(Bundle savedInstanceState) {
		// root is used without a null check, so simple_ab has to contain ab_root, ab_home, ab_back
		// and every button id.
		activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.simple_ab);
		View root = activity.findViewById(R.id.ab_root);
		root.findViewById(R.id.ab_home).setOnClickListener(this);
		setupButtons(root);
		updateBackButton(root);
		// Only a title already received is pushed. Otherwise the layout's own text stays.
		if (title != null) {
			updateTitle();
		}
	}

	@Override
	public void onClick(View view) {
		// Action buttons report their view ids, which are the same R.id values the native helper
		// uses as menu item ids. onActionItemSelected therefore sees one set of ids on both paths.
		if (view.getId() == R.id.ab_home) {
			activity.onHomeSelected();
		} else {
			activity.onActionItemSelected(view.getId());
		}
	}
}
