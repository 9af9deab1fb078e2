/*
 * Click listener that calls submitPayment on the owner, only while the owner's customer reports
 * isActive as false.
 */
package mobi.jalvato.android.checkout;

import android.view.View;

class StepFiveClickListener implements View.OnClickListener {
    final CheckoutFragment owner;

    StepFiveClickListener(CheckoutFragment container) {
        this.owner = container;
    }

    @Override
    public void onClick(View v) {
        if (!this.owner.customer.isActive()) {
            this.owner.submitPayment();
        }
    }
}
