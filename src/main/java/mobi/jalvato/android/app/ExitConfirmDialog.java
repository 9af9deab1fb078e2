/*
 * When the negative button is pressed or onPause() runs, it tells UMainActivity to advanceStep(4,
 * finished) if an activity is still attached, then closes AppCore's session without an activity.
 * The negative button first sets the inherited finished flag.
 */
package mobi.jalvato.android.app;

import android.content.DialogInterface;

import mobi.jalvato.android.core.AppCore;

public class ExitConfirmDialog extends ProgressFragment {

	private void finishAndClear() {
		UMainActivity act = (UMainActivity) getActivity();
		if (act != null) {
			act.advanceStep(4, finished);
		}
		// close the session on exit
		AppCore.peekInstance().closeSession(null, true);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Other buttons do nothing here.
		if (which == DialogInterface.BUTTON_NEGATIVE) {
			finished = true;
			finishAndClear();
		}
	}

	@Override
	public void onPause() {
		dismiss();
		finishAndClear();
		super.onPause();
	}

}
