/*
 * Checks the results list's sort on the map screen: choosing a sort from the list header's popup
 * menu reorders the current rows. The chosen sort also applies to the results of a later filtered
 * search. sortBy finds the header as the list's first child, opens its popup and fires the item
 * whose title matches. rows reads the adapter's rows directly, so the checks see its order and not
 * the rendered views.
 */
package com.aldevex.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.StubServerRule;
import com.aldevex.adapters.PropertyRecyclerAdapter;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.widgets.PropertyListSortView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.List;

/**
 * The sort of the results list.
 */
@RunWith(RobolectricTestRunner.class)
public class SortListTest
{
    @Rule
    public StubServerRule stub = new StubServerRule();

    @After
    public void closeScreens() throws Exception
    {
        MapScreen.closeAll();
    }

    /** Picks the sort with the label from the list's header. */
    private static void sortBy(MapScreen screen, String label)
    {
        // The sort header is the list view's first child; this cast fails if the list has not laid
        // it out yet.
        PropertyListSortView header = (PropertyListSortView) screen.listView().getChildAt(0);
        MapScreen.pause();
        header.findViewById(R.id.btn_sort).performClick();
        // The popup opened by the click just above, so the click must come first.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            // Titles are CharSequences, so contentEquals compares the text; a label with no match
            // clicks nothing, and the order checks then fail.
            if (label.contentEquals(popup.getMenu().getItem(i).getTitle())) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
            }
        }
        screen.idle();
    }

    private static List<HomeAnnotation> rows(MapScreen screen)
    {
        return ((PropertyRecyclerAdapter) screen.listView().getAdapter()).getAnnotations();
    }

    @Test
    public void listSortedByThePickedSort() throws Exception
    {
        MapScreen screen = MapScreen.open();
        // Switches the footer to the list view, which must be showing before the header and
        // adapter are read.
        screen.click(R.id.btn_footer_list);
        List<HomeAnnotation> before = rows(screen);
        // With no sort picked, the rows come from highest price to lowest; equal prices pass.
        for (int i = 1; i < before.size(); i++) {
            assertTrue(before.get(i - 1).getPrice() >= before.get(i).getPrice());
        }

        sortBy(screen, "Price: low to high");

        List<HomeAnnotation> after = rows(screen);
        // Every result is in the list, so the order check covers the full result set.
        assertEquals(screen.count(), after.size());
        for (int i = 1; i < after.size(); i++) {
            assertTrue(after.get(i - 1).getPrice() <= after.get(i).getPrice());
        }
        PropertyListSortView header = (PropertyListSortView) screen.listView().getChildAt(0);
        assertEquals("Sorted by Price: low to high", ((TextView) header.findViewById(R.id.sort_label)).getText().toString());
    }

    /** The results of the next search come in the picked sort too. */
    @Test
    public void nextResultsKeepThePickedSort() throws Exception
    {
        MapScreen screen = MapScreen.open();
        screen.click(R.id.btn_footer_list);
        sortBy(screen, "Square feet: smallest first");
        // The count before filtering, so the wait below can tell when the new results have
        // arrived.
        int all = screen.count();

        shadowOf(screen.activity).clickMenuItem(R.id.filter);
        screen.idle();
        ((EditText) screen.activity.findViewById(R.id.right_drawer_container).findViewWithTag("beds")
                .findViewById(R.id.criteria_range_min)).setText("4");
        screen.click(R.id.btn_criteria_search);
        screen.waitFor(() -> screen.count() != all);

        List<HomeAnnotation> rows = rows(screen);
        assertEquals(screen.count(), rows.size());
        for (int i = 1; i < rows.size(); i++) {
            // Smallest square footage first, so the sort picked before the new search carries
            // over.
            assertTrue(rows.get(i - 1).getSquareFootage() <= rows.get(i).getSquareFootage());
        }
    }
}
