package mobi.jalvato.android.sections.common;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import mobi.jalvato.android.app.InputDialog;
import mobi.jalvato.android.gpu1366925.R;

public class NameMessageDialog extends InputDialog {

    private EditText nameInput = null;
    private EditText messageInput = null;

    static NameMessageDialog create( ListFeedFragment owner ) {
        NameMessageDialog dialog = new NameMessageDialog();
        dialog.a( owner, 0 );
        return dialog;
    }

    @Override
    protected boolean validate() {
        return isFilled( nameInput ) && isFilled( messageInput );
    }

    @Override
    protected void bindViews( View content ) {
        nameInput = findEditText( content, R.id.name );
        messageInput = findEditText( content, R.id.msg );
    }

    @Override
    public void h() {
        nameInput = null;
        messageInput = null;
        super.h();
    }

    @Override
    public void onClick( DialogInterface dialog, int which ) {
        switch ( which ) {
            case DialogInterface.BUTTON_POSITIVE:
                Fragment fragment = k();
                if ( fragment instanceof ListFeedFragment )
                    ( (ListFeedFragment)fragment ).postComment( nameInput.getText().toString().trim(),
                        messageInput.getText().toString().trim() );
                break;
            }
    }

}
