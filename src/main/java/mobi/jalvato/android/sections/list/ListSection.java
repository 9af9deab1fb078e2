/*
 * Controls a list section: its first page is an ItemListFragment bound to this controller, and the
 * rows it shows are the subpages of the section's page source.
 */
package mobi.jalvato.android.sections.list;

import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.core.Page;
import mobi.jalvato.android.sections.common.FeedController;

public class ListSection extends FeedController {

    public static ListSection getById( int sectionId ) {
        return (ListSection)forPage( sectionId );
    }

    public ListSection( Page rootPage ) {
        super( rootPage );
    }

    @Override
    public void openFirstPage( UMainActivity activity ) {
        showFragment( activity, new ItemListFragment()
            .withSection( this ), pageSource.getStatus() );
    }

    Page[] getCells() {
        return pageSource.getSubpages();
    }

}
