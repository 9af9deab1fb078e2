/*
 * Shows the subscribed-state notice with the app name inserted into its message. OK simply closes.
 * The negative button, labelled as cancelling the subscription, opens CancelConfirmDialog on the
 * host activity, so cancelling takes two confirmations.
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
 * Used to show subscription status confirmation menu
 */
public class SubscrInfoDialog extends DialogFragment implements DialogInterface.OnClickListener {

    @Override
    public Dialog onCreateDialog(Bundle b) {
        return new AlertDialog.Builder(getActivity())
        .setTitle(R.string.ttl_subscr)
        .setMessage(getString(R.string.hlp_subscr_info, getString(R.string.app_name)))
        .setPositiveButton(R.string.lbl_ok, this)
        .setNegativeButton(R.string.ttl_subscr_cancel, this)
        .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(which == DialogInterface.BUTTON_NEGATIVE) {
            UMainActivity a = (UMainActivity)getActivity();
            
            // The activity can be null if the fragment is no longer attached when the click
            // arrives.
            if(a != null)
                a.showPanel(new CancelConfirmDialog());
        }
    }
    
}
