/*
 * Shows a web section in a WebView once the section reports a frame URL. onActivityCreated binds
 * and registers the section and asks it to load the frame, but only when the device was online at
 * onCreate; the section then calls onResult, which either shows the no-data error or configures
 * the WebView and loads the URL. The started and animatePending fields are read and updated by
 * WebClient.
 */
package mobi.jalvato.android.sections.web;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import mobi.jalvato.android.app.BaseFragment;
import mobi.jalvato.android.core.AppCore;
import mobi.jalvato.android.core.UCell;
import mobi.jalvato.android.gpu1366925.R;

public class WebFragment extends BaseFragment {

    boolean started = false;
    boolean animatePending = true;

    private WebSection section = null;
    /**
     * One client per fragment, holding this fragment so page events can update its progress and
     * animation state.
     */
    private final WebViewClient webClient = new WebClient( this );

    private void setupWebView() {
        WebView web = (WebView)getView().findViewById( R.id.prime );

        UCell.prepareWebView( web );
        web.setVerticalScrollBarEnabled( false );
        web.setHorizontalScrollBarEnabled( false );
        web.setWebViewClient( webClient );

        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled( true );
        // DOM storage is turned on only from Eclair MR1 upward.
        if ( android.os.Build.VERSION.SDK_INT >=
                android.os.Build.VERSION_CODES.ECLAIR_MR1 )
            settings.setDomStorageEnabled( true );

        // Reached only from onResult, when the section holds a non-empty URL.
        web.loadUrl( section.getUrl() );
    }

    WebFragment withSection( WebSection section ) {
        pageId = section.getCurrentPage();
        this.section = section;
        section.setSecondaryListener( this );
        return this;
    }

    @Override
    public void onResult( int requestId, boolean isEmpty ) {
        // Results arriving while the view is gone are dropped.
        if ( started )
            if ( isEmpty )
                showError( R.string.err_no_data );
            else
                setupWebView();
    }

    @Override
    public void onCreate( Bundle state ) {
        super.onCreate( state );
        // When offline at creation, emptyMessageRes holds the no-connection message and loadFrame
        // is never called.
        emptyMessageRes = AppCore.peekInstance().isOnline()?
            0 : R.string.err_no_conn;
        bodyLayout = R.layout.uframe_body;
    }

    @Override
    public void onActivityCreated( Bundle savedState ) {
        super.onActivityCreated( savedState );
        started = true;

        if ( section == null )
            withSection( WebSection.getById( pageId ) );

        section.registerWith( getMainActivity() );
        if ( emptyMessageRes == 0 )
            section.loadFrame(); 
    }

    @Override
    public void onDestroyView() {
        started = false;
        super.onDestroyView();
    }
}
