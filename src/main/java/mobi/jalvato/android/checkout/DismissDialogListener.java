/*
 * Dialog button listener whose onClick does nothing, so a click only triggers the dialog's own
 * dismissal.
 */
package mobi.jalvato.android.checkout;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {

    final CheckoutFragment owner;

    DismissDialogListener(CheckoutFragment container) {
        this.owner = container;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
