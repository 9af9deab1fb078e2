/*
 * Base for page fragments. It inflates bodyLayout, shows emptyMessageRes in the body text unless a
 * subclass clears it, and saves pageId across state changes. onResume() reports getVisibleActions to
 * UMainActivity.setVisibleActions, and the option-menu item toggles the drawer. The progress and
 * message helpers skip views the layout does not have.
 */
package mobi.jalvato.android.app;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import mobi.jalvato.android.gpu1366925.R;

/**
 * Base fragment class for handling some navigation issues.
 */

public class BaseFragment extends android.support.v4.app.DialogFragment {

	protected int pageId;
	protected int bodyLayout;
	protected int emptyMessageRes;

	public BaseFragment() {
		// -1 means no index was given, and it stays -1 when onCreate(Bundle) gets null. A bundle without
		// the key yields 0 instead.
		pageId = -1;
		bodyLayout = R.layout.ulist_body;
		emptyMessageRes = R.string.err_under_constr;
	}

	public int getVisibleActions() {
		return 0;
	}

	public UMainActivity getMainActivity() {
		// Throws ClassCastException if getActivity() is anything other than a UMainActivity.
		return (UMainActivity) getActivity();
	}

	public void notifyPageChanged() {
		getMainActivity().setVisibleActions(getVisibleActions());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// With attachToRoot false the inflated view itself is returned, and container only
		// supplies layout parameters.
		return inflater.inflate(bodyLayout, container, false);
	}

	public void onBitmapLoaded(int index, Bitmap b) {
	}

	public void onResult(int index, boolean loaded) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			pageId = savedInstanceState.getInt("pageIndex");
		}
	}

	public void onActionItem(int id) {
		if (id == R.id.ab_option_menu) {
			getMainActivity().toggleDrawer();
		}
	}

	protected void showError(int messageRes) {
		// The progress view is hidden first, so the message takes the place of the spinner.
		setProgressVisible(false);
		TextView tv = (TextView) getView().findViewById(R.id.body_text);
		if (tv != null) {
			tv.setText(messageRes);
			tv.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Zero turns the placeholder message off; MainMenuFragment sets it to 0.
		if (emptyMessageRes != 0) {
			showError(emptyMessageRes);
		}
	}

	public void setProgressVisible(boolean visible) {
		View v = getView().findViewById(R.id.body_progress);
		if (v != null) {
			v.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		// Stored under the same key that onCreate(Bundle) reads back.
		out.putInt("pageIndex", pageId);
	}

	@Override
	public void onResume() {
		super.onResume();
		notifyPageChanged();
	}

}
