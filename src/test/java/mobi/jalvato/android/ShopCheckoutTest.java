/*
 * Walks through the shop page's checkout on the local server. openShopAndBuy stages a definition
 * whose Shop page uses moblet 7001, opens the first product and taps Buy, after which the tests
 * fill the checkout's forms by view id. The first test signs up a new customer, is declined, then
 * pays once the server is set to approve. The second test starts from a stored customer, signs out
 * through the drawer and gets the server's login error. openShopAndBuy sets the activity field
 * that every helper reads, so it must run first.
 */
package mobi.jalvato.android;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.gpu1366925.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The shop page (moblets/upurchase/7001.json) and its checkout on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ShopCheckoutTest extends AppTestSupport {
    private UMainActivity activity;

    @Test
    public void newCustomerSignsUpIsDeclinedThenPays() throws Exception {
        openShopAndBuy();
        // No customer is stored, so checkout opens on the login form.
        assertTrue(shown(R.id.upurchase_step_login_form));
        click(R.id.upurchase_button_step_sign_up);
        waitFor("login data", () -> shown(R.id.upurchase_step_sign_up_login_data_form));
        type(R.id.upurchase_edit_text_sign_up_email, "ana@example.com");
        type(R.id.upurchase_edit_text_sign_up_password, "s3cret");
        type(R.id.upurchase_edit_text_sign_up_password_confirmation, "s3cret");
        click(R.id.upurchase_button_step_sign_up_login_data);
        waitFor("customer data", () -> shown(R.id.upurchase_step_sign_up_customer_data_form));
        type(R.id.upurchase_edit_text_sign_up_name, "José Lima");
        type(R.id.upurchase_edit_text_sign_up_phone, "11987654321");
        type(R.id.upurchase_edit_text_sign_up_document_number, "12345678909");
        type(R.id.upurchase_edit_text_sign_up_birth_date, "01021990");
        // setText triggers the field's formatting, so the eleven phone digits show as
        // (11)98765-4321.
        assertEquals("(11)98765-4321", text(R.id.upurchase_edit_text_sign_up_phone));
        click(R.id.upurchase_button_step_sign_up_customer_data);
        waitFor("address", () -> shown(R.id.upurchase_first_step_form));
        // Signing up signs the customer in, so the drawer now lists Exit.
        assertTrue(drawerTexts().contains("Exit"));

        type(R.id.upurchase_edit_text_number, "12");
        type(R.id.upurchase_edit_text_zip_code, "01310100");
        // The zip field formats the eight digits as 01.310-100.
        assertEquals("01.310-100", text(R.id.upurchase_edit_text_zip_code));
        click(R.id.upurchase_button_step_1);
        // The street is still empty, so step 1 stays on screen and sets the required error on that
        // field.
        assertEquals("This field is required", error(R.id.upurchase_edit_text_street));
        type(R.id.upurchase_edit_text_street, "Rua A");
        click(R.id.upurchase_button_step_1);
        waitFor("payment", () -> shown(R.id.upurchase_second_step_form));
        pay();
        waitFor("declined", () -> shown(R.id.upurchase_third_step_form));
        // The server declines payments until setPaid(true), so the first payment lands on the
        // failed third step.
        assertTrue(screen().containsAll(java.util.List.of("Payment failed", "Card declined", "Try again")));

        click(R.id.upurchase_button_step_3_try_again);
        waitFor("payment again", () -> shown(R.id.upurchase_second_step_form));
        server.setPaid(true);
        pay();
        waitFor("paid", () -> shown(R.id.upurchase_third_step_form));
        assertTrue(screen().containsAll(java.util.List.of("Payment approved", "Loja Sete", "loja@example.com")));
        // The single recorded sale carries the name typed at sign-up.
        assertEquals("José Lima", server.getSales().values().iterator().next().get("customer_name"));
        click(R.id.upurchase_button_step_3_finish);
        // Finish returns to the product list, which shows Old kite, and hides the result step.
        waitFor("product list", () -> screen().contains("Old kite") && !shown(R.id.upurchase_third_step_form));
    }

    /** Login branches: a stored customer skips it, sign-out brings it back, the server's error shows on the fields. */
    @Test
    public void storedCustomerSkipsLoginUntilSignOut() throws Exception {
        write("customer_data.json", "{\"authentication_token\":\"\",\"customer_name\":\"Ana\",\"customer_email\":\"ana@example.com\","
                + "\"customer_phone_number\":\"11987654321\",\"customer_document_number\":\"1\",\"customer_id\":\"1\"}");
        openShopAndBuy();
        // With customer_data.json holding a customer, checkout opens straight on the address form.
        assertTrue(shown(R.id.upurchase_first_step_form));

        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        activity.toggleDrawer();
        settle(drawerLayout, true);
        ListView drawer = activity.findViewById(R.id.mm_left);
        // Exit's index among the drawer rows is passed as both position and id.
        int exit = drawerTexts().indexOf("Exit");
        drawer.performItemClick(null, exit, exit);
        settle(drawerLayout, false);
        assertFalse(drawerTexts().contains("Exit"));

        // Back leaves checkout for the product pager; Buy then leads to the login form because the
        // customer was signed out.
        activity.onBackPressed();
        buy();
        assertTrue(shown(R.id.upurchase_step_login_form));
        type(R.id.upurchase_edit_text_login_email, "ana@example.com");
        type(R.id.upurchase_edit_text_login_password, "wrong");
        click(R.id.upurchase_button_step_login);
        // Waits on the password field's error, then checks that the server's message is also set
        // on the e-mail field.
        waitFor("server error", () -> error(R.id.upurchase_edit_text_login_password) != null);
        assertEquals("Invalid e-mail or password", error(R.id.upurchase_edit_text_login_email));
    }

    private void openShopAndBuy() throws Exception {
        JSONObject def = bundledDefinition();
        JSONArray pages = def.getJSONArray("pages");
        int shop = 0;
        // Index of the page named Shop, later passed to selectItem as the item to open.
        while (!pages.getJSONObject(shop).getString("name").equals("Shop")) {
            shop++;
        }
        pages.getJSONObject(shop).getJSONArray("moblets").getJSONObject(0).getJSONObject("instance").put("id", 7001);
        stageDefinition(def, new String(context().getAssets().open("fileHash").readAllBytes()));
        activity = launch();
        waitFor("menu", () -> screen().contains("Shop"));
        activity.selectItem(shop);
        // The product list is ready once it shows two cells; the first cell is opened and then
        // bought.
        waitFor("product cells", () -> activity.findViewById(R.id.prime) instanceof ListView
                && ((ListView) activity.findViewById(R.id.prime)).getChildCount() == 2);
        ListView list = activity.findViewById(R.id.prime);
        list.performItemClick(list.getChildAt(0), 0, 0);
        buy();
    }

    /** Taps the Buy button of the product pager's page that shows one ("Blue kite"; "Old kite" is not for sale). */
    private void buy() {
        waitFor("Buy", () -> buyButton() != null);
        buyButton().performClick();
        waitFor("checkout", () -> shown(R.id.upurchase_main_linear_layout));
    }

    private View buyButton() {
        View pager = activity.findViewById(R.id.prime);
        // Scans the pager's attached pages and returns the first Buy button that is visible, so
        // pages whose button is hidden are skipped.
        for (int i = 0; pager instanceof ViewGroup && i < ((ViewGroup) pager).getChildCount(); i++) {
            View button = ((ViewGroup) pager).getChildAt(i).findViewById(R.id.ucell_action_button);
            if (button != null && button.getVisibility() == View.VISIBLE) {
                return button;
            }
        }
        return null;
    }

    private void pay() {
        type(R.id.upurchase_edit_text_credit_card_number, "4111111111111111");
        type(R.id.upurchase_edit_text_credit_card_name, "ANA LIMA");
        type(R.id.upurchase_edit_text_credit_card_expiration, "1228");
        type(R.id.upurchase_edit_text_credit_card_cvv, "123");
        click(R.id.upurchase_button_step_2);
    }

    private java.util.List<String> screen() {
        return texts(activity.getWindow().getDecorView());
    }

    private java.util.List<String> drawerTexts() {
        return rows((ListView) activity.findViewById(R.id.mm_left));
    }

    private boolean shown(int id) {
        View view = activity.findViewById(id);
        // isShown also requires every ancestor to be visible, so a step form inside a hidden
        // container counts as not shown.
        return view != null && view.isShown();
    }

    /**
     * Sets the text directly with no key events; the phone and zip checks show that formatting
     * still applies.
     */
    private void type(int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private String text(int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private String error(int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // One looper pass after the click lets posted UI work run before the next check.
        idle();
    }
}
