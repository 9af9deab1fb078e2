/*
 * Collects a name and a message in a compose dialog and, when the positive button is pressed,
 * hands both trimmed strings to the target ListFeedFragment through postComment. The owner is
 * bound with setTargetFragment in create, the two input fields are looked up when the body is
 * inflated and cleared when the view is destroyed, and isInputValid requires both fields to hold
 * non-blank text.
 */
package mobi.jalvato.android.sections.common;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import mobi.jalvato.android.app.ComposeDialogFragment;
import mobi.jalvato.android.gpu1366925.R;

public class NameMessageDialog extends ComposeDialogFragment {

    private EditText nameInput = null;
    private EditText messageInput = null;

    /**
     * Request code 0 is passed; only the target fragment itself is read back in onClick.
     */
    static NameMessageDialog create( ListFeedFragment owner ) {
        NameMessageDialog dialog = new NameMessageDialog();
        dialog.setTargetFragment( owner, 0 );
        return dialog;
    }

    @Override
    protected boolean isInputValid() {
        return hasNonBlankText( nameInput ) && hasNonBlankText( messageInput );
    }

    @Override
    protected void initBodyViews( View content ) {
        nameInput = findInputField( content, R.id.name );
        messageInput = findInputField( content, R.id.msg );
    }

    @Override
    public void onDestroyView() {
        // Clearing the references keeps the fragment from holding destroyed views; initBodyViews
        // sets them again when a new body is inflated.
        nameInput = null;
        messageInput = null;
        super.onDestroyView();
    }

    @Override
    public void onClick( DialogInterface dialog, int which ) {
        switch ( which ) {
            case DialogInterface.BUTTON_POSITIVE:
                // If the target is missing or of another type, the click is ignored and nothing is
                // posted.
                Fragment fragment = getTargetFragment();
                if ( fragment instanceof ListFeedFragment )
                    ( (ListFeedFragment)fragment ).postComment( nameInput.getText().toString().trim(),
                        messageInput.getText().toString().trim() );
                break;
            }
    }

}
