/*
 * Builds compose dialogs that have send and cancel buttons, an inflated body and live validation.
 * onCreateDialog(Bundle) calls createBuilder, which inflates bodyLayout and lets the subclass find its inputs
 * in initBodyViews. Fields obtained through findInputField or findPatternInputField call
 * updateSendButton after each edit; it asks isInputValid and enables or disables the positive
 * button. Layout, title and send label come from protected fields that a subclass changes before
 * the dialog is built.
 */
package mobi.jalvato.android.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import mobi.jalvato.android.gpu1366925.R;

/**
 * Base fragment class for composing dialogs with some convenience.
 */
public abstract class ComposeDialogFragment extends android.support.v4.app.DialogFragment implements
		DialogInterface.OnClickListener, TextWatcher {

	protected int bodyLayout = R.layout.compose_body;
	protected int titleRes = R.string.lbl_compose;
	protected int sendRes = R.string.lbl_send;
	/**
	 * Starts true to match the button's state after creation, so updateSendButton touches the
	 * button only when validity flips.
	 */
	protected boolean sendEnabled = true;

	/**
	 * Creates a dialog builder with the body layout; derived classes set up
	 * their input views in initBodyViews.
	 */
	protected AlertDialog.Builder createBuilder() {

		AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
		dlg.setTitle(titleRes);
		dlg.setPositiveButton(sendRes, this);

		// From Honeycomb on, the builder's context carries the dialog theme, so the body is
		// inflated with it. Older versions use getActivity().
		Context context = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? dlg
				.getContext() : getActivity();

		LayoutInflater inflater = LayoutInflater.from(context);

		View view = inflater.inflate(bodyLayout, null);
		initBodyViews(view);
		dlg.setView(view);
		return dlg;
	}

	protected boolean hasNonBlankText(EditText edit) {
		boolean result = false;
		Editable ed = edit.getText();
		for (int i = 0; i < ed.length(); ++i) {
			// Any character above the space code counts as non-blank. For "  a" the loop finds 'a'
			// at index 2 and returns true; an empty text, or one made only of spaces and control
			// characters, returns false.
			result = ed.charAt(i) > ' ';
			if (result) {
				break;
			}
		}
		return result;
	}

	protected abstract boolean isInputValid();

	void updateSendButton() {
		boolean oldSend = sendEnabled;
		sendEnabled = isInputValid();
		// The button is looked up through getDialog() only when validity changed, so an unchanged result
		// never needs the dialog.
		if (oldSend != sendEnabled) {
			((AlertDialog) getDialog()).getButton(Dialog.BUTTON_POSITIVE)
					.setEnabled(sendEnabled);
		}
	}

	protected EditText findInputField(View root, int res) {
		EditText ed = (EditText) root.findViewById(res);
		ed.addTextChangedListener(this);
		return ed;
	}

	protected EditText findPatternInputField(View root, int res, String format) {
		EditText ed = (EditText) root.findViewById(res);
		// The pattern watcher calls updateSendButton itself after reformatting, so this fragment
		// is not registered as a second listener.
		ed.addTextChangedListener(new PatternTextWatcher(this, format));
		return ed;
	}

	/* View-related */
	protected abstract void initBodyViews(View body);

	/**
	 * Creates the compose dialog and adds the cancel button.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = createBuilder();
		builder.setNegativeButton(R.string.lbl_cancel, this);
		// Both buttons share this fragment as listener, so onClick tells them apart by its which
		// argument.
		return builder.create();
	}

	/* Validation */
	@Override
	public void onResume() {
		super.onResume();
		// Validity is checked again each time onResume() runs, so the send button matches fields that
		// were restored or prefilled.
		updateSendButton();
	}

	/* Listeners */
	@Override
	public void afterTextChanged(Editable s) {
		updateSendButton();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

}
