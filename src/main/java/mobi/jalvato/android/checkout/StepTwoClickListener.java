/*
 * Click listener that calls submitSignUp on the owner, only while the owner's customer reports
 * isActive as false.
 */
package mobi.jalvato.android.checkout;

import android.view.View;

class StepTwoClickListener implements View.OnClickListener {
    final CheckoutFragment owner;

    StepTwoClickListener(CheckoutFragment container) {
        this.owner = container;
    }

    @Override
    public void onClick(View v) {
        if (!this.owner.customer.isActive()) {
            this.owner.submitSignUp();
        }
    }
}
