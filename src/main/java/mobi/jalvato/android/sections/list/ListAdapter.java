/*
 * Renders each subpage in the owner's cells array as one styled TextView holding the page title
 * and, when present, its icon on the left. Rows are recycled through convertView, getItem returns
 * null, and item ids equal positions.
 */
package mobi.jalvato.android.sections.list;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import mobi.jalvato.android.core.AppCore;
import mobi.jalvato.android.core.Page;
import mobi.jalvato.android.core.UCell;
import mobi.jalvato.android.gpu1366925.R;

class ListAdapter extends BaseAdapter {

    final ItemListFragment owner;
    final int iconSize;

    ListAdapter( ItemListFragment owner ) {
        // Icon size in pixels, also used as the minimum row height so rows with and without icons
        // line up.
        iconSize = owner.getResources()
            .getDimensionPixelSize( R.dimen.mm_icon_size );
        this.owner = owner;
    }

    public int getCount() {
        return owner.cells.length;
    }

    public Object getItem( int position ) {
        return null;
    }

    public long getItemId( int position ) {
        return position;
    }

    public View getView( int position, View convertView, ViewGroup parent ) {
        Page page = owner.cells[position];
        AppCore core = AppCore.peekInstance();
        TextView childView ;
        
        if ( convertView != null ) {
            // Every row this adapter creates is a TextView, so a recycled view can be cast back to
            // one.
            childView = (TextView)convertView;
        }
        else {
            childView = new TextView( owner.getActivity(), null,
                R.attr.uniMMItem );
        }

        Log.i("test", page.getIconUrl());
        // An icon URL equal to the text null counts as no icon, and the drawables are cleared so a
        // recycled row drops its previous icon.
        if ( page.getIconUrl().equals("null") == false) {
            Drawable icon = page.getIcon( owner.getResources(), owner.getResources().getDimensionPixelSize(R.dimen.mm_icon_size) );
            childView.setCompoundDrawables( icon, null, null, null);
        } else {
            childView.setCompoundDrawables( null, null, null, null);
        }
        
        childView.setText( page.getTitle() );
        childView.setMinimumHeight( iconSize );
        UCell.applyBackground( childView, core.getThemeColors(), 1, 0 );
        
        
        return childView;
    }

}
