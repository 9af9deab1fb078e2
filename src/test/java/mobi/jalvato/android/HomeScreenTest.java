/*
 * Exercises the home screen and drawer on one staged definition: a two-column grid menu with
 * hidden titles, a page opened from it, the drawer's page rows, extra rows and sign-out, and then
 * back navigation. The definition is staged with stageKept, so the update check does not swap the
 * bundled one back in. A stored customer_data.json with a token makes the drawer start with Exit.
 */
package mobi.jalvato.android;

import android.support.v4.widget.DrawerLayout;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import mobi.jalvato.android.app.MainMenuFragment;
import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.gpu1366925.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest extends AppTestSupport {

    /** A grid menu, a page opened from it, and the drawer with its extras, sign out and back. */
    @Test
    public void homeMenuListsEveryPage() throws Exception {
        JSONObject def = bundledDefinition();
        // show_text 0 hides the grid titles, as checked below; grid_columns 2 sets the column
        // count.
        def.put("layout", new JSONObject("{\"type\":\"grid\",\"grid_columns\":2,\"show_text\":0}"));
        stageKept(def);
        write("customer_data.json", "{\"authentication_token\":\"t\"}");
        UMainActivity activity = launch();
        GridView menu = activity.findViewById(R.id.mm_body);
        waitFor("menu", () -> menu.getChildCount() > 1);
        assertEquals(6, menu.getAdapter().getCount());
        assertEquals(2, menu.getNumColumns());
        TextView title = menu.getChildAt(1).findViewById(R.id.grid_page_title);
        assertEquals("Gallery", title.getText().toString());
        assertEquals(View.GONE, title.getVisibility());
        assertEquals(Color.WHITE, title.getCurrentTextColor()); // no text_color: the default
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mm_img).getVisibility());

        // Grid item 1 is the Gallery page; the wait needs both its title in the action bar and the
        // up button shown.
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        waitFor("page with home button", () -> "Gallery".equals(activity.getActionBar().getTitle())
                && (activity.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        ListView entries = activity.findViewById(R.id.mm_left);
        // The action-bar menu option opens the drawer; settle steps its slide until isDrawerOpen
        // matches.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.ab_option_menu));
        settle(drawer, true);
        assertEquals(List.of("News", "Gallery", "Map", "Shop", "Web", "More", "Share", "About", "Exit"), rows(entries));
        // Position 8 is Exit, the last of the rows listed above; picking it signs out, closes the
        // drawer and removes the row.
        entries.performItemClick(null, 8, 8);
        settle(drawer, false);
        assertFalse(rows(entries).contains("Exit"));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.ab_option_menu));
        settle(drawer, true);
        // Position 2 in the same rows is Map.
        entries.performItemClick(null, 2, 2);
        settle(drawer, false);
        waitFor("map", () -> "Map".equals(activity.getActionBar().getTitle()));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.ab_option_menu));
        settle(drawer, true);
        // With the drawer open, the first back only closes the drawer and stays on Map; the second
        // back returns to the home menu without finishing the activity.
        activity.onBackPressed();
        settle(drawer, false);
        assertEquals("Map", activity.getActionBar().getTitle());
        activity.onBackPressed();
        waitFor("home", () -> activity.getSupportFragmentManager().findFragmentById(R.id.frag_body) instanceof MainMenuFragment);
        assertFalse(activity.isFinishing());
    }
}
