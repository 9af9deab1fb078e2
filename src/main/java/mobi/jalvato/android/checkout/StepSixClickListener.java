/*
 * Click listener that calls finishCheckout on the owner on every click, with no isActive check.
 */
package mobi.jalvato.android.checkout;

import android.view.View;

class StepSixClickListener implements View.OnClickListener {
    final CheckoutFragment owner;

    StepSixClickListener(CheckoutFragment container) {
        this.owner = container;
    }

    @Override
    public void onClick(View v) {
        this.owner.finishCheckout();
    }
}
