/*
 * Asks in a non-cancelable yes/no dialog whether the app should be updated. Only Yes acts. If
 * AppCore has a non-empty active URL, the hosting activity shows the update; otherwise an update
 * check is scheduled. The dialog dismisses itself on pause.
 */
package mobi.jalvato.android.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import mobi.jalvato.android.core.AppCore;
import mobi.jalvato.android.gpu1366925.R;

/**
 * Dialog that asks the user if the app should be updated.
 */
public class UpdateDialogFragment extends DialogFragment
        implements DialogInterface.OnClickListener {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back and outside touches are ignored, so the user must answer Yes or No.
        setCancelable(false);

        // Create the dialog itself
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.ttl_update_app)
                .setMessage(R.string.hlp_update_app)
                .setPositiveButton(R.string.lbl_yes, this)
                .setNegativeButton(R.string.lbl_no, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Update only if the user agreed
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Get holding activity
            UMainActivity activity = (UMainActivity) getActivity();
            // getActivity() is null once the fragment is detached, so a late click does nothing.
            if (activity != null) {
                AppCore core = AppCore.peekInstance();

                // Request the update
                if (core.getActiveUrl().length() > 0) activity.showUpdate();
                else core.scheduleUpdateCheck(activity, 1, false);
            }
        }
    }

    @Override
    public void onPause() {
        // Closing on pause means the question is not restored when the user comes back.
        dismiss();
        super.onPause();
    }
}
