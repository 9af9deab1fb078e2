/*
 * Handles the last checkout reply. Success stores the seller name and email and rebuilds the
 * drawer menu; failure stores the errors object on the customer. Either way the customer is marked
 * paid or unpaid by the success flag and checkout opens at step 6, so that step shows both
 * outcomes.
 */
package mobi.jalvato.android.checkout;

import android.util.Log;

import mobi.jalvato.android.cache.JsonCallback;

import org.json.JSONObject;

class SellerResponseHandler implements JsonCallback {

    final CheckoutFragment owner;

    SellerResponseHandler(CheckoutFragment container) {
        this.owner = container;
    }

    @Override
    public void onJson(int requestId, JSONObject json) {
        this.owner.endRequest();

        try {

            boolean success = json.getString("success").equals("true");
            JSONObject data = json.getJSONObject("data_response");
            if (success) {
                this.owner.customer.setSellerName(data.getString("seller_name"));
                this.owner.customer.setSellerEmail(data.getString("seller_email"));
                this.owner.getMainActivity().initDrawerMenu();

            } else {
                this.owner.customer.setJson(data.getJSONObject("errors"));
            }

            this.owner.customer.setPaid(success);
            this.owner.descriptionList.openCheckout(this.owner.getMainActivity(), this.owner.itemIndex, 0, this.owner.customer, 6);
        } catch (Exception e) {
            this.owner.showErrorDialog();
            Log.w("Debugg", e);
            Log.w("Debugg", "ERROR_5190");
        }
    }
}
