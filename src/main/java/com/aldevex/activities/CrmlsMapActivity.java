/*
 * Resets the map screen when a MapEvent reports a change. It refreshes the navigation menu and the
 * criteria fragment, stores a role for users who are not agents, clears map markers, list
 * annotations and selections, starts a new listing load and zeroes the listing count.
 */
package com.aldevex.activities;

import android.content.Context;
import android.content.SharedPreferences;

import com.aldevex.R;
import com.aldevex.agent.AgentMode;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.events.EventBusManager;
import com.aldevex.events.MapEvent;
import com.aldevex.fragments.CriteriaFragment;
import com.aldevex.fragments.FragmentUtil;
import com.aldevex.views.NavigationMenuView;

public class CrmlsMapActivity extends MapActivity {

    @SuppressWarnings("unused")
    public void onEventMainThread(MapEvent event) {
        if (event.hasChanged()) {
            NavigationMenuView navigationMenu = (NavigationMenuView) findViewById(R.id.navigation_menu);
            if (navigationMenu != null) {
                navigationMenu.refresh();
            }
            CriteriaFragment criteriaFragment = (CriteriaFragment) FragmentUtil.findFragment(getFragmentManager(), CriteriaFragment.TAG);
            if (criteriaFragment != null) {
                criteriaFragment.reload();
            }
            if (!AgentMode.isAgent()) {
                // The role is listHubMember only for the search0 key; any other key, null
                // included, gives idxMember. The role is saved to APP_PREFS before the analytics
                // user type is updated.
                String type = "search0".equals(event.getSearchKey())
                        ? "listHubMember"
                        : "idxMember";
                SharedPreferences settings = getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("role", type);
                editor.apply();
                HsAnalytics.updateUserType();
            }
            if (mapFragment != null) {
                selectedAnnotation = null;
                mapFragment.removeAllMarkers();
                mapFragment.clearSelection();
                mapFragment.loadListings(null);
            }
            if (listFragment != null) {
                listFragment.setAnnotations(null, false, null);
                listFragment.clearSelection();
            }
            updateListingCount(0, 0);
        }
        // The sticky event is removed whether or not it reported a change, so a later registration
        // does not receive it again.
        EventBusManager.removeSticky(event);
    }
}
