/*
 * Shows a horizontal progress dialog for a download. updateProgress sets max and progress on the
 * shown dialog, or, for a negative byte count, stores the finished flag and closes the dialog.
 * Both the Cancel button and pausing ask the AppCore instance to cancel the download, and pausing
 * also dismisses the dialog.
 */
package mobi.jalvato.android.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import mobi.jalvato.android.core.AppCore;
import mobi.jalvato.android.gpu1366925.R;

public class ProgressFragment extends DialogFragment implements DialogInterface.OnClickListener {
    boolean finished = false;

    void updateProgress(int bytesRead, int bytesTotal, boolean finished) {
        // A negative value of bytesRead closes the dialog
        if (bytesRead < 0) {
            this.finished = finished;
            // dismissAllowingStateLoss lets the close go through even after the activity has saved
            // its state.
            dismissAllowingStateLoss();
            return;
        }

        // Set progress if the dialog is shown
        ProgressDialog progressDialog = (ProgressDialog) getDialog();
        // getDialog() is null before onCreateDialog has run or after dismissal, so progress
        // updates at those times are dropped.
        if (progressDialog != null) {
            progressDialog.setMax(bytesTotal);
            progressDialog.setProgress(bytesRead);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(R.string.lbl_loading);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.lbl_cancel), this);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Back and outside touches cannot close the dialog, so only Cancel, a negative update or a
        // pause ends it.
        setCancelable(false);

        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cancel button pressed
        if (which == DialogInterface.BUTTON_NEGATIVE)
            AppCore.peekInstance().cancelDownload();
    }

    @Override
    public void onPause() {
        dismiss();

        // Leaving the screen also stops the download, so no transfer runs without its dialog.
        AppCore.peekInstance().cancelDownload();
        super.onPause();
    }
}
