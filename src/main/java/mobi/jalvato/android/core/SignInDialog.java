/*
 * Collects name, email and phone in a ComposeDialogFragment that uses the sign_in_body layout, and
 * passes them to AppCore.signIn. Any button click calls notifySignIn, which advances the activity
 * with step 2, but only the positive button submits the fields. Field references are set in
 * initBodyViews and cleared in onDestroyView(). Methods that read them must therefore run between those two
 * calls.
 */
package mobi.jalvato.android.core;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import mobi.jalvato.android.app.ComposeDialogFragment;
import mobi.jalvato.android.app.UMainActivity;

public class SignInDialog extends ComposeDialogFragment {
    private EditText nameInput;
    private EditText emailInput;
    private EditText phoneInput;

    public SignInDialog() {
        this.nameInput = null;
        this.emailInput = null;
        this.phoneInput = null;
    }

    @Override
    protected boolean isInputValid() {
        // Name and email must be non-blank; phone is optional. The email pattern is checked only
        // on API 8 or later, where android.util.Patterns exists.
        boolean valid = (hasNonBlankText(this.nameInput)) && (hasNonBlankText(this.emailInput));

        if ((!valid) || (Build.VERSION.SDK_INT < 8)) return valid;
        CharSequence email = this.emailInput.getText();
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    String getFormText() {
        return this.nameInput.getText().toString().trim() + '|' +
                this.emailInput.getText().toString().trim() + '|' +
                this.phoneInput.getText().toString().trim();
    }

    void notifySignIn() {
        UMainActivity activity = (UMainActivity) getActivity();
        // Skipped when the fragment has no activity.
        if (activity != null) activity.advanceStep(2, true);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        this.bodyLayout = mobi.jalvato.android.gpu1366925.R.layout.sign_in_body;
        this.titleRes = mobi.jalvato.android.gpu1366925.R.string.ttl_sign_in;
    }

    @Override
    protected void initBodyViews(View body) {
        nameInput = findInputField(body, mobi.jalvato.android.gpu1366925.R.id.name);
        emailInput = findInputField(body, mobi.jalvato.android.gpu1366925.R.id.email);
        // The phone field is fetched directly and is never validated.
        phoneInput = (EditText) body.findViewById(mobi.jalvato.android.gpu1366925.R.id.phone);
    }

    void submitSignIn(boolean canceled) {
        AppCore core = AppCore.peekInstance();
        // Array order is name, email, phone, each trimmed.
        core.signIn(canceled, new String[]{this.nameInput
                .getText().toString().trim(), this.emailInput
                .getText().toString().trim(), this.phoneInput
                .getText().toString().trim()});
    }

    @Override
    public void onDestroyView() {
        this.phoneInput = (this.emailInput = this.nameInput = null);
        super.onDestroyView();
    }

    @Override
    public void onClick(DialogInterface dialog, int button) {
        // -1 is DialogInterface.BUTTON_POSITIVE. Other buttons still notify the activity but
        // submit nothing.
        if (button == -1) submitSignIn(false);
        notifySignIn();
    }
}
