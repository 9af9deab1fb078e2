/*
 * Shows the about text from AppCore's ThemeSettings in an AlertDialog and offers to share it. The
 * dialog gets a Share positive button when an email subject is configured, otherwise a neutral OK
 * button. Only the positive button leads to shareAbout, which passes the email subject and body to
 * the activity's shareText. The message prefers the HTML text, formatted through
 * UCell.formatSpanned, over the plain text.
 */
package mobi.jalvato.android.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import mobi.jalvato.android.app.UMainActivity;

public class AboutDialog extends android.support.v4.app.DialogFragment
        implements DialogInterface.OnClickListener {

    public static void shareAbout(UMainActivity context) {
        // Does nothing when there is no activity to share from.
        if (context != null) {
            ThemeSettings theme = AppCore.peekInstance().getTheme();
            context.shareText(theme.emailSubject, theme.emailBody);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ThemeSettings theme = AppCore.peekInstance().getTheme();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(mobi.jalvato.android.gpu1366925.R.string.ttl_about);
        if (theme.canShareByEmail()) {
            builder.setPositiveButton(mobi.jalvato.android.gpu1366925.R.string.lbl_share, this);
        } else {
            builder.setNeutralButton(mobi.jalvato.android.gpu1366925.R.string.lbl_ok, this);
        }

        // Chooses HTML when textHtml is non-empty. ThemeSettings reads it with optString, so it is
        // "" rather than null when missing.
        builder.setMessage((theme.textHtml.length() > 0) ? UCell.formatSpanned(Html.fromHtml(theme.textHtml)) : theme.text);

        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int button) {
        // The positive button exists only when sharing by email is
        // possible; the neutral OK button shares nothing.
        if (button == DialogInterface.BUTTON_POSITIVE) shareAbout((UMainActivity) getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Makes links in the message clickable
        Dialog dialog = getDialog();
        if (dialog != null) {
            // android.R.id.message is the AlertDialog's message TextView. Without
            // LinkMovementMethod, links from the HTML spans do not respond to taps.
            View msg = dialog.findViewById(android.R.id.message);
            if ((msg instanceof TextView)) {
                ((TextView) msg).setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    @Override
    public void onPause() {
        dismiss();
        super.onPause();
    }
}
