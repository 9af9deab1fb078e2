/*
 * Handles the login reply by inspecting data_response.errors. When it holds neither a password nor
 * an email entry the login counts as successful and checkout opens at step 3; otherwise the errors
 * go to showServerErrors with code 2.
 */
package mobi.jalvato.android.checkout;

import android.util.Log;

import mobi.jalvato.android.cache.JsonCallback;

import org.json.JSONObject;

class LoginResponseHandler implements JsonCallback {

    final CheckoutFragment owner;

    LoginResponseHandler(CheckoutFragment container) {
        this.owner = container;
    }

    @Override
    public void onJson(int requestId, JSONObject json) {
        this.owner.endRequest();
        boolean hasError = true;

        try {

            JSONObject errors = json.getJSONObject("data_response").getJSONObject("errors");

            // Other keys do not block success; an errors object holding only a name entry still
            // proceeds to step 3.
            if (!errors.has("password") && !errors.has("email")) {
                hasError = false;
            }

            if (hasError) {
                this.owner.showServerErrors(2, errors);
            } else {
                this.owner.descriptionList.openCheckout(this.owner.getMainActivity(), this.owner.itemIndex, 0, this.owner.customer, 3);
            }

        } catch (Exception e) {
            this.owner.showErrorDialog();
            Log.w("Debugg", e);
            Log.w("Debugg", "ERROR_5150");
        }
    }
}
