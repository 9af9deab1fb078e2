/*
 * Shows a list section's subpages as a clickable list and opens the tapped page. withSection binds
 * it to a ListSection as the secondary listener; onActivityCreated rebuilds that binding from
 * pageId when needed, registers the section with the main activity and reads the subpages into
 * cells, which ListAdapter renders. The started flag and the view references are reset in
 * onDestroyView.
 */
package mobi.jalvato.android.sections.list;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import mobi.jalvato.android.app.BaseFragment;
import mobi.jalvato.android.core.Page;
import mobi.jalvato.android.core.UCell;
import mobi.jalvato.android.gpu1366925.R;

public class ItemListFragment extends BaseFragment
    implements AdapterView.OnItemClickListener {

    /**
     * True only between onActivityCreated and onDestroyView.
     */
    boolean started = false;

    /**
     * Lets the slide-in animation run only on the first list setup of this fragment instance.
     */
    private boolean animatePending = true;
    private ListView listView = null;
    private BaseAdapter adapter = null;
    private ListSection section = null;

    Page[] cells = null;

    private void setupList() {
        setProgressVisible( false );
        adapter = new ListAdapter( this );
        listView = (ListView)getView().findViewById( R.id.prime );
        listView.setVisibility( View.VISIBLE );
        if ( animatePending ) {
            animatePending = false;
            listView.startAnimation( AnimationUtils
                .makeInChildBottomAnimation( getActivity() ) );
        }
        UCell.attachList( listView, adapter, this );
        notifyPageChanged();
    }

    ItemListFragment withSection( ListSection section ) {
        pageId = section.getCurrentPage();
        this.section = section;
        section.setSecondaryListener( this );
        return this;
    }

    @Override
    public void onCreate( Bundle state ) {
        super.onCreate( state );
        emptyMessageRes = 0;
    }

    @Override
    public void onActivityCreated( Bundle savedState ) {
        super.onActivityCreated( savedState );
        started = true;
        // section is null when the fragment was not built through withSection, so it is looked up
        // from pageId.
        if ( section == null )
            withSection( ListSection.getById( pageId ) );

        section.registerWith( getMainActivity() );
        cells = section.getCells();
        // With no subpages an error is shown and the list is never set up.
        if ( cells.length < 1 )
            showError( R.string.err_no_data );
        else
            setupList();
    }

    @Override
    public void onDestroyView() {
        started = false;
        if ( listView != null ) {
            // Detaching the adapter before dropping the references keeps the ListView from calling
            // into an adapter whose cells array is about to be cleared.
            listView.setAdapter( null );
            listView = null;
        }
        adapter = null;
        cells = null;
        super.onDestroyView();
    }

    public void onItemClick( AdapterView<?> parent, View view, int position,
            long id ) {
        // position indexes cells directly, since ListAdapter's count is cells.length.
        cells[position].open( getMainActivity() );
    }

}
