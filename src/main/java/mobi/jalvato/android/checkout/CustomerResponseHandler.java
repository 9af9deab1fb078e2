/*
 * Handles the reply to a customer submission. On success it stores the returned customer_id and
 * the product id on the shared customer, pops three back-stack entries and reopens checkout at
 * step 4. On failure it shows the server errors with code 3; parsing failures show the error
 * dialog and log ERROR_5160.
 */
package mobi.jalvato.android.checkout;

import android.util.Log;

import mobi.jalvato.android.cache.JsonCallback;

import org.json.JSONObject;

class CustomerResponseHandler implements JsonCallback {

    final CheckoutFragment owner;

    CustomerResponseHandler(CheckoutFragment container) {
        this.owner = container;
    }

    @Override
    public void onJson(int requestId, JSONObject json) {
        this.owner.endRequest();

        try {

            boolean success = json.getString("success").equals("true");
            JSONObject data = json.getJSONObject("data_response");

            if (success) {

                this.owner.customer.setCustomerId(data.getString("customer_id"));
                this.owner.customer.setProductId(this.owner.product.getId());

                android.support.v4.app.FragmentManager fragmentManager = this.owner.getMainActivity().getSupportFragmentManager();
                // Three pops unwind the earlier checkout screens; popBackStack is asynchronous, so
                // they run after this handler has queued the step 4 fragment.
                for (int index = 0; index < 3; index++) {
                    fragmentManager.popBackStack();
                }

                this.owner.descriptionList
                        .openCheckout(this.owner.getMainActivity(), this.owner.itemIndex, 0, this.owner.customer, 4);
            } else {
                JSONObject errors = data.getJSONObject("errors");
                this.owner.showServerErrors(3, errors);
            }

        } catch (Exception e) {
            this.owner.showErrorDialog();
            Log.w("Debugg", e);
            Log.w("Debugg", "ERROR_5160");
        }
    }
}
