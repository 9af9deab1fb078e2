/*
 * Extends the sign-in form with an access-code field. Sign-in completes only when
 * AppCore.isSourceAllowed accepts the trimmed code. The positive button's listener is replaced
 * with this View.OnClickListener, which handles both outcomes. On success it submits the form,
 * notifies the activity and calls dismiss(). On failure it clears the field, sends a "failed_signin"
 * event with the form text and shows an error view.
 */
package mobi.jalvato.android.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class AccessCodeDialog extends SignInDialog
        implements View.OnClickListener {
    private EditText codeInput;

    public AccessCodeDialog() {
        this.codeInput = null;
    }

    @Override
    protected void initBodyViews(View body) {
        super.initBodyViews(body);
        // The code field sits in the sign_in_body layout that SignInDialog sets, and is made
        // visible only in this subclass.
        this.codeInput = findInputField(body, mobi.jalvato.android.gpu1366925.R.id.code);

        this.codeInput.setVisibility(View.VISIBLE);
    }

    @Override
    protected boolean isInputValid() {
        // The code must be non-blank in addition to the name and email rules of SignInDialog.
        return (hasNonBlankText(this.codeInput)) && (super.isInputValid());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = createBuilder();
        setCancelable(false);
        return builder.create();
    }

    @Override
    public void onDestroyView() {
        // The field reference is dropped before the superclass clears its own fields.
        this.codeInput = null;

        super.onDestroyView();
    }

    @Override
    public void onClick(DialogInterface dialog, int button) {
    }

    @Override
    public void onClick(View button) {
        AppCore core = AppCore.peekInstance();
        if (core.isSourceAllowed(this.codeInput.getText().toString()
                .trim())) {
            // Passes true to submitSignIn, whereas SignInDialog's positive button passes false.
            submitSignIn(true);
            notifySignIn();
            dismiss();
        } else {
            this.codeInput.setText("");
            // The event carries the pipe-joined name, email and phone from getFormText().
            core.sendEvent("failed_signin", null, null,
                    getFormText());
            View err = getDialog()
                    .findViewById(mobi.jalvato.android.gpu1366925.R.id.code_err);

            // The error view is looked up at click time and shown only if the layout contains it.
            if (err != null) {
                err.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Replaces the default handler so the dialog stays open on a wrong code
        ((AlertDialog) getDialog()).getButton(-1)
                .setOnClickListener(this);
    }
}
