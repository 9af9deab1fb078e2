/*
 * Click listener that calls submitAddress on the owner, only while the owner's customer reports
 * isActive as false.
 */
package mobi.jalvato.android.checkout;

import android.view.View;

class StepFourClickListener implements View.OnClickListener {
    final CheckoutFragment owner;

    StepFourClickListener(CheckoutFragment container) {
        this.owner = container;
    }

    @Override
    public void onClick(View v) {
        if (!this.owner.customer.isActive()) {
            this.owner.submitAddress();
        }
    }
}
