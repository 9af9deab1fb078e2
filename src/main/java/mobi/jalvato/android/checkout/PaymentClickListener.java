/*
 * Click listener that reopens checkout for the owner's item at step 5 with the current customer,
 * sending no request.
 */
package mobi.jalvato.android.checkout;

import android.view.View;

class PaymentClickListener implements View.OnClickListener {
    final CheckoutFragment owner;

    PaymentClickListener(CheckoutFragment container) {
        this.owner = container;
    }

    @Override
    public void onClick(View v) {
        this.owner.descriptionList.openCheckout(this.owner.getMainActivity(), this.owner.itemIndex, 0, this.owner.customer, 5);
    }
}
