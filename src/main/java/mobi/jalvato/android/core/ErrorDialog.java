package mobi.jalvato.android.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.gpu1366925.R;

/**
 * Displays dialog with message, then quits application.
 * The "a" argument is used to pass int value resource ID
 * for the text message in the dialog
 */
public class ErrorDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Shows the no-connection error message
     * @param activity input = target UMainActivity
     */
    public static void showNoConnection(UMainActivity activity) {
        show(activity, R.string.err_subscr_no_conn);
    }
    
    static void show(UMainActivity activity, int msgId) {
        activity.showPanel(Subscription.withArgs(new ErrorDialog(), msgId));
    }

    /**
     * Shows the incompatible device error message
     * @param activity input = target UMainActivity
     */
    public static void showIncompatible(UMainActivity activity) {
        AppCore.peekInstance().getCredentials().logEvent("_incompatible", 0);
        show(activity, R.string.err_not_compat);
    }

    @Override
    public Dialog onCreateDialog(Bundle b) {
        setCancelable(false);
        
        return new AlertDialog.Builder(getActivity())
            .setTitle(R.string.lbl_error)
            .setMessage(getArguments().getInt("a"))
            .setPositiveButton(R.string.lbl_exit, this)
            .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(which == DialogInterface.BUTTON_POSITIVE && getActivity() != null)
            getActivity().finish();
    }        

    @Override
    public void onPause() {
        super.onPause();
        
        getActivity().finish();
    }
    
}
