/*
 * Click listener that calls submitCustomer on the owner, only while the owner's customer reports
 * isActive as false.
 */
package mobi.jalvato.android.checkout;

import android.view.View;

class StepThreeClickListener implements View.OnClickListener {

    final CheckoutFragment owner;

    StepThreeClickListener(CheckoutFragment container) {
        this.owner = container;
    }

    @Override
    public void onClick(View v) {
        if (!this.owner.customer.isActive()) {
            this.owner.submitCustomer();
        }
    }
}
