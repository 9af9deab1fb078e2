/*
 * Fetches a web section's frame description and keeps the URL it names. loadFrame posts request 0
 * built from the page source; onPageResult reads frame.url, fills in user tokens through AppCore,
 * and tells the secondary listener whether a URL was found; WebFragment then reads it with getUrl.
 */
package mobi.jalvato.android.sections.web;

import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.core.AppCore;
import mobi.jalvato.android.core.Page;
import mobi.jalvato.android.sections.common.FeedController;

import org.json.JSONObject;

public class WebSection extends FeedController {

    private String url = "";

    public static WebSection getById( int sectionId ) {
        return (WebSection)forPage( sectionId );
    }

    public WebSection( Page rootPage ) {
        super( rootPage );
    }

    @Override
    public void openFirstPage( UMainActivity activity ) {
        showFragment( activity, new WebFragment().withSection( this ),
            pageSource.getStatus() );
    }

    @Override
    public void onPageResult( int requestId, JSONObject json ) {
        // Cleared first so a null JSON or a missing frame object leaves the URL empty and reports
        // an empty result.
        url = "";
        if ( json != null ) {
            JSONObject frame = json.optJSONObject( "frame" );
            if ( frame != null )
                url = AppCore.peekInstance()
                    .replaceUserTokens( frame.optString( "url" )  );
        }
        boolean isEmpty = url.length() < 1;
        deliverFlag( getSecondaryListener(), requestId, isEmpty );
    }

    String getUrl() {
        return url;
    }

    void loadFrame() {
        // The request uses id 0 and the page source's key for page 0, with this section receiving
        // the result.
        StringBuilder urlString = pageSource.buildUrl( null );
        AppCore.peekInstance().postRequest( 0, urlString.toString(),
            pageSource.getKeyFor( 0 ), 0, this );
    }
}
