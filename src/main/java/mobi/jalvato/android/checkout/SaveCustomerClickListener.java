package mobi.jalvato.android.checkout;

import android.view.View;

class SaveCustomerClickListener implements View.OnClickListener {
    final CheckoutFragment owner;

    SaveCustomerClickListener(CheckoutFragment container) {
        this.owner = container;
    }

    @Override
    public void onClick(View v) {
        this.owner.listener.openCheckout(this.owner.getMainActivity(), this.owner.cellType, 0, this.owner.customer, 2);
    }
}
