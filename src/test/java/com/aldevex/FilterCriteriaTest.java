/*
 * Tests how FilterCriteria saves and restores a search, and the rules it keeps, against the brand
 * configuration loaded before each test. A search built by searchedCriteria is saved through Gson
 * and through a Parcel and compared field by field. Other tests check its default status, clearing
 * and reset, grade diff on copies, and add a sold status and reset it. The square helper builds
 * the polygons that the diff and pocket tests use.
 */
package com.aldevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.aldevex.config.AppConfig;
import com.aldevex.search.CoordinateRegion;
import com.aldevex.search.CoordinateRegionAdapter;
import com.aldevex.search.CoordinateRegionMinMax;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.OptionItem;
import com.aldevex.search.PropertyField;
import com.aldevex.search.RangeValue;
import com.aldevex.search.SearchFieldType;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilterCriteriaTest
{
    /**
     * Loads the brand's settings into the AppConfig singleton before each test; the default status
     * "A" and the option list read in soldStatusIsVowRestrictedUntilReset are checked against this
     * configuration.
     */
    @Before
    public void loadBrand()
    {
        AppConfig.getInstance().load(RuntimeEnvironment.getApplication(), R.xml.brand);
    }

    private static FilterCriteria searchedCriteria()
    {
        FilterCriteria criteria = FilterCriteria.create();
        // The box spans latitude 44.0 to 44.1 and longitude -121.4 to -121.3; the parcel
        // assertions later read 44.0 and -121.3 back as its minimum latitude and maximum
        // longitude.
        criteria.setMapRegion(new CoordinateRegionMinMax(44.0, -121.4, 44.1, -121.3));
        criteria.setRange(PropertyField.PRICE.getName(), new RangeValue(200000, 500000));
        criteria.setCheckbox(PropertyField.FAVORITE, true);
        return criteria;
    }

    @Test
    public void savedThroughGsonAndParcelRestoresTheSameSearch()
    {
        FilterCriteria criteria = searchedCriteria();

        // The adapter is registered for the CoordinateRegion type so Gson can rebuild the concrete
        // region class, which the next assertion checks is CoordinateRegionMinMax again.
        Gson gson = new GsonBuilder().registerTypeAdapter(CoordinateRegion.class, new CoordinateRegionAdapter()).create();
        FilterCriteria restored = gson.fromJson(gson.toJson(criteria), FilterCriteria.class);
        assertEquals(CoordinateRegionMinMax.class, restored.getMapRegion().getClass());
        assertEquals(criteria.getMapRegion(), restored.getMapRegion());
        assertEquals(criteria.getRange(PropertyField.PRICE), restored.getRange(PropertyField.PRICE));
        // The status options were never set here, so this compares the defaults that create()
        // filled in.
        assertEquals(criteria.getOptions(PropertyField.PROPERTY_STATUS), restored.getOptions(PropertyField.PROPERTY_STATUS));
        assertTrue(restored.isFavorite());

        // A default the user took off stays off through the parcel.
        criteria.applyField(PropertyField.PROPERTY_STATUS.getName(), SearchFieldType.OPTION_LIST);
        Parcel parcel = Parcel.obtain();
        // The parcel is rewound to position 0 before reading, otherwise createFromParcel would
        // start reading at the end of what was written.
        criteria.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        FilterCriteria unparcelled = FilterCriteria.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The parcel carries the map region as center and span.
        assertEquals(44.0, unparcelled.getMapRegion().getMinLatitude(), 1e-9);
        assertEquals(-121.3, unparcelled.getMapRegion().getMaxLongitude(), 1e-9);
        assertEquals(criteria.getRange(PropertyField.PRICE), unparcelled.getRange(PropertyField.PRICE));
        assertEquals(criteria.getOptions(PropertyField.PROPERTY_STATUS), unparcelled.getOptions(PropertyField.PROPERTY_STATUS));
        assertTrue(unparcelled.isFavorite());
    }

    @Test
    public void defaultsSelectTheDefaultStatusAndClearAllFiltersDropsTheSearch()
    {
        FilterCriteria criteria = searchedCriteria();
        ArrayList<OptionItem> status = criteria.getOptions(PropertyField.PROPERTY_STATUS);
        // A fresh search holds exactly one status, "A".
        assertEquals(1, status.size());
        assertEquals("A", status.get(0).getValue());
        // Active here because of the favorite checkbox and the price range set in
        // searchedCriteria.
        assertTrue(criteria.hasActiveFilters());

        criteria.clearAllFilters();
        assertFalse(criteria.hasActiveFilters());
        // Ranges survive a clear; reset drops them.
        assertTrue(criteria.hasRange(PropertyField.PRICE.getName()));
        criteria.reset();
        assertFalse(criteria.hasRange(PropertyField.PRICE.getName()));
        // After reset, the contingency checkbox is back on.
        assertTrue(criteria.getCheckbox(PropertyField.CONTINGENCY));
    }

    @Test
    public void diffTellsNoSoftAndHardChanges()
    {
        FilterCriteria criteria = searchedCriteria();
        // diff returns 0 for an exact copy, 1 when only the map region moves by 0.01 degrees, and
        // 2 when a drawn polygon is added or when there is nothing to compare against (null).
        assertEquals(0, criteria.diff(FilterCriteria.copyOf(criteria)));

        FilterCriteria moved = FilterCriteria.copyOf(criteria);
        moved.setMapRegion(new CoordinateRegionMinMax(44.01, -121.4, 44.11, -121.3));
        assertEquals(1, criteria.diff(moved));

        FilterCriteria drawn = FilterCriteria.copyOf(criteria);
        drawn.setRegionPolygons(Collections.singletonList(square(44.0, -121.4, 0.05)));
        assertEquals(2, criteria.diff(drawn));
        assertEquals(2, criteria.diff(null));
    }

    @Test
    public void soldStatusIsVowRestrictedUntilReset()
    {
        FilterCriteria criteria = FilterCriteria.create();
        assertFalse(criteria.isVowRestricted());

        // Works on a copy, so the added "S" status reaches the criteria only through setOptions.
        ArrayList<OptionItem> status = new ArrayList<>(criteria.getOptions(PropertyField.PROPERTY_STATUS));
        status.add(AppConfig.getInstance().getOptionList("mraFilterPropertyStatusList").findItemByValue("S"));
        criteria.setOptions(PropertyField.PROPERTY_STATUS, status);
        assertTrue(criteria.isVowRestricted());

        criteria.resetVowRestricted();
        assertFalse(criteria.isVowRestricted());
        // resetVowRestricted leaves "A" as the first status.
        assertEquals("A", criteria.getFirstOption(PropertyField.PROPERTY_STATUS).getValue());
    }

    @Test
    public void polygonWithPocketExcludesThePocket()
    {
        CoordinateRegionPolygon polygon = square(44.0, -121.4, 0.1);
        // The pocket spans 44.04 to 44.06 and -121.36 to -121.34, inside the outer square of 44.0
        // to 44.1 and -121.4 to -121.3.
        CoordinateRegionPolygon pocket = square(44.04, -121.36, 0.02);
        polygon.addPocket(pocket.getPoints());
        List<CoordinateRegionPolygon> polygons = Collections.singletonList(polygon);

        assertTrue(CoordinateRegionPolygon.isLocationInPolygonList(polygons, 44.02, -121.38));
        // Point 44.05, -121.35 lies in the pocket: containsPoint still counts it, but the list
        // lookup below excludes it; 44.02, -121.38 is inside the outer square but outside the
        // pocket.
        assertTrue(polygon.containsPoint(44.05, -121.35));
        assertFalse(CoordinateRegionPolygon.isLocationInPolygonList(polygons, 44.05, -121.35));
        assertFalse(CoordinateRegionPolygon.isLocationInPolygonList(polygons, 44.2, -121.38));
    }

    private static CoordinateRegionPolygon square(double lat, double lng, double size)
    {
        CoordinateRegionPolygon polygon = new CoordinateRegionPolygon();
        // The corners are added in ring order without repeating the first one: south-west,
        // north-west, north-east, south-east.
        polygon.addPoint(lat, lng);
        polygon.addPoint(lat + size, lng);
        polygon.addPoint(lat + size, lng + size);
        polygon.addPoint(lat, lng + size);
        return polygon;
    }
}
