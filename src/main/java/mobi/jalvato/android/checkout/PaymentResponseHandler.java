/*
 * Handles a checkout reply whose success data carries the total price, sale id, shop id and public
 * key. These are stored on the shared customer and checkout opens at step 5; on failure the errors
 * go to showServerErrors with code 4, and parsing failures show the error dialog.
 */
package mobi.jalvato.android.checkout;

import android.util.Log;

import mobi.jalvato.android.cache.JsonCallback;

import org.json.JSONObject;

class PaymentResponseHandler implements JsonCallback {

    final CheckoutFragment owner;

    PaymentResponseHandler(CheckoutFragment container) {
        this.owner = container;
    }

    @Override
    public void onJson(int requestId, JSONObject json) {
        // Called first so the request state clears even when the JSON below is incomplete.
        this.owner.endRequest();

        try {

            boolean success = json.getString("success").equals("true");
            JSONObject data = json.getJSONObject("data_response");

            if (success) {
                this.owner.customer.setTotalPrice(data.getString("total_price"));
                this.owner.customer.setSaleId(data.getString("sale_id"));
                this.owner.customer.setShopId(data.getString("moblet_shop_id"));
                this.owner.customer.setPublicKey(data.getString("moip_public_key"));

                this.owner.descriptionList
                        .openCheckout(this.owner.getMainActivity(), this.owner.itemIndex, 0, this.owner.customer, 5);

            } else {
                JSONObject errors = data.getJSONObject("errors");
                this.owner.showServerErrors(4, errors);
            }

        } catch (Exception e) {
            this.owner.showErrorDialog();
            Log.w("Debugg", e);
            Log.w("Debugg", "ERROR_5170");
        }
    }
}
