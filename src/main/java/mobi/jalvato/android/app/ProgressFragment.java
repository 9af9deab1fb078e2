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
            b();
            return;
        }

        // Set progress if the dialog is shown
        ProgressDialog progressDialog = (ProgressDialog) c();
        if (progressDialog != null) {
            progressDialog.setMax(bytesTotal);
            progressDialog.setProgress(bytesRead);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(l());
        dialog.setTitle(R.string.lbl_loading);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, a(R.string.lbl_cancel), this);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        b(false);

        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cancel button pressed
        if (which == DialogInterface.BUTTON_NEGATIVE)
            AppCore.peekInstance().notifyActivity();
    }

    @Override
    public void v() {
        a();

        AppCore.peekInstance().notifyActivity();
        super.v();
    }
}
