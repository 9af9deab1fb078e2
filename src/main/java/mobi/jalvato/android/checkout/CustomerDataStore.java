/*
 * Persists the customer record as a JSON string in the app-private file customer_data.json and
 * reads it back. Reads and writes catch their exceptions and only log them, so callers never see
 * an I/O failure: a missing or unreadable file reads as an empty string, and loadCustomerJson
 * turns that or any unparseable text into an empty JSONObject. The static helpers build a store
 * per call, treating an authentication_token key as signed in and writing {} to sign out.
 */
package mobi.jalvato.android.checkout;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class CustomerDataStore {

    Context context;

    public CustomerDataStore(Context context) {
        this.context = context;
    }

    public static boolean isAuthenticated(Context context) {

        boolean _return;

        try {
            // An empty or corrupt file gives an empty object here, so this returns false rather
            // than throwing.
            _return = new CustomerDataStore(context).loadCustomerJson().has("authentication_token");
        } catch (Exception e) {
            Log.w("Debugg", e);
            Log.w("Debugg", "There's no user authenticated");
            _return = false;
            Log.w("Debugg", "ERROR_5020");
        }

        return _return;
    }

    public static void clearCustomer(Context context) {

        try {

            // Writing an empty object keeps the file parseable, so later loads return an empty
            // JSONObject.
            new CustomerDataStore(context).writeCustomerData("{}");

        } catch (Exception e) {

            Log.w("Debugg", e);
            Log.w("Debugg", "There's no user authenticated");
            Log.w("Debugg", "ERROR_5030");

        }


    }

    /**
     * Reads the stored customer data file as a JSON string
     */
    public String readCustomerData() {
        String _return = "";

        StringBuilder stringBuilder = new StringBuilder();
        try {

            FileInputStream fis = context.openFileInput("customer_data.json");
            InputStreamReader inputStreamReader = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line;


            while ((line = bufferedReader.readLine()) != null) {
                // Lines are joined without their line breaks, which JSON parsing does not need.
                stringBuilder.append(line);
            }
            bufferedReader.close();

        } catch (Exception e) {

            Log.w("Debugg", "Error on trying to read customer data file:");
            Log.w("Debugg", e.getClass().toString());
            Log.w("Debugg", "ERROR_5010");

        }

        // Whatever was read before a failure is still returned, possibly an empty string.
        _return = stringBuilder.toString();

        return _return;
    }

    public void writeCustomerData(String customerData) {

        try {
            // MODE_PRIVATE replaces any previous contents instead of appending.
            FileOutputStream fos = context.openFileOutput("customer_data.json", Context.MODE_PRIVATE);
            fos.write(customerData.getBytes());
            fos.close();

        } catch (Exception e) {
            Log.w("Debugg", "Error on trying to write customer data file:");
            Log.w("Debugg", e.getMessage());
            Log.w("Debugg", "ERROR_5000");
        }

    }

    public JSONObject loadCustomerJson() {
        JSONObject JSONData;

        String CustomerDataString = readCustomerData();

        try {
            if (CustomerDataString.isEmpty()) {
                JSONData = new JSONObject();
            } else {
                JSONData = new JSONObject(CustomerDataString);
            }
        } catch (Exception e) {
            JSONData = new JSONObject();
        }

        return JSONData;
    }

}
