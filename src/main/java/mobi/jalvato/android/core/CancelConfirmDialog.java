/*
 * Asks the user to confirm cancelling the subscription. Both buttons pass their button code and
 * the host activity to the shared Subscription object. On no, it logs a back press; on yes, it
 * sends the cancel request. Each resume logs a dialog-shown event.
 */
package mobi.jalvato.android.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.gpu1366925.R;

/**
 * Used to cancel subscription with "Are you sure?" prompt
 */
public class CancelConfirmDialog extends DialogFragment implements DialogInterface.OnClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
        .setTitle(R.string.ttl_subscr_cancel)
        .setMessage(R.string.hlp_subscr_cancel)
        .setPositiveButton(R.string.lbl_yes, this)
        .setNegativeButton(R.string.lbl_no, this)
        .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // If the activity is null, Subscription ignores a positive click, so nothing is sent.
        AppCore.peekInstance().getCredentials().onCancelDialogResult(which, (UMainActivity)getActivity());
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        AppCore.peekInstance().getCredentials().logEvent("_dialogShown", 0);
    }
    
}
