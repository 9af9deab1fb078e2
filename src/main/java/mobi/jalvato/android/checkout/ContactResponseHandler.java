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
        this.owner.endRequest();

        try {

            boolean success = json.getString("success").equals("true");
            JSONObject data = json.getJSONObject("data_response");
            if (success) {

                this.owner.customer.setName(data.getString("name"));
                this.owner.customer.setTitle(data.getString("most_recent_contact"));
                this.owner.customer.setPreviewUrl(data.getString("document_number"));
                this.owner.customer.setCategory(data.getString("customer_id"));
                this.owner.customer.setAuthor(this.owner.product.getId());

                this.owner.getMainActivity().getSupportFragmentManager().popBackStack();
                this.owner.listener
                        .openCheckout(this.owner.getMainActivity(), this.owner.cellType, 0, this.owner.customer, 4);

            } else {

                JSONObject errors = data.getJSONObject("errors");
                this.owner.showServerErrors(1, errors);
            }

        } catch (Exception e) {
            this.owner.showErrorDialog();
        }
    }
}
