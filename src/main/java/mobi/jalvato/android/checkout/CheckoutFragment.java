/*
 * Runs a multi-step purchase flow for a single product inside one fragment: login or two-step
 * sign-up, then address, then card payment, then a result screen. onActivityCreated loads any
 * stored customer session and picks which build method to run from the step value. Each build
 * method reveals its form through showStep, styles the labels and inputs, and attaches a click
 * listener that receives this fragment. The submit methods copy the visible fields into the shared
 * customer object, check them with validateStep, then post form parameters to the catalogue's base
 * URL with a response handler that also holds this fragment. showServerErrors and buildResultStep
 * turn server JSON into field errors or a status screen.
 */
package mobi.jalvato.android.checkout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import mobi.jalvato.android.app.BaseFragment;
import mobi.jalvato.android.app.MaskWatcher;
import mobi.jalvato.android.payment.CardHashBuilder;
import mobi.jalvato.android.cache.HttpBitmapUtils;
import mobi.jalvato.android.core.AppCore;
import mobi.jalvato.android.core.ListItem;
import mobi.jalvato.android.core.ThemeColors;
import mobi.jalvato.android.core.UCell;
import mobi.jalvato.android.gpu1366925.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckoutFragment extends BaseFragment {
	
    /**
     * Layout resource and view ids used by onCreateView, applyMainCellLayout and addItemCell
     * respectively.
     */
    protected int layoutRes = R.layout.upurchase_checkout;
    protected int mainLayoutId = R.id.upurchase_main_linear_layout;
    protected int itemCellId = R.id.upurchase_item_cell;
    /**
     * Stays null until onActivityCreated assigns it, and uiTheme below is set at the same point;
     * every build and submit method dereferences both, so none of them may run before that
     * callback.
     */
    protected Activity activity;
    protected ThemeColors uiTheme;
    protected ListItem product;
    /**
     * Position of the product in its list. It is passed to the cell's bind call, and its low bit
     * selects the cell variant in addItemCell: index 6 gives 0, index 7 gives 1.
     */
    protected int itemIndex;

    /**
     * Current stage, matching showStep: 1 login, 2 sign-up credentials, 3 sign-up personal data, 4
     * address, 5 card payment, 6 result. onActivityCreated may raise it before any form is built.
     */
    protected int step;
    protected ProductDescriptionList descriptionList; 
    /**
     * Stored customer JSON read in onActivityCreated; null before then, and hasAuthToken tolerates
     * that by catching the resulting exception.
     */
    protected JSONObject sessionCustomer = null;
    /**
     * Accumulates everything entered or received during the checkout and is the only source the
     * submit and validation methods read from, so values must be copied into it before
     * validateStep runs.
     */
    ContentItem customer;	

    /**
     * Only the fields of the step currently built are looked up; the rest stay null, so each
     * submit method must only run after its own build method.
     */
    protected EditText emailField;
    protected EditText passwordField;
    protected EditText passwordConfirmationField;
    protected EditText nameField;
    protected EditText phoneField;
    protected EditText documentNumberField;
    protected EditText birthDateField;
    protected EditText streetField;
    protected EditText numberField;
    protected EditText complementField;
    protected EditText zipCodeField;
    protected EditText cardNumberField;
    protected EditText cardNameField;
    protected EditText cardExpirationField;
    protected EditText cardCvvField;
	
	/**
	 * Step 1 always starts from a fresh ContentItem and discards the customer argument; any later
	 * step continues with the passed customer so data from earlier steps carries over.
	 */
	public CheckoutFragment(ProductDescriptionList descriptionList, ListItem product, int itemIndex, ContentItem customer, int step) {
		super();
		this.descriptionList = descriptionList;
		this.product = product;
		this.itemIndex = itemIndex;
		this.step = step;
		if (step == 1) {
			this.customer = new ContentItem();
		} else {
			this.customer = customer;
		}
	}
	
    /**
     * Returns true only when the stored session JSON holds an "authentication_token" key. A null
     * sessionCustomer throws inside the try, is logged, and yields false.
     */
    private boolean hasAuthToken() { 
    	boolean hasToken = false;
    	try {
    		hasToken = sessionCustomer.has("authentication_token");
    	} catch (Exception e) {
    		Log.w("Debugg", e);
    		Log.w("Debugg", "ERROR_5110");
    	}        
    	return hasToken;
    }
    
    /**
     * Writes the session-relevant customer fields as one JSON string through CustomerDataStore,
     * the same store onActivityCreated later reads. If a put throws, the keys added before it are
     * still written, and the remaining ones are absent from the saved object.
     */
    private void saveCustomerLocally() {
        JSONObject jsonObject = new JSONObject();
        try{
        	jsonObject.put("authentication_token",customer.getAuthToken());
        	jsonObject.put("customer_name",customer.getRawName());
        	jsonObject.put("customer_email",customer.getEmail());
        	jsonObject.put("customer_phone_number",customer.getPhone());
        	jsonObject.put("customer_document_number",customer.getDocumentNumber());
        	jsonObject.put("customer_id",customer.getCustomerId());
        } catch(Exception e) {
    		Log.w("Debugg", e);
    		Log.w("Debugg", "ERROR_5120");
        }
        CustomerDataStore customerDataStore = new CustomerDataStore(activity.getApplicationContext());
        customerDataStore.writeCustomerData(jsonObject.toString());    	
    }
    
    /**
     * Copies the stored keys back into customer in a fixed order. getString throws on the first
     * missing key, so the setters after it are skipped and those customer values keep whatever
     * they held before.
     */
    private void restoreCustomerFromSession() {
    	try {
    		customer.setAuthToken(sessionCustomer.getString("authentication_token"));
    		customer.setName(sessionCustomer.getString("customer_name"));
    		customer.setEmail(sessionCustomer.getString("customer_email"));
    		customer.setPhone(sessionCustomer.getString("customer_phone_number"));
    		customer.setDocumentNumber(sessionCustomer.getString("customer_document_number"));
        	customer.setCustomerId(sessionCustomer.getString("customer_id"));
    	} catch (Exception e) {
    		Log.w("Debugg", e);
    		Log.w("Debugg", "ERROR_5130");
    	}
    }
	
    /**
     * Builds the login form (step 1): styles the header, binds the email and password inputs and
     * wires the login and sign-up buttons to their listeners.
     */
    private void buildLoginStep() {
    	// Set this step in the UI
    	showStep(activity, 1);
    	
    	// Set header
        TextView appName = (TextView) activity.findViewById(R.id.upurchase_text_login_app_name);
        UCell.setStyledText(
        	appName, 
        	uiTheme, 
        	1, 
        	appName.getText()
        );
        
        // Map and format input elements
    	emailField = findEditText(activity, R.id.upurchase_edit_text_login_email, uiTheme);
    	passwordField = findEditText(activity, R.id.upurchase_edit_text_login_password, uiTheme);
    	// Reset to Typeface.DEFAULT because password input types can switch an EditText to a
    	// monospace face.
    	passwordField.setTypeface(Typeface.DEFAULT);
    
        // Set listener for login button and format
        Button stepButton = (Button) activity.findViewById(R.id.upurchase_button_step_login);
        UCell.setStyledText(
        	stepButton, 
        	uiTheme, 
        	6, 
    		null
    	); 
        stepButton.setOnClickListener(new StepOneClickListener(this));
        
        // Set listener for sign up button and format
        Button signUpButton = (Button) activity.findViewById(R.id.upurchase_button_step_sign_up);
        UCell.setStyledText(
        	signUpButton, 
        	uiTheme, 
        	6, 
        	null
        );
        // The sign-up button gets its own listener holding this fragment, separate from the one on
        // the login button.
        signUpButton.setOnClickListener(new SaveCustomerClickListener(this));
    }
    
    /**
     * Builds the credentials part of sign-up (step 2): email, password and confirmation inputs,
     * with the button wired to StepTwoClickListener.
     */
    private void buildSignUpLoginStep() {
    	// Step name
    	showStep(activity, 2);
    	
    	// Main explanation label
        TextView explanation = (TextView) activity.findViewById(R.id.upurchase_text_step_sign_up_login_data_explanation);
        UCell.setStyledText(
        	explanation, 
        	uiTheme, 
        	1, 
        	explanation.getText()
        );
        
        // Map and format elements
    	emailField = findEditText(activity, R.id.upurchase_edit_text_sign_up_email, uiTheme);
    	passwordField = findEditText(activity, R.id.upurchase_edit_text_sign_up_password, uiTheme);
    	passwordConfirmationField = findEditText(activity, R.id.upurchase_edit_text_sign_up_password_confirmation, uiTheme);
    	passwordField.setTypeface(Typeface.DEFAULT);
    	passwordConfirmationField.setTypeface(Typeface.DEFAULT);
    	
        // Set listener for button and format
        Button button = (Button) activity.findViewById(R.id.upurchase_button_step_sign_up_login_data);
        UCell.setStyledText(
        	button, 
        	uiTheme, 
        	6, 
        	null
        ); 
        button.setOnClickListener(new StepTwoClickListener(this));
    }
    
    /**
     * Builds the personal-data part of sign-up (step 3); these values are sent together with the
     * step 2 credentials in submitCustomer.
     */
    private void buildSignUpCustomerStep() {
    	// Step name
    	showStep(activity, 3);
    	
    	// Main explanation label
        TextView explanation = (TextView) activity.findViewById(R.id.upurchase_text_step_sign_up_customer_data_explanation);
        UCell.setStyledText(
        	explanation, 
        	uiTheme, 
        	1, 
        	explanation.getText()
        );
        
        // Map and format elements
    	nameField = findEditText(activity, R.id.upurchase_edit_text_sign_up_name, uiTheme);
    	phoneField = findEditText(activity, R.id.upurchase_edit_text_sign_up_phone, uiTheme);
    	documentNumberField = findEditText(activity, R.id.upurchase_edit_text_sign_up_document_number, uiTheme);
    	birthDateField = findEditText(activity, R.id.upurchase_edit_text_sign_up_birth_date, uiTheme);
    	// Masks format the input as the user types; submitCustomer later strips the punctuation
    	// they add before sending phone and document number.
    	phoneField.addTextChangedListener(new MaskWatcher("(##)#####-####"));
    	documentNumberField.addTextChangedListener(new MaskWatcher("###.###.###-##"));
    	birthDateField.addTextChangedListener(new MaskWatcher("##/##/####"));
    	
        // Set listener for button and format
        Button button = (Button) activity.findViewById(R.id.upurchase_button_step_sign_up_customer_data);
        UCell.setStyledText(
        	button, 
        	uiTheme, 
        	6, 
        	null
        ); 
        button.setOnClickListener(new StepThreeClickListener(this));
    }
    
    /**
     * Address step (step 4). The customer is written to local storage before anything else here,
     * so a session token obtained during login or sign-up survives even if this form is abandoned.
     */
    private void buildAddressStep() {
    	saveCustomerLocally();
    	// Rebuilds the host activity's drawer menu right after the customer is saved.
    	getMainActivity().initDrawerMenu();
    	
    	// Set step
    	showStep(activity, 4);
    	
    	// Set header
        TextView counter = (TextView) activity.findViewById(R.id.upurchase_text_step_1_counter);
        UCell.setStyledText(
        	counter, 
        	uiTheme, 
        	1, 
        	counter.getText()
        );
        
        // Main explanation label
        TextView explanation = (TextView) activity.findViewById(R.id.upurchase_text_step_1_explanation);
        UCell.setStyledText(
        	explanation, 
        	uiTheme, 
        	1, 
        	explanation.getText()
        );
        
        // Set item
        addItemCell(activity);

    	// Map and format input elements
    	streetField = findEditText(activity, R.id.upurchase_edit_text_street, uiTheme);
    	numberField = findEditText(activity, R.id.upurchase_edit_text_number, uiTheme);
    	complementField = findEditText(activity, R.id.upurchase_edit_text_complement, uiTheme);
    	zipCodeField = findEditText(activity, R.id.upurchase_edit_text_zip_code, uiTheme);
    	zipCodeField.addTextChangedListener(new MaskWatcher("##.###-###"));

        // Set listener for step button and format
        Button stepButton = (Button) activity.findViewById(R.id.upurchase_button_step_1);
        UCell.setStyledText(
        	stepButton, 
        	uiTheme, 
        	6, 
    		null
    	); 
        stepButton.setOnClickListener(new StepFourClickListener(this));
    }
    
    /**
     * Looks up an EditText by id and applies text style 1 of the given theme; the caller keeps the
     * returned reference in a field for the submit step.
     */
    private EditText findEditText(Activity activity, int id, ThemeColors theme) {
    	EditText editText = (EditText) activity.findViewById(id);
    	UCell.applyTextStyle(
    			editText, 
    			theme, 
    			1
    	);
    	return editText;
    }

	/**
	 * Feeds the card data and the customer's public key into CardHashBuilder. Returns an empty
	 * string when building the hash throws, so a failed hash is passed on as "" rather than null.
	 */
	private String computeCardHash(String publicKey, String cardNumber, String cardExpirationMonth, String cardExpirationYear, String cardCvv) {
		String cardHash = "";
		CardHashBuilder cardHashBuilder = new CardHashBuilder();
		cardHashBuilder.setCvv(cardCvv);
		cardHashBuilder.setNumber(cardNumber);
		cardHashBuilder.setExpirationMonth(cardExpirationMonth);
		cardHashBuilder.setExpirationYear(cardExpirationYear);
		cardHashBuilder.setPublicKey(publicKey);
		try {
			// Line breaks are removed so the hash fits on one line as a single query parameter
			// value.
			cardHash = cardHashBuilder.buildHash().replaceAll("\n", "");
		} catch (Exception e) {
    		Log.w("Debugg", e);
    		Log.w("Debugg", "ERROR_5200");
		}
		Log.w("Debugg", " --- Card Hash ---");
		return cardHash;
	}
    
    /**
     * Sets four of the step forms to GONE, then makes only the form of the requested step VISIBLE.
     * The first and third step forms are not reset here and keep whatever visibility they already
     * had.
     */
    private void showStep(Activity activity, int step) {
    	// Hide the login, sign-up and second step forms
    	LinearLayout loginForm = (LinearLayout) activity.findViewById(R.id.upurchase_step_login_form);
    	LinearLayout signUpLoginDataForm = (LinearLayout) activity.findViewById(R.id.upurchase_step_sign_up_login_data_form);
    	LinearLayout signUpCustomerDataForm = (LinearLayout) activity.findViewById(R.id.upurchase_step_sign_up_customer_data_form);
    	LinearLayout firstStepForm = (LinearLayout) activity.findViewById(R.id.upurchase_first_step_form);
    	LinearLayout secondStepForm = (LinearLayout) activity.findViewById(R.id.upurchase_second_step_form);
    	LinearLayout thirdStepForm = (LinearLayout) activity.findViewById(R.id.upurchase_third_step_form);
    	loginForm.setVisibility(View.GONE);
    	signUpLoginDataForm.setVisibility(View.GONE);
    	signUpCustomerDataForm.setVisibility(View.GONE);
    	secondStepForm.setVisibility(View.GONE);
    	
    	
    	// Set the form of this step to VISIBLE
    	if (step == 1) {
    		loginForm.setVisibility(View.VISIBLE);
    	} else if (step == 2) {
    		signUpLoginDataForm.setVisibility(View.VISIBLE);
    	} else if (step == 3) {
    		signUpCustomerDataForm.setVisibility(View.VISIBLE);
    	} else if (step == 4) {
    		firstStepForm.setVisibility(View.VISIBLE);
    	} else if (step == 5) {
    		secondStepForm.setVisibility(View.VISIBLE);
    	} else if (step == 6) {
    		thirdStepForm.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Card payment step (step 5): styles headers, shows the product cell, binds the four card
     * inputs and wires the pay button.
     */
    private void buildPaymentStep() {
    	// Set step
    	showStep(activity, 5);
    	
    	// Set header
        TextView counter = (TextView) activity.findViewById(R.id.upurchase_text_step_2_counter);
        UCell.setStyledText(
        	counter, 
        	uiTheme, 
        	1, 
        	counter.getText()
        );
        
        // Main explanation label
        TextView explanation = (TextView) activity.findViewById(R.id.upurchase_text_step_2_explanation);
        TextView paymentMessage = (TextView) activity.findViewById(R.id.upurchase_text_step_2_payment_method_message);
        // LinkMovementMethod makes links inside the payment message text respond to taps.
        paymentMessage.setMovementMethod(LinkMovementMethod.getInstance());
        UCell.setStyledText(
        	explanation, 
        	uiTheme, 
        	1, 
        	explanation.getText()
        );
        UCell.setStyledText(
            	paymentMessage, 
            	uiTheme, 
            	1, 
            	paymentMessage.getText()
            );
        
        // Set item
        addItemCell(activity);
        
        // Map and format elements
        cardNumberField = findEditText(activity, R.id.upurchase_edit_text_credit_card_number, uiTheme);
        cardNameField = findEditText(activity, R.id.upurchase_edit_text_credit_card_name, uiTheme);
        cardExpirationField = findEditText(activity, R.id.upurchase_edit_text_credit_card_expiration, uiTheme);
        cardCvvField = findEditText(activity, R.id.upurchase_edit_text_credit_card_cvv, uiTheme);
        // Expiration is masked to two digits, a slash and two digits; submitPayment relies on that
        // slash to split month and year.
        cardExpirationField.addTextChangedListener(new MaskWatcher("##/##"));
        
        // Set listener for button and format
        Button button = (Button) activity.findViewById(R.id.upurchase_button_step_2);
        UCell.setStyledText(
        	button, 
        	uiTheme, 
        	6, 
        	null
        ); 
        button.setOnClickListener(new StepFiveClickListener(this));	
    }
    
    /**
     * Result step (step 6). The paid flag on customer decides between the success screen with sale
     * and seller details and the failure screen with the server's message and a retry button.
     */
    private void buildResultStep() {
    	// Set step
    	showStep(activity, 6);
    	
        addItemCell(activity);
        
    	// Set listener for button and format
        Button stepButton = (Button) activity.findViewById(R.id.upurchase_button_step_3_finish);
        ImageView statusImage = (ImageView) activity.findViewById(R.id.upurchase_image_step_3_payment_status);
        
        // Set header
        TextView counter = (TextView) activity.findViewById(R.id.upurchase_text_step_3_counter);
        UCell.setStyledText(
        	counter, 
        	uiTheme, 
        	1, 
        	counter.getText()
        );
        
        // Set payment status
        TextView paymentStatus = (TextView) activity.findViewById(R.id.upurchase_text_step_3_payment_status);
        // Success branch: reveals the second divider, shows the sale id after its label, the
        // seller name and email, a confirm icon, and labels the main button as finish.
        if (customer.isPaid()) { // Success
        	View divider2 = activity.findViewById(R.id.upurchase_step_3_divider_2);
        	TextView saleId = (TextView) activity.findViewById(R.id.upurchase_text_step_3_sale_id);
        	TextView seller = (TextView) activity.findViewById(R.id.upurchase_text_step_3_seller);
        	TextView sellerName = (TextView) activity.findViewById(R.id.upurchase_text_step_3_seller_name);
        	TextView sellerEmail = (TextView) activity.findViewById(R.id.upurchase_text_step_3_seller_email);
        	TextView sellerContact = (TextView) activity.findViewById(R.id.upurchase_text_step_3_seller_contact);
        	divider2.setVisibility(View.VISIBLE);
            UCell.setStyledText(
            	paymentStatus, 
            	uiTheme, 
            	1, 
            	activity.getString(R.string.text_step_3_payment_status_success)
            );
            UCell.setStyledText(
                	saleId, 
                	uiTheme, 
                	1, 
                	activity.getString(R.string.text_step_3_sale_id) + " " + customer.getSaleId()
                );
            UCell.setStyledText(
            	seller, 
            	uiTheme, 
            	1, 
            	activity.getString(R.string.text_step_3_seller)
            );
            UCell.setStyledText(
            	sellerName, 
            	uiTheme, 
            	1, 
            	customer.getSellerName()
            );
            UCell.setStyledText(
            	sellerEmail, 
            	uiTheme, 
            	1, 
            	customer.getSellerEmail()
            );
            UCell.setStyledText(
            	sellerContact, 
            	uiTheme, 
            	1, 
            	activity.getString(R.string.text_step_3_seller_contact)
            );
            statusImage.setImageResource(R.drawable.ic_confirm);
            UCell.setStyledText(
            	stepButton, 
            	uiTheme, 
            	6, 
            	activity.getString(R.string.button_step_3_finish)
            );
        }
        else { // Failed
        	// Failure branch takes the first key of the error JSON and shows the first element of
        	// its array; for {"card":["declined"]} the message is "declined". A null or empty
        	// JSON, or a non-array value, throws, is logged, and leaves the message null.
        	JSONObject errorJson = customer.getJson();
        	String paymentErrorMessage = null;
        	try {
        		String key = (String) errorJson.keys().next();
        		paymentErrorMessage = errorJson.getJSONArray(key).get(0).toString();
        	} catch (Exception e) {
        		Log.w("Debugg", e);
        		Log.w("Debugg", "ERROR_5140");
        	}
        	TextView paymentError = (TextView) activity.findViewById(R.id.upurchase_text_step_3_payment_error);
            UCell.setStyledText(
            	paymentStatus, 
            	uiTheme, 
            	1, 
            	activity.getString(R.string.text_step_3_payment_status_fail)
            );
            UCell.setStyledText(
                	paymentError, 
                	uiTheme, 
                	1, 
                	paymentErrorMessage
                );
            UCell.setStyledText(
            	stepButton, 
            	uiTheme, 
            	6, 
            	activity.getString(R.string.button_step_3_cancel)
            );
            Button tryAgainButton = (Button) activity.findViewById(R.id.upurchase_button_step_3_try_again);
            UCell.setStyledText(
            	tryAgainButton, 
            	uiTheme, 
            	6, 
            	activity.getString(R.string.button_step_3_try_again)
            );
            // Only the failure branch wires a retry button; its listener holds this fragment like
            // the others.
            tryAgainButton.setOnClickListener(new PaymentClickListener(this));
        }        
        // The main button gets the same listener in both branches; only its label differs between
        // finish and cancel.
        stepButton.setOnClickListener(new StepSixClickListener(this));
    }
    
    /**
     * Called just before each request is posted. It hides the soft keyboard through the window
     * token of whichever view has focus, shows the progress indicator and marks the customer
     * active; endRequest reverses the last two.
     */
    private void startRequest() {
        // Hide the keyboard.
        View focus = activity.getCurrentFocus();
        // With nothing focused there is no window token to pass, so the keyboard step is skipped.
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }               

		// Change the state.
		setProgressVisible(true);
		customer.activate();
    }
    
    /**
     * Counterpart of startRequest: hides progress and marks the customer inactive. It is
     * package-visible so it can be called from outside this class.
     */
    final void endRequest() {
		// Change the state.
		setProgressVisible(false);
		customer.deactivate();
    }
    
    /**
     * Copies email and password into customer, validates them for step 1, and only then posts them
     * with the app id to the sign-in path; an invalid form sends nothing and leaves the field
     * errors set by validateStep.
     */
    final void submitLogin() {
    	// Get information from UI
    	customer.setEmail(emailField.getText().toString());
    	customer.setPassword(passwordField.getText().toString());

        if (validateStep(1)) {
            startRequest();
            Uri.Builder uriBuilder = new Uri.Builder();
            uriBuilder.appendQueryParameter("email", customer.getEmail()); 
            uriBuilder.appendQueryParameter("password", customer.getPassword()); 
            // app_id is the app's version code as a string.
            uriBuilder.appendQueryParameter("app_id", AppCore.peekInstance().getVersionCode().toString());
            ContactResponseHandler responseHandler = new ContactResponseHandler(this); 
            AppCore.peekInstance().postRequestWithBuilder(0, descriptionList.baseUrl + "customers/sign_in", 
                null, 2, responseHandler, uriBuilder);
        }
    }
    
    /**
     * Validates step 2 and posts the credentials to the sign-up path. The password and
     * confirmation stay in customer because submitCustomer sends them again.
     */
    final void submitSignUp() {
    	// Get information from UI
    	customer.setEmail(emailField.getText().toString());
    	customer.setPassword(passwordField.getText().toString());
    	customer.setPasswordConfirmation(passwordConfirmationField.getText().toString());
    	
        if (validateStep(2)) {
            startRequest();
            Uri.Builder uriBuilder = new Uri.Builder();
            uriBuilder.appendQueryParameter("app_id", AppCore.peekInstance().getVersionCode().toString());
            uriBuilder.appendQueryParameter("email", customer.getEmail());
            uriBuilder.appendQueryParameter("password", customer.getPassword()); 
            uriBuilder.appendQueryParameter("password_confirmation", customer.getPasswordConfirmation()); 
            LoginResponseHandler responseHandler = new LoginResponseHandler(this); 
            AppCore.peekInstance().postRequestWithBuilder(0, descriptionList.baseUrl + "customers/sign_up", 
                null, 2, responseHandler, uriBuilder);
        }
    }
    
    /**
     * Completes sign-up by posting the step 2 credentials together with the personal data to the
     * same sign-up path used in step 2.
     */
    final void submitCustomer() {
    	// Get information from UI
    	customer.setName(nameField.getText().toString());
    	customer.setPhone(phoneField.getText().toString());
    	customer.setDocumentNumber(documentNumberField.getText().toString());
    	customer.setBirthDate(birthDateField.getText().toString());

        if (validateStep(3)) {
            startRequest();
            Uri.Builder uriBuilder = new Uri.Builder();
            uriBuilder.appendQueryParameter("app_id", AppCore.peekInstance().getVersionCode().toString());
            uriBuilder.appendQueryParameter("email", customer.getEmail());
            uriBuilder.appendQueryParameter("password", customer.getPassword()); 
            uriBuilder.appendQueryParameter("password_confirmation", customer.getPasswordConfirmation());
            uriBuilder.appendQueryParameter("name", customer.getName());
            // Non-digits are stripped before sending: "(11)98765-4321" becomes "11987654321". The
            // document number below is treated the same way.
            uriBuilder.appendQueryParameter("contact_value", customer.getPhone().replaceAll("\\D", ""));
            uriBuilder.appendQueryParameter("document_number", customer.getDocumentNumber().replaceAll("\\D", ""));
            // Slashes become dashes: "01/02/1990" is sent as "01-02-1990".
            uriBuilder.appendQueryParameter("birth_date", customer.getBirthDate().replace("/", "-"));
            CustomerResponseHandler responseHandler = new CustomerResponseHandler(this); 
            AppCore.peekInstance().postRequestWithBuilder(0, descriptionList.baseUrl + "customers/sign_up", 
                null, 2, responseHandler, uriBuilder);
        }
    }
    
    /**
     * Validates the address and posts it with the customer identity and product id to create the
     * sale; complement is sent even when empty because validateStep does not require it.
     */
    final void submitAddress() {
    	// Get information from UI
    	customer.setStreet(streetField.getText().toString());
    	customer.setStreetNumber(numberField.getText().toString());
    	customer.setComplement(complementField.getText().toString());
    	customer.setZipCode(zipCodeField.getText().toString());

        if (validateStep(4)) {
            startRequest();
            Uri.Builder uriBuilder = new Uri.Builder();
            uriBuilder.appendQueryParameter("street", customer.getStreet());
            uriBuilder.appendQueryParameter("number", customer.getStreetNumber());
            uriBuilder.appendQueryParameter("complement", customer.getComplement());
            // "12.345-678" is sent as "12345678".
            uriBuilder.appendQueryParameter("zip_code", customer.getZipCode().replaceAll("\\D", ""));
            uriBuilder.appendQueryParameter("customer_email", customer.getEmail());
            uriBuilder.appendQueryParameter("customer_name", customer.getName());
            uriBuilder.appendQueryParameter("customer_document_number", customer.getDocumentNumber().replaceAll("\\D", ""));
            // The product id is set on customer in onActivityCreated when a stored session is
            // restored; otherwise it comes from the customer object passed in.
            uriBuilder.appendQueryParameter("product_id", customer.getProductId()); // Product
            uriBuilder.appendQueryParameter("customer_id", customer.getCustomerId());
            PaymentResponseHandler responseHandler = new PaymentResponseHandler(this); 
            AppCore.peekInstance().postRequestWithBuilder(0, descriptionList.baseUrl + "sales/new_single_simple", 
                null, 2, responseHandler, uriBuilder);
        }
    }

    /**
     * Reads the card inputs, builds the card hash, then validates and posts the sale id, shop id,
     * hash and cardholder name. The card number and CVV go only into the hash builder and are not
     * query parameters themselves.
     */
    final void submitPayment() {
    	// Get information from User
    	customer.setCardNumber(cardNumberField.getText().toString());
    	customer.setCardName(cardNameField.getText().toString());
    	customer.setCardExpiration(cardExpirationField.getText().toString());
    	customer.setCardCvv(cardCvvField.getText().toString());
    	
    	String month = "";
    	String year = "";
    	try {
        	// "08/27" yields month "08" and year "2027". Text without a slash throws on dates[1],
        	// after month has already taken the whole text, so year stays "".
        	String[] dates = customer.getCardExpiration().split("/");
        	month = dates[0];
        	year = "20" + dates[1];
    	} catch(Exception e) {
    		Log.w("Debugg", e);
    		Log.w("Debugg", "ERROR_5180");
    	}    	
    	// Get credit card hash data
    	String creditCardHash = computeCardHash(customer.getPublicKey(), customer.getCardNumber(), month, year, customer.getCardCvv()); // Public Key, Number, Month, Year, CVV
    	customer.setCardHash(creditCardHash);
        // Validation runs after hashing, so a hash is computed even for a form that fails
        // validation; validateStep does not check the hash itself.
        if (validateStep(5)) {
            startRequest();
            Uri.Builder uriBuilder = new Uri.Builder();
            uriBuilder.appendQueryParameter("sale_id", customer.getSaleId());
            uriBuilder.appendQueryParameter("moblet_shop_id", customer.getShopId());
            uriBuilder.appendQueryParameter("credit_card_hash", customer.getCardHash());
            uriBuilder.appendQueryParameter("payment_customer_name", customer.getCardName());
            SellerResponseHandler responseHandler = new SellerResponseHandler(this); 
            AppCore.peekInstance().postRequestWithBuilder(0, 
            		descriptionList.baseUrl + "sales/integrator_payment_method/moip/create_and_pay_sale", 
                null, 2, responseHandler, uriBuilder);
        }
    }
    
    /**
     * Hands closing the checkout to the description list, passing the main activity.
     */
    final void finishCheckout() {
    	descriptionList.closeCheckout(getMainActivity());
    }
    
    /**
     * Applies background style 1,1 from the current theme to the fragment's main linear layout; it
     * needs the inflated view, so it runs last in onActivityCreated.
     */
    private void applyMainCellLayout() {
    	UCell.applyBackground(
    			(LinearLayout) getActivity().findViewById(mainLayoutId),
    			AppCore.peekInstance().getThemeColors(), 
    			1,
    			1
    	);
    }
    
    /**
     * Generic error alert with a title, message and an Ok button whose listener holds this
     * fragment; used when a server response names no field showShowServerErrors knows.
     */
    final void showErrorDialog() {
    	AlertDialog alertDialog = new AlertDialog.Builder(activity).setTitle(
    		activity.getString(R.string.error_alert_title)
    	).setMessage(
    			activity.getString(R.string.error_alert_message)
    	).setNeutralButton("Ok", new DismissDialogListener(this)).setIcon(
			android.R.drawable.ic_dialog_alert
		).show();
    }
    
	/**
	 * Makes the item container visible, loads the product thumbnail at screen width by cell
	 * height, binds a new cell and appends it. Each call adds one more child view to the
	 * container.
	 */
	private void addItemCell(Activity activity) {
        LinearLayout container = (LinearLayout) activity.findViewById(itemCellId);
        container.setVisibility(View.VISIBLE);
        int imagePixels = UCell.getScreenWidth();
        int layoutHeight = UCell.getCellHeight();
        Bitmap productBitmap = HttpBitmapUtils.loadImage(product.getThumb(), imagePixels, layoutHeight, 2);
    	UCell uCell = UCell.create(activity, container, product.getLayout(), itemIndex & 1); 
        uCell.bind(
        		product, 
			itemIndex, 
			productBitmap, 
    		layoutHeight, 
    		7
    	);
        // The cell's height is fixed to the same height used for the bitmap, overriding whatever
        // the layout inflated.
        uCell.getLayoutParams().height = layoutHeight;
        container.addView(uCell);
	}
	
	/**
	 * Checks every required field of the given step against the values already copied into
	 * customer, so every blank field gets its own error at once rather than stopping at the first.
	 * Any step other than 1 to 5 returns false.
	 */
	private boolean validateStep(int step) {
		boolean submit = false;
		Resources resources = getResources();
		final CharSequence emptyError = resources.getText(R.string.error_blank_field);
		if (step == 1) {
			submit = true;
			if (customer.getEmail().isEmpty()) {
    			// Error msg
    			emailField.setError(emptyError);
    			submit = false;
    		}
    		if (customer.getPassword().isEmpty()) {
    			// Error msg
    			passwordField.setError(emptyError);
    			submit = false;
    		}			
		} else if (step == 2) {
			submit = true;
			if (customer.getEmail().isEmpty()) {
    			// Error msg
    			emailField.setError(emptyError);
    			submit = false;
    		}
    		if (customer.getPassword().isEmpty()) {
    			// Error msg
    			passwordField.setError(emptyError);
    			submit = false;
    		}
    		if (customer.getPasswordConfirmation().isEmpty()) {
    			// Error msg
    			passwordConfirmationField.setError(emptyError);
    			submit = false;
    		}
		} else if (step == 3) {
			submit = true;
			if (customer.getName().isEmpty()) {
    			// Error msg
    			nameField.setError(emptyError);
    			submit = false;
    		}
    		if (customer.getPhone().isEmpty()) {
    			// Error msg
    			phoneField.setError(emptyError);
    			submit = false;
    		}
    		if (customer.getDocumentNumber().isEmpty()) {
    			// Error msg
    			documentNumberField.setError(emptyError);
    			submit = false;
    		}
    		if (customer.getBirthDate().isEmpty()) {
    			// Error msg
    			birthDateField.setError(emptyError);
    			submit = false;
    		}
		} else if (step == 4) {
			submit = true;
			if (customer.getStreet().isEmpty()) {
    			// Error msg
    			streetField.setError(emptyError);
    			submit = false;
    		}
    		if (customer.getStreetNumber().isEmpty()) {
    			// Error msg
    			numberField.setError(emptyError);
    			submit = false;
    		}
    		if (customer.getZipCode().isEmpty()) {
    			// Error msg
    			zipCodeField.setError(emptyError);
    			submit = false;
    		}
		} else if (step == 5) {
			submit = true;
			if (customer.getCardNumber().isEmpty()) {
    			// Error msg
    			cardNumberField.setError(emptyError);
    			submit = false;
    		}
    		if (customer.getCardName().isEmpty()) {
    			// Error msg
    			cardNameField.setError(emptyError);
    			submit = false;
    		}
    		if (customer.getCardExpiration().isEmpty()) {
    			// Error msg
    			cardExpirationField.setError(emptyError);
    			submit = false;
    		}
    		if (customer.getCardCvv().isEmpty()) {
    			// Error msg
    			cardCvvField.setError(emptyError);
    			submit = false;
    		}
		}
		
		// Stays false for any step without a branch, so such a submit sends no request.
		return submit;
	}
	
    @Override
    public View onCreateView(
    		LayoutInflater inflater, 
    		ViewGroup container, 
    		Bundle savedInstanceState
    	) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(layoutRes, container, false);
    }

	/**
	 * Maps known keys of a server error JSON to the inputs of the given step. Each key is read in
	 * its own try, so a missing key only skips that field; the generic dialog appears only when no
	 * key matched, which is always the case for steps other than 1 to 4.
	 */
	public void showServerErrors(int step, JSONObject errorJson) {
		boolean isError = false;
		
		if (step == 1) {
			try {
        		JSONArray jsonArray;
      			jsonArray = errorJson.getJSONArray("email");
      			emailField.setError(jsonArray.get(0).toString());
      			// At login the message under "email" is shown on both the email and password
      			// fields.
      			passwordField.setError(jsonArray.get(0).toString());     	
        		isError = true;
        		            		
    		} catch (Exception e) {}
		} else if (step == 2) {
			try {
        		JSONArray jsonArray;
      			jsonArray = errorJson.getJSONArray("email");
      			emailField.setError(jsonArray.get(0).toString());
      			isError = true;        		
    		} catch (Exception e) {}
			try {
        		JSONArray jsonArray;
      			jsonArray = errorJson.getJSONArray("password");
      			passwordField.setError(jsonArray.get(0).toString());
      			// A "password" message is shown on both the password and the confirmation fields.
      			passwordConfirmationField.setError(jsonArray.get(0).toString());
        		isError = true;
        		            		
    		} catch (Exception e) {}
		} else if (step == 3) {
			try {
        		JSONArray jsonArray;
      			jsonArray = errorJson.getJSONArray("name");
      			nameField.setError(jsonArray.get(0).toString());
      			isError = true;        		
    		} catch (Exception e) {}
			try {
        		JSONArray jsonArray;
      			// Nested server attributes use dotted keys such as
      			// "customer_contacts.contact_value", and the address keys below follow the same
      			// form.
      			jsonArray = errorJson.getJSONArray("customer_contacts.contact_value");
      			phoneField.setError(jsonArray.get(0).toString());
      			isError = true;        		
    		} catch (Exception e) {}
			try {
        		JSONArray jsonArray;
      			jsonArray = errorJson.getJSONArray("document_number");
      			documentNumberField.setError(jsonArray.get(0).toString());
      			isError = true;        		
    		} catch (Exception e) {}
			try {
        		JSONArray jsonArray;
      			jsonArray = errorJson.getJSONArray("birth_date");
      			birthDateField.setError(jsonArray.get(0).toString());
        		isError = true;
        		            		
    		} catch (Exception e) {}
		} else if (step == 4) {
			try {
        		JSONArray jsonArray;
      			jsonArray = errorJson.getJSONArray("customer_address.street");
      			streetField.setError(jsonArray.get(0).toString());
      			isError = true;        		
    		} catch (Exception e) {}
			try {
        		JSONArray jsonArray;
      			jsonArray = errorJson.getJSONArray("customer_address.number");
      			numberField.setError(jsonArray.get(0).toString());
      			isError = true;        		
    		} catch (Exception e) {}
			try {
        		JSONArray jsonArray;
      			jsonArray = errorJson.getJSONArray("customer_address.complement");
      			complementField.setError(jsonArray.get(0).toString());
      			isError = true;        		
    		} catch (Exception e) {}
			try {
        		JSONArray jsonArray;
      			jsonArray = errorJson.getJSONArray("customer_address.zip_code");
      			zipCodeField.setError(jsonArray.get(0).toString());
        		isError = true;        		            		
    		} catch (Exception e) {}	
		}
		
		// Example: at step 3, {"name":["is required"]} marks only the name field and no dialog
		// appears; {"base":["x"]} matches nothing and shows the dialog.
		if (!isError) { // No known field error in the response: show a generic warning
			showErrorDialog();
		}
		
	}
    
    /**
     * Entry point of the flow: stores the activity and theme, loads the stored session, may
     * advance the step, builds exactly one step and styles the main layout.
     */
    @Override 
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        uiTheme = AppCore.peekInstance().getThemeColors();
        CustomerDataStore customerDataStore = new CustomerDataStore(activity.getApplicationContext());
        // The stored session must be loaded before hasAuthToken is called below.
        sessionCustomer = customerDataStore.loadCustomerJson();
        
        // Change first step
        if (hasAuthToken() && step <= 3) { 
        	restoreCustomerFromSession();
        	customer.setProductId(product.getId());
        	step = 4;
        }
        
    	// Perform checkout step
        if (step == 1) {
        	// Automatic login branch: restores the session and shows the address form while
        	// setting the step value to 5.
        	if (hasAuthToken()) { // Perform automatic login
        		restoreCustomerFromSession();
        		customer.setProductId(product.getId());
        		step = 5;
        		buildAddressStep();
        	} else {
        		buildLoginStep();
        	}        	
        } else if (step == 2) {
            buildSignUpLoginStep();        	
        } else if (step == 3) {
            buildSignUpCustomerStep();        	
        } else if (step == 4) {
            buildAddressStep();         	
        } else if (step == 5) {
            buildPaymentStep();       	
        } else if (step == 6) {
            // Steps outside 1 to 6 build no form.
            buildResultStep();          	
        }

        // Set main line layout
        applyMainCellLayout();
    }
    
}
