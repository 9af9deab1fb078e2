/*
 * Handles the server reply to a contact lookup during checkout. On success it copies name, phone,
 * document number and customer id into the fragment's shared customer, adds the product id, pops
 * one back-stack entry and reopens checkout at step 4. On failure it passes the errors object to
 * showServerErrors with code 1.
 */
package mobi.jalvato.android.checkout;

import mobi.jalvato.android.cache.JsonCallback;

import org.json.JSONObject;

class ContactResponseHandler implements JsonCallback {

    final CheckoutFragment owner;

    ContactResponseHandler(CheckoutFragment container) {
        this.owner = container;
    }

    @Override
    public void onJson(int requestId, JSONObject json) {
        // Ends the pending request before parsing, so a malformed reply still clears it before the
        // error dialog appears.
        this.owner.endRequest();

        try {

            boolean success = json.getString("success").equals("true");
            JSONObject data = json.getJSONObject("data_response");
            if (success) {

                this.owner.customer.setName(data.getString("name"));
                this.owner.customer.setPhone(data.getString("most_recent_contact"));
                this.owner.customer.setDocumentNumber(data.getString("document_number"));
                this.owner.customer.setCustomerId(data.getString("customer_id"));
                this.owner.customer.setProductId(this.owner.product.getId());

                this.owner.getMainActivity().getSupportFragmentManager().popBackStack();
                this.owner.descriptionList
                        .openCheckout(this.owner.getMainActivity(), this.owner.itemIndex, 0, this.owner.customer, 4);

            } else {

                JSONObject errors = data.getJSONObject("errors");
                this.owner.showServerErrors(1, errors);
            }

        } catch (Exception e) {
            // Any missing key lands here, including an absent data_response, errors or customer
            // field.
            this.owner.showErrorDialog();
        }
    }
}
