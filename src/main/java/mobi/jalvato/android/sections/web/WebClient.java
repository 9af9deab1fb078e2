/*
 * Handles page-load and link events for the web section's WebView on behalf of its WebFragment.
 */
package mobi.jalvato.android.sections.web;

import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class WebClient extends WebViewClient {

    final WebFragment owner;

    WebClient( WebFragment owner ) {
        this.owner = owner;
    }

    @Override
	public void onPageFinished ( WebView view, String url ) {
        super.onPageFinished( view, url );
        // Skipped once onDestroyView has cleared started, so a late finish does not touch a
        // torn-down fragment.
        if ( owner.started ) {
            owner.setProgressVisible( false );
            view.setVisibility( View.VISIBLE );
            if ( owner.animatePending ) {
                owner.animatePending = false;
                view.startAnimation( AnimationUtils
                        .makeInChildBottomAnimation( owner.getActivity() ) );
            }
            owner.notifyPageChanged();
            // Below Jelly Bean the view requests focus after each load.
            if ( android.os.Build.VERSION.SDK_INT <
                    android.os.Build.VERSION_CODES.JELLY_BEAN )
                view.requestFocus( View.FOCUS_DOWN );
        }
    }

    @Override
	public boolean shouldOverrideUrlLoading( WebView view, String linkUrl ) {
        boolean retval = false;

        // Links starting with http, which also covers https, stay in the WebView; any other scheme
        // goes to the main activity, whose result decides whether the WebView skips loading it.
        if ( linkUrl.substring( 0, 4 ).compareTo( "http" ) == 0 )
            view.loadUrl( linkUrl );
        else
            retval = owner.getMainActivity().openLink( linkUrl, null );

        return retval;
    }

}
