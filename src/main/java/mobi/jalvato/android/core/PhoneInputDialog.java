/*
 * Collects the phone number used to subscribe, built by ComposeDialogFragment from the layout,
 * title and send label set in onCreate. The field uses the mask (##)#########. On resume it is
 * prefilled from the stored user number. Either button passes the masked text to
 * Subscription.onConfirmCode, which strips the mask.
 */
package mobi.jalvato.android.core;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import mobi.jalvato.android.app.ComposeDialogFragment;
import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.gpu1366925.R;

/**
 * Used to input the phone number for subscription
 */
public class PhoneInputDialog extends ComposeDialogFragment {
    
    private EditText phoneInput = null;

    @Override
    protected boolean isInputValid() {
        // The full mask is 13 characters long, so at least 12 entered characters are required
        // before the input counts as valid.
        return phoneInput.length() >= 12;
    }
    
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        
        bodyLayout = R.layout.subscr_body;
        titleRes = R.string.ttl_subscr;
        sendRes = R.string.lbl_subscr;
    }

    @Override
    public void onDestroyView() {
        // Clears the field reference once its view is gone, so the old EditText is not held after
        // the view is destroyed.
        phoneInput = null;
        super.onDestroyView();
    }
    
    @Override
    protected void initBodyViews(View v) {
        ((TextView)v.findViewById(R.id.msg)).setText(AppCore.peekInstance().getCredentials().getLastMessage());        
        phoneInput = findPatternInputField(v, R.id.phone, "(##)#########");
        setCancelable(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        
        Subscription sb = AppCore.peekInstance().getCredentials();
        sb.logEvent("_dialogShown", 0);
        
        // Prefills only an empty field, so a second resume does not append the number again. The
        // stored number's first two characters are dropped: 5511987654321 appends 11987654321.
        if(phoneInput.length() < 1) {
            String msisdn = sb.getUserMsisdn();
            
            if(msisdn.length() > 2)
                phoneInput.append(msisdn.substring(2));
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppCore.peekInstance().getCredentials().onConfirmCode(which, phoneInput.getText(), (UMainActivity)getActivity());
    }

}
