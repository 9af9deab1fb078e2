package mobi.jalvato.android.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.gpu1366925.R;

/**
 * Displays dialog with message.
 * The "a" argument is used to pass int value resource ID
 * for the text message in the dialog
 */
public class MessageDialog extends DialogFragment {

    static void show(UMainActivity a, int msgId) {
        a.showSheet(Subscription.withArgs(new MessageDialog(), msgId));
    }

    @Override
    public Dialog onCreateDialog(Bundle b) {
        setCancelable(false);
        
        return new AlertDialog.Builder(getActivity())
            .setTitle(R.string.ttl_subscr)
            .setMessage(getArguments().getInt("a"))
            .setPositiveButton(R.string.lbl_ok, null)
            .create();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        if(getArguments().getInt("a") != R.string.hlp_wait)
            AppCore.peekInstance().getCredentials().logEvent("_dialogShown", 0);
    }
    
}
