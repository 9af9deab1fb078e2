/*
 * Shows a please-wait sheet that cannot be cancelled and has no buttons. It stays until code
 * dismisses it, as Subscription does through dismissDialog when a create or cancel reply arrives.
 */
package mobi.jalvato.android.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.gpu1366925.R;

public class SubscrWaitDialog extends DialogFragment {

    static void show(UMainActivity a) {
        a.showSheet(new SubscrWaitDialog());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        
        return new AlertDialog.Builder(getActivity())
            .setTitle(R.string.ttl_subscr)
            .setMessage(R.string.hlp_wait)
            .create();
    }

}
