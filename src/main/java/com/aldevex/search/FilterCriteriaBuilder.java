package com.aldevex.search;

import android.text.TextUtils;

import com.aldevex.FilterCriteria;
import com.aldevex.config.AppConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the criteria of the searches the menus and screens start: favorites, an agent's own
 * listings, nearby, a property category, and a list of listings.
 */
public class FilterCriteriaBuilder
{
    /**
     * The user's favorite listings in the market; the local search keeps only favorites when the
     * favorite checkbox is set.
     */
    public static FilterCriteria createFavorites()
    {
        FilterCriteria criteria = FilterCriteria.create();
        criteria.setCheckbox(PropertyField.FAVORITE, true);
        criteria.setMapRegion(AppConfig.getInstance().getRegion("mraMarketDefaultRegion"));
        return criteria;
    }

    /**
     * The listings of the agent with the given id, as a list search.
     */
    public static FilterCriteria createMyListings(String agentId)
    {
        FilterCriteria criteria = FilterCriteria.create();
        criteria.setGpsEnabled(false);
        criteria.setAgentId(agentId);
        criteria.setSavedSearchName("My Listings");
        return criteria;
    }

    /**
     * The given criteria around the user's location: no area, polygons or list bounds, with GPS
     * on so the search follows the map as it moves to the location.
     */
    public static FilterCriteria createNearby(FilterCriteria criteria)
    {
        FilterCriteria nearby = FilterCriteria.copyOf(criteria);
        nearby.clearSearch(true, true);
        nearby.setSearchType(HomeOptions.SearchType.GPS);
        return nearby;
    }

    /**
     * The default criteria limited to the property type with the given code or value, or null
     * when no configured type has it.
     */
    public static FilterCriteria fromCategory(String category)
    {
        OptionList types = HomeOptions.getDefaultOptionList(PropertyField.PROPERTY_TYPE.getName());
        if (types == null || TextUtils.isEmpty(category)) {
            return null;
        }
        for (OptionItem item : types.getItems(null)) {
            if (category.equalsIgnoreCase(item.getCode()) || category.equalsIgnoreCase(item.getValue())) {
                FilterCriteria criteria = FilterCriteria.create();
                ArrayList<OptionItem> options = new ArrayList<OptionItem>(1);
                options.add(item);
                criteria.setOptions(PropertyField.PROPERTY_TYPE, options);
                return criteria;
            }
        }
        return null;
    }

    /**
     * A list search for the listings with the given ids (listing keys or MLS numbers), named by
     * title.
     */
    public static FilterCriteria fromPropertyIds(String title, List<String> propertyIds)
    {
        FilterCriteria criteria = FilterCriteria.create();
        criteria.setTypeFilters(propertyIds.toArray(new String[propertyIds.size()]));
        criteria.setSearchType(HomeOptions.SearchType.LIST);
        criteria.setGpsEnabled(false);
        criteria.setSavedSearchName(title);
        return criteria;
    }
}
