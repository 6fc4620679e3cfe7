/*
 * Holds a property-search filter: the search mode (GPS, map or list), location bounds, paging and
 * sort settings, and four name-keyed maps of field values for checkboxes, dates, ranges and option
 * selections. Defaults come from two places: built-in per-field values applied by setDefault, and
 * AppConfig's search field list applied by loadDefaults. The constructors, reset and clearSearch
 * combine these. setGpsEnabled and setMapRegion switch the search type as a side effect, so the
 * order of calls to them matters. diff grades how far another filter differs (0, 1 or 2), the Vow
 * methods test and strip values named in a configured restricted-field list, and the Parcelable
 * methods write and read every parcelled field in one fixed order.
 */
package com.aldevex;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.aldevex.config.AppConfig;
import com.aldevex.apis.MraSearchItem;
import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegion;
import com.aldevex.search.CoordinateRegionCenterSpan;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.HomeOptions;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;
import com.aldevex.search.PropertyField;
import com.aldevex.search.RangeValue;
import com.aldevex.search.SearchFieldType;
import com.aldevex.search.SearchLimits;
import com.aldevex.search.SortField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Mutable and shared by reference: getters hand out the live arrays, lists, option lists and map
 * key views, so an independent filter has to be made with copyOf.
 */
public class FilterCriteria implements Parcelable
{
    /**
     * Besides setSearchType, this is changed by setGpsEnabled and setMapRegion, and isMapSearch,
     * getDescription and diff branch on it.
     */
    private HomeOptions.SearchType searchType;
    /**
     * diff uses this object's value to choose between comparing map bounds and polygons or
     * comparing list filters.
     */
    private boolean gpsEnabled;
    private boolean cached;
    private boolean restricted;
    private String city;
    private String county;
    private String zipCode;
    private String agentId;
    /**
     * reset sets 0; any difference between two filters makes diff report 2.
     */
    private int maxItems;
    /**
     * Never null after either constructor, and writeToParcel reads its length unconditionally, so
     * it has to stay non-null; the copy constructor shares the same array.
     */
    private String[] idFilters;
    private String[] typeFilters;
    private String keyword;
    /**
     * reset sets 0, clearSearch sets -1 and createMapCriteria sets its own value; parcelled as a
     * plain int.
     */
    private int pageNumber;
    /**
     * reset sets -1; diff does not compare paging.
     */
    private int pageIndex;
    /**
     * Kept in insertion order; addSortField appends, and diff compares the whole list in order.
     */
    private ArrayList<SortField> sortFields = new ArrayList<SortField>(1);
    private MraSearchItem searchItem;
    /**
     * For built-in fields an explicit false is stored, while setCheckbox removes a custom field
     * that is set false, so for a custom name being present means checked.
     */
    protected Map<String, Boolean> checkboxValues = new HashMap<>();    // checkbox
    /**
     * setDate removes the key for a null date, so a lookup returns null only for an absent field.
     */
    protected Map<String, Date> dateValues = new HashMap<>();          // date field
    /**
     * setRange removes the key for a null range; a range that is present may still be inactive,
     * which the Vow checks test with isActive.
     */
    protected Map<String, RangeValue> rangeValues = new HashMap<>();    // range field
    /**
     * Each value is an ordered selection of OptionItems; getOptions returns the stored list
     * itself.
     */
    protected Map<String, ArrayList<OptionItem>> optionValues = new HashMap<>();  // option field
    /**
     * Shared by reference on copy; written to a parcel as (0.0, 0.0) when null.
     */
    private Coordinate center;
    /**
     * Starts null in the default constructor; writeToParcel, and diff in GPS mode, dereference it
     * without a check, so it must be set before either is used.
     */
    private CoordinateRegion mapRegion;
    /**
     * reset creates an empty list and setRegionPolygons and clearRegionPolygons edit it in place,
     * so a list obtained earlier from getRegionPolygons changes along with the filter.
     */
    private List<CoordinateRegionPolygon> regionPolygons;
    /**
     * setRegion stores "" for null, so getDescription and diff see an empty string rather than
     * null.
     */
    private String region;
    /**
     * Stored as "" when null; clearLocation and clearSearch clear it together with zipCode, and
     * getDescription returns it ahead of city, county and region.
     */
    private String sortKey;
    private String savedSearchName;     // saved search name
    private int sortIndex;
    private boolean showMapOnly;
    /**
     * Set only through setTargetAddress; neither the copy constructor nor the parcel carries it,
     * so copies start with null and getDescription falls through to the other texts.
     */
    private String targetAddress;

    /**
     * Builds a filter from built-in defaults, then config defaults, then the fixed LAST_MAP mode
     * with GPS on. mapRegion and center stay null until set.
     */
    public FilterCriteria()
    {
        resetToDefaults();

        // The configured "mraMarketDefaultRegion" string is passed as loadDefaults' field-name
        // filter, so only a search-field entry whose fieldName equals that string is applied
        // again; a null string would re-apply every entry.
        String defaultRegion = AppConfig.getInstance().getString("mraMarketDefaultRegion");
        loadDefaults(defaultRegion);

        searchType = HomeOptions.SearchType.LAST_MAP;
        idFilters = new String[0];
        typeFilters = new String[0];
        // Assigned directly rather than through setGpsEnabled, so the LAST_MAP type chosen just
        // above is kept as is.
        gpsEnabled = true;
    }

    /**
     * Copies scalars; shares idFilters, typeFilters, mapRegion, center and searchItem; gives the
     * polygon list, sort fields and each option list new containers while their elements stay
     * shared; map values (Boolean, Date, RangeValue) are shared through putAll.
     */
    public FilterCriteria(FilterCriteria filter)
    {
        // A copy always starts with cached false, whatever the source holds.
        cached = false;
        searchType = filter.getSearchType();
        gpsEnabled = filter.isGpsEnabled();
        mapRegion = filter.getMapRegion();
        center = filter.getCenter();
        // A new list so that setRegionPolygons on either filter leaves the other's list alone; the
        // polygon objects themselves stay shared.
        regionPolygons = new ArrayList<CoordinateRegionPolygon>(filter.getRegionPolygons());
        region = filter.getRegion();
        idFilters = filter.getIdFilters();
        maxItems = filter.getMaxItems();
        keyword = filter.getKeyword();
        typeFilters = filter.getTypeFilters();
        city = filter.getCity();
        county = filter.getCounty();
        zipCode = filter.getZipCode();
        agentId = filter.getAgentId();
        sortKey = filter.getSortKey();
        savedSearchName = filter.getSavedSearchName();
        pageNumber = filter.pageNumber;
        pageIndex = filter.pageIndex;
        sortIndex = filter.sortIndex;
        showMapOnly = filter.showMapOnly;
        restricted = filter.restricted;
        searchItem = filter.searchItem;

        // Each SortField is rebuilt from key and order, so the copy's entries are distinct objects
        // from the source's.
        sortFields.clear();
        for (SortField item : filter.sortFields) {
            sortFields.add(new SortField(item.key, item.order));
        }

        checkboxValues.clear();
        checkboxValues.putAll(filter.checkboxValues);

        dateValues.clear();
        dateValues.putAll(filter.dateValues);

        rangeValues.clear();
        rangeValues.putAll(filter.rangeValues);

        // A new list per key lets the copy add or drop selections without changing the source's
        // list; the OptionItems are shared.
        optionValues.clear();
        for (String key : filter.optionValues.keySet()) {
            ArrayList<OptionItem> items = filter.optionValues.get(key);
            optionValues.put(key, new ArrayList<OptionItem>(items));
        }

        // A keyword search carries no field filters: copying a filter with keyword "pool" and a
        // PRICE range yields a copy with keyword "pool" and no PRICE entry, nor any checkbox, date
        // or option.
        if (!TextUtils.isEmpty(keyword)) {
            checkboxValues.clear();
            dateValues.clear();
            rangeValues.clear();
            optionValues.clear();
        }
    }

    /**
     * Same as the default constructor; CREATOR starts each unparcelled filter from this.
     */
    public static FilterCriteria create()
    {
        return new FilterCriteria();
    }

    // static copy factory method
    public static FilterCriteria copyOf(FilterCriteria original)
    {
        // Equivalent to the copy constructor, including its emptying of field values when a
        // keyword is set.
        return new FilterCriteria(original);
    }

    // ------------------------------- DATA COPY METHODS -------------------------------
    
    @Override
    public Object clone()
    {
        // Goes through the copy constructor instead of Object.clone, so the same sharing of
        // arrays, regions and values applies.
        return copyOf(this);
    }

    /**
     * Clears location texts, keyword, paging and sort, refills the value maps with setDefault's
     * built-in values and enables GPS, returning this for chaining. searchType, mapRegion, center
     * and idFilters are left alone, apart from setGpsEnabled's switch from LIST or REGION_LIST to
     * GPS.
     */
    public FilterCriteria reset()
    {
        // Reset member properties
        setCity("");
        setCounty("");
        setRegion("");
        setMaxItems(0);
        setSavedSearchName("");
        setKeyword("");
        setSortKey("");
        setZipCode("");
        setAgentId("");
        setSearchItem(null);
        typeFilters = new String[0];
        regionPolygons = new ArrayList<CoordinateRegionPolygon>(0);
        pageNumber = 0;
        pageIndex = -1;
        sortIndex = 0;
        showMapOnly = false;
        restricted = false;

        // Reset search fields (quick defaults)
        sortFields.clear();
        // Each map is cleared before its setDefault calls, dropping custom fields and config
        // defaults; afterwards only four checkboxes (CONTINGENCY true, the rest false) and the two
        // open-house dates remain.
        checkboxValues.clear();
        setDefault(PropertyField.FAVORITE);
        setDefault(PropertyField.FEATURED);
        setDefault(PropertyField.OPEN_HOUSE);
        setDefault(PropertyField.CONTINGENCY);

        dateValues.clear();
        setDefault(PropertyField.OPEN_HOUSE_BEGIN_DATE);
        setDefault(PropertyField.OPEN_HOUSE_END_DATE);
        setDefault(PropertyField.AVAILABLE_ON);

        // For range and option fields setDefault removes the entry, so after reset rangeValues and
        // optionValues are empty until loadDefaults fills them.
        rangeValues.clear();
        setDefault(PropertyField.PRICE);
        setDefault(PropertyField.RENT);
        setDefault(PropertyField.SQR_FOOTAGE);
        setDefault(PropertyField.YEAR_BUILT);
        setDefault(PropertyField.BEDROOMS);
        setDefault(PropertyField.BATHROOMS);

        optionValues.clear();
        setDefault(PropertyField.PROPERTY_STATUS);
        setDefault(PropertyField.PROPERTY_TYPE);
        setDefault(PropertyField.LISTING_DATE);
        setDefault(PropertyField.OPEN_HOUSE_TYPE);

        // In the default constructor searchType is still null at this point, so no type switch
        // happens there.
        setGpsEnabled(true);
        return this;
    }

    public void clearLocation()
    {
        // Acts only while a polygon search is active and the filter is not restricted; then zip
        // code, sort key and polygons are cleared together, otherwise all three are kept.
        if (this.regionPolygons != null && this.regionPolygons.size() > 0 && !this.restricted) {
            setZipCode("");
            setSortKey("");
            clearRegionPolygons();
        }
    }

    public void applyField(String fieldName, SearchFieldType fieldType)
    {
        // A name PropertyField does not recognise maps to EXTRA_FIELD: such a custom field has its
        // value removed from the map chosen by fieldType, while a built-in field ignores fieldType
        // and gets setDefault's value back.
        PropertyField field = PropertyField.fromString(fieldName);
        if (field == PropertyField.EXTRA_FIELD) {
            removeField(fieldName, fieldType);
        } else {
            setDefault(field);
        }
    }

    protected void setDefault(PropertyField field)
    {
        // Checkboxes get explicit values, the open-house dates get now and now plus a week, and
        // ranges, AVAILABLE_ON and option fields are removed; any other field, custom ones
        // included, is left untouched.
        switch (field)
        {
        case FAVORITE:
        case FEATURED:
        case OPEN_HOUSE:
            setCheckbox(field.getName(), false);
            break;
        case CONTINGENCY:
            setCheckbox(field.getName(), true);
            break;
        case OPEN_HOUSE_BEGIN_DATE:
            // Includes the current time of day; getDateMillis truncates it to midnight when read.
            setDate(field.getName(), new Date());   // today
            break;
        case OPEN_HOUSE_END_DATE:
        {
            Date date = new Date(); // add one week
            // WEEK_IN_MILLIS is 604,800,000 ms, so 10:00 on one day gives 10:00 seven days later,
            // ignoring daylight-saving shifts.
            date.setTime(date.getTime() + DateUtils.WEEK_IN_MILLIS);
            setDate(field.getName(), date);
        }
            break;
        case PRICE:
        case RENT:
        case SQR_FOOTAGE:
        case YEAR_BUILT:
        case BEDROOMS:
        case BATHROOMS:
            removeField(field.getName(), SearchFieldType.MIN_MAX_RANGE);
            break;
        case AVAILABLE_ON:
            removeField(field.getName(), SearchFieldType.DATE);
            break;
        case PROPERTY_STATUS:
        case PROPERTY_TYPE:
        case LISTING_DATE:
        case OPEN_HOUSE_TYPE:
            removeField(field.getName(), SearchFieldType.OPTION_LIST);
            break;
        case MLS_ID:
            removeField(field.getName(), SearchFieldType.OPTION_LIST);
            break;
        default:    // custom property
            break;
        }
    }

    protected void removeField(String fieldName, SearchFieldType fieldType)
    {
        // Only the map matching fieldType is touched, and the three range kinds share rangeValues;
        // a type not listed here leaves every map unchanged.
        switch (fieldType)
        {
        case CHECKBOX:
            checkboxValues.remove(fieldName);
            break;
        case DATE:
            dateValues.remove(fieldName);
            break;
        case MIN_RANGE:
        case MAX_RANGE:
        case MIN_MAX_RANGE:
            rangeValues.remove(fieldName);
            break;
        case OPTION_LIST:
            optionValues.remove(fieldName);
            break;
        }
    }

    public void resetToDefaults()
    {
        // Copy all default values into member properties
        reset();
        loadDefaults(null);
    }

    public void loadDefaults(String fieldName)
    {
        // Walks AppConfig's "mraSearchFieldList" bundles and puts each entry's default into the
        // map for its fieldType. Values are only put, never removed, so fields without a
        // configured default keep what the filter already held.
        AppConfig config = AppConfig.getInstance();
        ArrayList<Bundle> fieldList = config.getBundleList("mraSearchFieldList");
        if (fieldList == null) {
            return;
        }

        for (Bundle bundle : fieldList)
        {
            if (!bundle.containsKey("defaultValue") && !bundle.containsKey("defaultValueList")) {
                continue;
            }
            String name = bundle.getString("fieldName");
            // With a non-null fieldName only entries with exactly that name are applied; null
            // applies every entry.
            if (TextUtils.isEmpty(name) || (fieldName != null && !name.equals(fieldName))) {
                continue;
            }
            String type = bundle.getString("fieldType");
            if (TextUtils.isEmpty(type)) {
                continue;
            }
            switch (SearchFieldType.fromString(type))
            {
            case CHECKBOX:
                // Bundle.getBoolean yields false when "defaultValue" is absent, for example when
                // the entry only has "defaultValueList".
                checkboxValues.put(name, bundle.getBoolean("defaultValue"));
                break;
            case DATE:
            {
                // getLong returns 0 for a missing key, and only a positive time is stored, so a
                // date field without a positive default stays absent.
                long time = bundle.getLong("defaultValue");
                if (time > 0)
                    dateValues.put(name, new Date(time));
            }
                break;
            case MIN_RANGE:
            case MAX_RANGE:
            case MIN_MAX_RANGE:
            {
                RangeValue range = bundle.getParcelable("defaultValue");
                if (range != null)
                    rangeValues.put(name, range);
            }
                break;
            case OPTION_LIST:
            {
                // buildOptionList returns null only when no default values exist; when values
                // exist but none match the option list an empty selection is stored.
                ArrayList<OptionItem> options = buildOptionList(bundle, name);
                if (options != null)
                    optionValues.put(name, options);
            }
                break;
            }
        }
    }

    public void clearAllFilters()
    {
        // Same as clearSearch(true, true): zip code, sort key and saved-search name are cleared as
        // well.
        clearFilters(true);
    }

    public void clearFilters(boolean clearZipCode)
    {
        clearSearch(clearZipCode, true);
    }

    public void clearSearch(boolean clearZipCode, boolean clearName)
    {
        // Clears FilterCriteria class and sets it back to defaults
        clearRegionPolygons();
        // The type is set before setGpsEnabled(true), which leaves LAST_MAP unchanged, so the
        // filter ends in LAST_MAP whatever type it had before.
        setSearchType(HomeOptions.SearchType.LAST_MAP);
        setRestricted(false);
        setGpsEnabled(true);
        setAgentId("");
        setCity("");
        setCheckbox(PropertyField.FAVORITE, false);
        // For this name setCheckbox stores false or removes the key, depending on whether
        // PropertyField recognises it as a built-in field.
        setCheckbox("all_with_search", false);
        // -1 here, while reset uses 0 for the page number.
        setPageNumber(-1);
        setKeyword("");
        setSearchItem(null);

        if (clearName) {
            setSavedSearchName("");
        }
        if (clearZipCode) {
            setZipCode("");
            setSortKey("");
        }
    }

    public boolean isRestricted()
    {
        return restricted;
    }

    public void setRestricted(boolean restricted)
    {
        this.restricted = restricted;
    }

    public MraSearchItem getSearchItem()
    {
        return searchItem;
    }

    public void setSearchItem(MraSearchItem searchItem)
    {
        this.searchItem = searchItem;
    }

    // Indicates whether GPS mode is active or custom filters are active
    public boolean isGpsEnabled()
    {
        return gpsEnabled;
    }

    public void setGpsEnabled(boolean gpsEnabled)
    {
        // Enabling turns LIST or REGION_LIST into GPS; disabling turns GPS, REGION_MAP or LAST_MAP
        // into LIST; other types stay. Example: REGION_MAP disabled becomes LIST, and enabling
        // again gives GPS, not REGION_MAP.
        this.gpsEnabled = gpsEnabled;

        if (gpsEnabled) {   // GPS
            if (searchType == HomeOptions.SearchType.REGION_LIST || searchType == HomeOptions.SearchType.LIST) {
                setSearchType(HomeOptions.SearchType.GPS);
            }
        } else {    // filtered search
            if (searchType == HomeOptions.SearchType.GPS || searchType == HomeOptions.SearchType.REGION_MAP || searchType == HomeOptions.SearchType.LAST_MAP) {
                setSearchType(HomeOptions.SearchType.LIST);
            }
        }
    }

    // Defines what type of search

    public HomeOptions.SearchType getSearchType()
    {
        return searchType;
    }

    public void setSearchType(HomeOptions.SearchType searchType)
    {
        this.searchType = searchType;
    }

    /**
     * A map search is bounded by the visible map; list searches (LIST, REGION_LIST) are not.
     */
    public boolean isMapSearch()
    {
        return searchType == HomeOptions.SearchType.GPS || searchType == HomeOptions.SearchType.REGION_MAP
                || searchType == HomeOptions.SearchType.LAST_MAP;
    }

    // Geo-position of the map view
    public CoordinateRegion getMapRegion()
    {
        return mapRegion;
    }

    public void setMapRegion(CoordinateRegion region)
    {
        // With GPS on, a non-null region forces LAST_MAP even from GPS or REGION_MAP, and a null
        // region turns LAST_MAP back into GPS; with GPS off only the region is stored.
        mapRegion = region;

        if (gpsEnabled) {
            if (region == null) {
                if (searchType == HomeOptions.SearchType.LAST_MAP) {
                    setSearchType(HomeOptions.SearchType.GPS);
                }
            } else {
                setSearchType(HomeOptions.SearchType.LAST_MAP);
            }
        }
    }

    public Coordinate getCenter()
    {
        return center;
    }

    public void setCenter(double latitude, double longitude)
    {
        setCenter(new Coordinate(latitude, longitude));
    }

    public void setCenter(Coordinate center)
    {
        this.center = center;
    }

    public List<CoordinateRegionPolygon> getRegionPolygons()
    {
        return regionPolygons;
    }

    public void setRegionPolygons(List<CoordinateRegionPolygon> polygons)
    {
        // Replaces the contents of the existing list instead of adopting the argument, so later
        // changes to the caller's list don't reach the filter; null just empties it.
        // regionPolygons must already be non-null.
        regionPolygons.clear();
        if (polygons != null) {
            regionPolygons.addAll(polygons);
        }
    }
    public void clearRegionPolygons()
    {
        regionPolygons.clear();
    }

    /**
     * The search is bounded by region polygons, drawn on the map or loaded for an area.
     */
    public boolean isPolygonSearch()
    {
        return regionPolygons != null && !regionPolygons.isEmpty();
    }

    /**
     * The place the map is to move to, named as the user gave it; the coordinate is the center.
     */
    public void setTargetAddress(String targetAddress)
    {
        this.targetAddress = targetAddress;
    }

    /**
     * What the search is bounded by, for the status bar: the place being moved to, the search's
     * name (a saved search, a cart, the draw tool), the area, the city or zip code of a list
     * search, the searched text, or favorites. Empty for a plain map search.
     */
    public String getDescription()
    {
        // The first non-empty candidate wins. Example: targetAddress null, savedSearchName "",
        // sortKey "", type LIST, city "Austin", region "North" gives "Austin"; the same filter in
        // GPS mode skips the city and gives "North".
        if (!TextUtils.isEmpty(targetAddress)) {
            return targetAddress;
        }
        if (!TextUtils.isEmpty(savedSearchName)) {
            return savedSearchName;
        }
        if (!TextUtils.isEmpty(sortKey)) {
            return sortKey;
        }
        if (searchType == HomeOptions.SearchType.LIST && !TextUtils.isEmpty(city)) {
            return city;
        }
        if (searchType == HomeOptions.SearchType.REGION_LIST && !TextUtils.isEmpty(county)) {
            return county;
        }
        if (!TextUtils.isEmpty(region)) {
            return region;
        }
        if (isFavorite()) {
            return "Favorites";
        }
        return "";
    }

    public String getCity()
    {
        return city;
    }

    public void setCity(String city)
    {
        this.city = city;
    }

    public String getCounty()
    {
        return county;
    }

    public void setCounty(String county)
    {
        this.county = county;
    }

    public String getRegion()
    {
        return region;
    }

    public void setRegion(String region)
    {
        this.region = region != null ? region : "";
    }

    public int getMaxItems()
    {
        return maxItems;
    }

    public void setMaxItems(int maxItems)
    {
        this.maxItems = maxItems;
    }

    public String[] getIdFilters()
    {
        // There is no setter, so only the constructors and readFromParcel assign this array.
        return idFilters;
    }

    public String[] getTypeFilters()
    {
        return typeFilters;
    }

    public void setTypeFilters(String[] types)
    {
        this.typeFilters = types;
    }

    public String getKeyword()
    {
        return keyword;
    }

    public void setKeyword(String keyword)
    {
        this.keyword = keyword;
    }

    public String getSavedSearchName()
    {
        return savedSearchName;
    }

    public void setSavedSearchName(String savedSearchName)
    {
        this.savedSearchName = savedSearchName;
    }

    public String getSortKey()
    {
        return sortKey;
    }

    public void setSortKey(String sortKey)
    {
        this.sortKey = sortKey != null ? sortKey : "";
    }

    public String getZipCode()
    {
        return zipCode;
    }

    public void setZipCode(String zipCode)
    {
        this.zipCode = zipCode;
    }

    public String getAgentId()
    {
        return agentId;
    }

    public void setAgentId(String agentId)
    {
    	this.agentId = agentId;
    }

    public void applyPropertyStatus(HomeOptions.PropertyStatus propertyStatus)
    {
        // Looks up the status by name in the configured "mraFilterPropertyStatusList"; a match
        // replaces the whole PROPERTY_STATUS selection with that single item, and a missing list
        // or unknown name leaves the selection unchanged.
        OptionList optionList = AppConfig.getInstance().getOptionList("mraFilterPropertyStatusList");
        if (optionList == null) {
            return;
        }
        OptionItem item = optionList.getItemByName(propertyStatus.getName());
        if (item != null) {
            ArrayList<OptionItem> options = new ArrayList<OptionItem>(1);
            options.add(item);
            setOptions(PropertyField.PROPERTY_STATUS, options);
        }
    }

    public void setShowMapOnly(boolean showMapOnly)
    {
        this.showMapOnly = showMapOnly;
    }

    /**
     * The selected status values joined with commas, e.g. "P,S"; empty when the selection is the
     * configured default one or there is none.
     */
    public String getStatusFilter()
    {
        String name = PropertyField.PROPERTY_STATUS.getName();
        // Compared with the configured defaults as sets, so order and duplicates don't count:
        // defaults [A, B] and a selection [B, A] give "". This relies on OptionItem's equals and
        // hashCode. Without configured defaults buildOptionList gives null and the values are
        // always joined.
        ArrayList<OptionItem> statuses = getOptions(name);
        if (statuses == null || statuses.isEmpty()) {
            return "";
        }
        Bundle fieldBundle = AppConfig.getInstance().getFieldBundle(name);
        ArrayList<OptionItem> defaults = fieldBundle != null ? buildOptionList(fieldBundle, name) : null;
        if (defaults != null && new HashSet<OptionItem>(defaults).equals(new HashSet<OptionItem>(statuses))) {
            return "";
        }
        StringBuilder values = new StringBuilder();
        for (OptionItem status : statuses) {
            if (values.length() > 0) {
                values.append(',');
            }
            values.append(status.getValue());
        }
        return values.toString();
    }

    // ------------------------ BOOLEAN FIELD FUNCTIONS -------------------------------

    public boolean hasCheckbox(PropertyField field)
    {
        return hasCheckbox(field.getName());
    }

    public boolean hasCheckbox(String fieldName)
    {
        return checkboxValues.containsKey(fieldName);
    }

    public boolean getCheckbox(PropertyField field)
    {
        return getCheckbox(field.getName());
    }

    public boolean getCheckbox(String fieldName)
    {
        // An absent key reads as false, so hasCheckbox is the way to tell an unset field from a
        // false one.
        Boolean value = checkboxValues.get(fieldName);
        return value == null ? false : value.booleanValue();
    }

    public void setCheckbox(PropertyField field, boolean value)
    {
        setCheckbox(field.getName(), value);
    }

    public void setCheckbox(String fieldName, boolean value)
    {
        // Null or empty names are ignored. For a custom field, false removes the key, so
        // getExtraCheckboxKeys lists only checked custom boxes; a built-in field keeps an explicit
        // false, which hasCheckbox reports as present.
        if (fieldName == null || fieldName.length() <= 0) {
            return;
        }
        if (!value && PropertyField.fromString(fieldName) == PropertyField.EXTRA_FIELD) {
            checkboxValues.remove(fieldName);   // custom property
        } else {
            checkboxValues.put(fieldName, value);
        }
    }

    // ------------------------ DATE FIELD FUNCTIONS ----------------------------------

    public boolean hasDate(String fieldName)
    {
        return dateValues.containsKey(fieldName);
    }

    public Date getDate(String fieldName)
    {
        return dateValues.get(fieldName);
    }

    public long getDateMillis(PropertyField field)
    {
        return getDateMillis(field.getName());
    }

    public long getDateMillis(String fieldName)
    {
        // Returns the start of that day in the device's default time zone: a date at 15:30 local
        // time gives the millis of 00:00:00.000 on the same day. An absent date or one at or
        // before the epoch gives -1.
        Date date = dateValues.get(fieldName);

        if (date != null && date.getTime() > 0)
        {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            return cal.getTimeInMillis();
        }

        return -1;
    }

    public void setDate(String fieldName, Date date)
    {
        // Null or empty names are ignored and a null date removes the entry. The Date is stored by
        // reference, so later changes to the passed object show through.
        if (fieldName == null || fieldName.length() <= 0) {
            return;
        }
        if (date != null) {
            dateValues.put(fieldName, date);
        } else {
            dateValues.remove(fieldName);
        }
    }

    // ------------------------ RANGE FIELD FUNCTIONS ---------------------------------

    public boolean hasRange(String fieldName)
    {
        return rangeValues.containsKey(fieldName);
    }

    public RangeValue getRange(PropertyField field)
    {
        return getRange(field.getName());
    }

    public RangeValue getRange(String fieldName)
    {
        return rangeValues.get(fieldName);
    }

    public void setRange(String fieldName, RangeValue range)
    {
        // Null or empty names are ignored and a null range removes the entry, so a present key
        // always has a non-null range.
        if (fieldName == null || fieldName.length() <= 0) {
            return;
        }
        if (range == null) {
            rangeValues.remove(fieldName);
        } else {
            rangeValues.put(fieldName, range);
        }
    }

    // ------------------------ OPTION FIELD FUNCTIONS --------------------------------

    public boolean hasOptions(String fieldName)
    {
        return optionValues.containsKey(fieldName);
    }

    public ArrayList<OptionItem> getOptions(PropertyField field)
    {
        return getOptions(field.getName());
    }

    public ArrayList<OptionItem> getOptions(String fieldName)
    {
        // Returns the stored list, so a caller that edits it changes the filter; null when the
        // field has no entry.
        return optionValues.get(fieldName);
    }

    public OptionItem getFirstOption(PropertyField field)
    {
        return getFirstOption(field.getName());
    }

    public OptionItem getFirstOption(String fieldName) {
        ArrayList<OptionItem> options = getOptions(fieldName);
        if (options != null && options.size() > 0) {
            return options.get(0);
        }
        return null;
    }

    public void setOptions(PropertyField field, ArrayList<OptionItem> options)
    {
        setOptions(field.getName(), options);
    }

    public void setOptions(String fieldName, ArrayList<OptionItem> options)
    {
        // Stores the passed list without copying, so it stays shared with the caller; null removes
        // the field.
        if (fieldName == null || fieldName.length() <= 0) {
            return;
        }
        if (options == null)
            optionValues.remove(fieldName);
        else
            optionValues.put(fieldName, options);
    }

    // ------------------------ MISC FIELD FUNCTIONS ----------------------------------

    public Set<String> getCheckboxKeys()
    {
        // These four return HashMap key views: they follow later changes to the filter, and
        // removing a name from the set removes that field's value.
        return checkboxValues.keySet();
    }

    public Set<String> getDateKeys()
    {
        return dateValues.keySet();
    }

    public Set<String> getRangeKeys()
    {
        return rangeValues.keySet();
    }

    public Set<String> getOptionKeys()
    {
        return optionValues.keySet();
    }

    public Set<String> getExtraCheckboxKeys()
    {
        return extraFieldKeys(checkboxValues.keySet());
    }

    public Set<String> getExtraDateKeys()
    {
        return extraFieldKeys(dateValues.keySet());
    }

    public Set<String> getExtraRangeKeys()
    {
        return extraFieldKeys(rangeValues.keySet());
    }

    public Set<String> getExtraOptionKeys()
    {
        return extraFieldKeys(optionValues.keySet());
    }

    protected Set<String> extraFieldKeys(Set<String> keys)
    {
        // Builds a new set, so unlike the key views above the result is a snapshot that callers
        // can change without touching the filter.
        Set<String> extraKeys = new HashSet<String>();
        for (String key : keys) {
            if (PropertyField.fromString(key) == PropertyField.EXTRA_FIELD) {
                extraKeys.add(key);
            }
        }
        return extraKeys;
    }

    // ----------------------- SPECIALIZED FIELD FUNCTIONS ---------------------------

    public boolean hasActiveFilters()
    {
        boolean hasFilters = false;
        // Only three things count: a search item of type FILTER, a non-empty keyword or the
        // favorite checkbox. Ranges, options, dates and other checkboxes are not looked at, so a
        // filter with only a PRICE range returns false.
        if (getSearchItem() != null && getSearchItem().getSearchType() == HomeOptions.SearchItem.FILTER) {
            hasFilters = true;
        } else if (!TextUtils.isEmpty(getKeyword())) {
            hasFilters = true;
        } else if (isFavorite()) {
            hasFilters = true;
        }
        return hasFilters;
    }

    public boolean isFavorite()
    {
        return getCheckbox(PropertyField.FAVORITE);
    }

    public boolean isFeatured()
    {
        return getCheckbox(PropertyField.FEATURED);
    }

    public boolean isOpenHouse()
    {
        return getCheckbox(PropertyField.OPEN_HOUSE);
    }

    public HomeOptions.OpenHouseType getOpenHouseType()
    {
        // BOTH unless the OPEN_HOUSE_TYPE selection has a non-null first item, whose code is
        // mapped with fromString; later items are ignored.
        HomeOptions.OpenHouseType type = HomeOptions.OpenHouseType.BOTH;

        ArrayList<OptionItem> options = getOptions(PropertyField.OPEN_HOUSE_TYPE);
        if (options != null && options.size() > 0) {
            OptionItem item = options.get(0);
            if (item != null) {
                type = HomeOptions.OpenHouseType.fromString(item.getCode());
            }
        }
        return type;
    }

    public int getPageNumber()
    {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber)
    {
        this.pageNumber = pageNumber;
    }

    public int getPageIndex()
    {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex)
    {
        this.pageIndex = pageIndex;
    }

    public int getSortIndex()
    {
        return sortIndex;
    }

    public int getSortFieldCount()
    {
        return sortFields.size();
    }

    public SortField getSortField(int index)
    {
        // An out-of-range index returns null instead of throwing.
        if (index >= 0 && index < sortFields.size()) {
            return sortFields.get(index);
        }
        return null;
    }

    public void addSortField(String key, SortField.SortOrder order)
    {
        // A null key is ignored; duplicate keys are appended as further entries.
        if (key != null) {
            sortFields.add(new SortField(key, order));
        }
    }

    public void clearSortFields()
    {
        sortFields.clear();
    }

    // -------------------- RESTRICTION FUNCTIONS (VOW) -----------------------------

    public boolean isVowRestricted()
    {
        // Same test with no home, so only the filter's own values are checked.
        return matchesVowRestrictions(null);
    }

    public boolean matchesVowRestrictions(HomeAnnotation home)
    {
        // Walks "mraVowRestrictedFieldList"; each entry names a field and its restricted
        // fieldValue or fieldValueList, and the result is true at the first entry hit by the
        // filter's values or by the home. With no list configured the result is false.
        boolean isRestricted = false;
        AppConfig config = AppConfig.getInstance();
        ArrayList<Bundle> fieldList = config.getBundleList("mraVowRestrictedFieldList");
        if (fieldList == null) {
            return isRestricted;
        }

        Boolean tempBool;

        for (Bundle bundle : fieldList)
        {
            String name = bundle.getString("fieldName");
            SearchFieldType fieldType = config.getFieldType(name);
            Object value = bundle.get("fieldValue");

            switch (fieldType)
            {
            case CHECKBOX:
                if (value instanceof Boolean && checkboxValues.containsKey(name)) {
                    tempBool = checkboxValues.get(name);
                    // A stored checkbox that == the configured Boolean marks the filter
                    // restricted.
                    if (tempBool == (Boolean) value)
                        isRestricted = true;
                }
                if (home != null) {
                    Bundle fieldBundle = config.getFieldBundle(name);
                    // When a home is given, the field's config "tableText" equalling the home's
                    // table text, ignoring case, marks it restricted, whatever the filter holds.
                    if (fieldBundle != null && home.getTableText().equalsIgnoreCase(fieldBundle.get("tableText").toString())) {
                            isRestricted = true;
                    }
                }
                break;
            case DATE:
            {
                Date date = dateValues.get(name);
                // For dates and ranges any set value counts: a positive date or an active range on
                // a listed field restricts, and fieldValue is not consulted.
                if (date != null && date.getTime() > 0) {
                    isRestricted = true;
                }
            }
                break;
            case MIN_RANGE:
            case MAX_RANGE:
            case MIN_MAX_RANGE:
            {
                RangeValue range = rangeValues.get(name);
                if (range != null && range.isActive()) {
                    isRestricted = true;
                }
            }
                break;
            case OPTION_LIST:
            {
                ArrayList<OptionItem> options = optionValues.get(name);
                if (options != null && options.size() > 0)
                {
                    // Restricted values come from fieldValueList, or else from a single fieldValue
                    // string. Example: fieldValueList ["S"] with a selection of values ["A", "S"]
                    // is restricted; a selection ["A"] is not.
                    ArrayList<String> vowValues = bundle.getStringArrayList("fieldValueList");
                    if (vowValues == null) {
                        String singleVal = bundle.getString("fieldValue");
                        if (!TextUtils.isEmpty(singleVal)) {
                            vowValues = new ArrayList<String>(1);
                            vowValues.add(singleVal);
                        }
                    }
                    if (vowValues != null) {
                        for (OptionItem item : options) {
                            if (vowValues.contains(item.getValue())) {
                                isRestricted = true;
                                break;
                            }
                        }
                    }
                }
                else
                {
                    // An empty or missing selection for a listed option field also counts as
                    // restricted.
                    isRestricted = true;    // no option selected
                }
            }
                break;
            }

            // The loop stops at the first restricted entry, so later entries are not evaluated.
            if (isRestricted)
                break;
        }

        return isRestricted;
    }

    public void resetVowRestricted()
    {
        // Undoes, field by field, what matchesVowRestrictions tests, without the home check: flips
        // matching checkboxes, drops set dates and active ranges, and strips restricted option
        // values.
        AppConfig config = AppConfig.getInstance();
        ArrayList<Bundle> fieldList = config.getBundleList("mraVowRestrictedFieldList");
        if (fieldList == null) {
            return;
        }

        for (Bundle bundle : fieldList)
        {
            String name = bundle.getString("fieldName");
            SearchFieldType fieldType = config.getFieldType(name);

            switch (fieldType)
            {
            case CHECKBOX:
            {
                // getBoolean returns a primitive that is boxed here, so vowValue is never null and
                // a missing fieldValue counts as false; a stored checkbox equal to it is flipped
                // to the opposite.
                Boolean tempBool, vowValue = bundle.getBoolean("fieldValue");
                if (vowValue != null && checkboxValues.containsKey(name)) {
                    tempBool = checkboxValues.get(name);
                    if (tempBool == vowValue)
                        checkboxValues.put(name, !vowValue);
                }
            }
                break;
            case DATE:
            {
                Date date = dateValues.get(name);
                if (date != null && date.getTime() > 0) {
                    dateValues.remove(name);
                }
            }
                break;
            case MIN_RANGE:
            case MAX_RANGE:
            case MIN_MAX_RANGE:
            {
                RangeValue range = rangeValues.get(name);
                if (range != null && range.isActive()) {
                    rangeValues.remove(name);
                }
            }
                break;
            case OPTION_LIST:
            {
                ArrayList<String> vowValues = bundle.getStringArrayList("fieldValueList");
                if (vowValues == null) {
                    String singleVal = bundle.getString("fieldValue");
                    if (!TextUtils.isEmpty(singleVal)) {
                        vowValues = new ArrayList<String>(1);
                        vowValues.add(singleVal);
                    }
                }

                if (vowValues != null)
                {
                    ArrayList<OptionItem> modifiedOptions = optionValues.get(name);
                    Bundle fieldBundle = config.getFieldBundle(name);

                    // An empty selection is first expanded to the field's full option list (the
                    // bundle's "optionList", else the HomeOptions default), keeping only items
                    // with a non-empty value, so the restricted ones can then be taken out.
                    if (modifiedOptions == null || modifiedOptions.isEmpty()) {
                        OptionList optionList = null;
                        if (fieldBundle != null) {
                            optionList = fieldBundle.getParcelable("optionList");
                        }
                        if (optionList == null) {
                            optionList = HomeOptions.getDefaultOptionList(name);
                        }
                        if (optionList != null && optionList.size() > 0) {
                            modifiedOptions = new ArrayList<OptionItem>(optionList.size());
                            ArrayList<OptionItem> optionItems = optionList.getItems(null);
                            for (OptionItem item : optionItems) {
                                if (!TextUtils.isEmpty(item.getValue())) {
                                    modifiedOptions.add(item);
                                }
                            }
                        }
                    }

                    if (modifiedOptions != null)
                    {
                        // Removes restricted values in place; when modifiedOptions is the stored
                        // list, the filter's own list is edited. Example: values [A, S] with
                        // restricted ["S"] leave [A].
                        Iterator<OptionItem> it = modifiedOptions.iterator();
                        while (it.hasNext()) {
                            OptionItem item = it.next();
                            if (vowValues.contains(item.getValue())) {
                                it.remove();
                            }
                        }

                        if (modifiedOptions.isEmpty())
                        {   // No more options left, use original default values
                            modifiedOptions = buildOptionList(fieldBundle, name);
                        }
                        if (modifiedOptions != null) {
                            optionValues.put(name, modifiedOptions);
                        } else {
                            optionValues.remove(name);    // no options remaining, just remove this field
                        }
                    }
                }
            }
                break;
            }
        }
    }

    private ArrayList<OptionItem> buildOptionList(Bundle fieldBundle, String fieldName)
    {
        // Default values come from "defaultValueList", or else a single "defaultValue" string, and
        // are resolved through the bundle's "optionList" or the HomeOptions default list. Example:
        // defaults ["A", "X"] against a list holding only A gives [A]. No values gives null;
        // values without any option list give an empty list.
        ArrayList<String> values = fieldBundle.getStringArrayList("defaultValueList");
        if (values == null) {
            String singleVal = fieldBundle.getString("defaultValue");
            if (singleVal != null) {
                values = new ArrayList<String>(1);
                values.add(singleVal);
            }
        }
        if (values != null) {
            ArrayList<OptionItem> options = new ArrayList<OptionItem>(values.size());
            OptionList optionList = fieldBundle.getParcelable("optionList");
            if (optionList == null) {
                optionList = HomeOptions.getDefaultOptionList(fieldName);
            }
            if (optionList != null) {
                for (String val : values) {
                    OptionItem item = optionList.findItemByValue(val);
                    if (item != null) {
                        options.add(item);
                    }
                }
            }
            return options;
        }
        return null;
    }

    // --------------------------- COMPARISON FUNCTIONS ----------------------------------

    // 0 = no changes, 1 = soft changes, 2 = hard changes
    public int diff(FilterCriteria filter)
    {
        // Checks run in a fixed order and return at the first difference. Example: two filters
        // equal except for FAVORITE true versus false reach the checkbox loop and return 2.
        if (filter == null) {
            return 2;
        }
        // A change only among GPS, REGION_MAP and LAST_MAP is not reported by itself; any change
        // to or from LIST or REGION_LIST gives 2.
        if (searchType != filter.searchType) {
            if (searchType == HomeOptions.SearchType.LIST || searchType == HomeOptions.SearchType.REGION_LIST
                || filter.searchType == HomeOptions.SearchType.LIST || filter.searchType == HomeOptions.SearchType.REGION_LIST) {
                return 2;   // search type changed
            }
        }
        if (searchType == HomeOptions.SearchType.REGION_LIST && !equalsNullable(county, filter.county)) {
            return 2;   // county filtering changed
        }

        // This filter's gpsEnabled picks the branch and the other filter's flag is not compared;
        // both map regions must be non-null here.
        if (gpsEnabled)
        {
            CoordinateRegion map = filter.getMapRegion();
            // All four bounds are compared as exact doubles, and because this returns 1 first, a
            // moved map whose polygons or saved-search name also changed still reports 1.
            if (map.getMinLatitude() != mapRegion.getMinLatitude() || map.getMinLongitude() != mapRegion.getMinLongitude()
                || map.getMaxLatitude() != mapRegion.getMaxLatitude() || map.getMaxLongitude() != mapRegion.getMaxLongitude()) {
                return 1;   // map changed
            }
            if ((mapRegion.getMaxLatitude() - mapRegion.getMinLatitude()) / (map.getMaxLatitude() - map.getMinLatitude()) >= 3.0
                || (mapRegion.getMaxLongitude() - mapRegion.getMinLongitude()) / (map.getMaxLongitude() - map.getMinLongitude()) >= 3.0) {
                return 1;   // user has zoomed into the map significantly
            }
            if (!regionPolygons.equals(filter.getRegionPolygons())) {
                return 2;   // polygon filtering changed
            }
            // savedSearchName must be non-null on this filter here.
            if (!savedSearchName.equals(filter.getSavedSearchName())) {
                return 2;   // saved search name changed
            }
        }
        else    // non-GPS filter changes
        {
            // Arrays compare by content and order, so ["a", "b"] and ["b", "a"] differ.
            if (!Arrays.equals(idFilters, filter.getIdFilters()) || !Arrays.equals(typeFilters, filter.getTypeFilters())) {
                return 2;   // advanced option filters changed
            }

            if (searchType == HomeOptions.SearchType.LIST && !equalsNullable(city, filter.city)) {
                return 2;   // city filtering changed
            }
            if (!equalsNullable(keyword, filter.keyword)) {
                return 2;   // keyword filtering changed
            }

            // sortIndex alone is a soft change giving 1, while differing sortFields give 2.
            if (sortIndex != filter.sortIndex) {
                return 1;   // sort changed
            }
            if (!sortFields.equals(filter.sortFields)) {
                return 2;   // sort filtering changed
            }
        }

        if (!equalsNullable(region, filter.region)) {
            return 2;   // region filtering changed
        }

        if (maxItems != filter.maxItems) {
            return 2;   // max items changed
        }

        // Compare common fields
        Set<String> keys1 = checkboxValues.keySet();
        // Each value map needs the same key set and an equal value for every key: Dates compare by
        // millisecond, and option lists by order and OptionItem.equals, so selections [A, B] and
        // [B, A] give 2.
        Set<String> keys2 = filter.checkboxValues.keySet();
        if (!keys1.equals(keys2)) {
            return 2;   // fields disagree
        }
        for (String key : keys1)
        {
            if (!checkboxValues.get(key).equals(filter.checkboxValues.get(key))) {
                return 2;   // item doesn't match
            }
        }

        keys1 = dateValues.keySet();
        keys2 = filter.dateValues.keySet();
        if (!keys1.equals(keys2)) {
            return 2;   // fields disagree
        }
        for (String key : keys1)
        {
            if (!dateValues.get(key).equals(filter.dateValues.get(key))) {
                return 2;   // item doesn't match
            }
        }

        keys1 = rangeValues.keySet();
        keys2 = filter.rangeValues.keySet();
        if (!keys1.equals(keys2)) {
            return 2;   // fields disagree
        }
        for (String key : keys1)
        {
            if (!rangeValues.get(key).equals(filter.rangeValues.get(key))) {
                return 2;   // item doesn't match
            }
        }

        keys1 = optionValues.keySet();
        keys2 = filter.optionValues.keySet();
        if (!keys1.equals(keys2)) {
            return 2;   // fields disagree
        }
        for (String key : keys1)
        {
            if (!optionValues.get(key).equals(filter.optionValues.get(key))) {
                return 2;   // item doesn't match
            }
        }

        return 0;   // no changes
    }

    protected boolean equalsNullable(String s1, String s2)
    {
        // Two nulls are equal, while null and "" are not.
        return s1 == null ? s2 == null : s1.equals(s2);
    }

    // *******************************************************************************
    // Parcelable functions
    // *******************************************************************************

    @Override
    public int describeContents()
    {
        // 0 declares that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Save everything to parcel
        out.writeString(savedSearchName);
        // Fields are written in exactly the order readFromParcel reads them, so adding or moving
        // one means changing both. The region goes out as center and span and comes back as a
        // CoordinateRegionCenterSpan whatever its original class.
        out.writeDouble(mapRegion.getCenterLatitude());
        out.writeDouble(mapRegion.getCenterLongitude());
        out.writeDouble(mapRegion.getLatitudeDelta());
        out.writeDouble(mapRegion.getLongitudeDelta());
        if (center != null) {
            out.writeDouble(center.getLatitude());
            out.writeDouble(center.getLongitude());
        } else {
            // The reader recreates a center only when both values are non-zero, so a null center,
            // or one with zero latitude or longitude, comes back null.
            out.writeDouble(0.0);   // null latitude & longitude
            out.writeDouble(0.0);
        }
        // The type is stored by number and looked up again with HomeOptions.findByNumber.
        out.writeInt(searchType.getNumber());
        out.writeByte((byte) (gpsEnabled ? 1 : 0));
        out.writeByte((byte) (cached ? 1 : 0));
        out.writeByte((byte) (restricted ? 1 : 0));
        out.writeString(city);
        out.writeString(county);
        out.writeString(zipCode);
        out.writeString(agentId);
        out.writeString(region);
        out.writeString(keyword);
        out.writeString(sortKey);
        out.writeInt(maxItems);
        // Count first, array only when non-empty; for a count of 0 the reader keeps the default
        // constructor's empty array.
        out.writeInt(idFilters.length);
        if (idFilters.length > 0)
            out.writeStringArray(idFilters);
        out.writeInt(typeFilters.length);
        if (typeFilters.length > 0)
            out.writeStringArray(typeFilters);
        out.writeInt(pageNumber);
        out.writeInt(pageIndex);
        out.writeInt(sortIndex);
        out.writeByte((byte) (showMapOnly ? 1 : 0));
        out.writeParcelable(searchItem, 0);

        out.writeInt(sortFields.size());
        for (SortField item : sortFields) {
            out.writeString(item.key);
            // The order is stored as its ordinal and read back by indexing SortOrder.values(), so
            // writer and reader must see the same constant order.
            out.writeInt(item.order.ordinal());
        }

        out.writeInt(checkboxValues.size());
        for (String key : checkboxValues.keySet()) {
            out.writeString(key);
            out.writeByte((byte) (checkboxValues.get(key).booleanValue() ? 1 : 0));
        }

        out.writeInt(dateValues.size());
        for (String key : dateValues.keySet()) {
            out.writeString(key);
            Date date = dateValues.get(key);
            // A null Date is written as 0 and read back as Date(0), not null.
            out.writeLong(date != null ? date.getTime() : 0);
        }

        out.writeInt(rangeValues.size());
        for (String key : rangeValues.keySet()) {
            out.writeString(key);
            out.writeParcelable(rangeValues.get(key), 0);
        }

        out.writeInt(optionValues.size());
        for (String key : optionValues.keySet()) {
            out.writeString(key);
            ArrayList<OptionItem> options = optionValues.get(key);
            // A null option list is written as count 0 and read back as an empty list.
            if (options != null)
            {
                out.writeInt(options.size());
                for (OptionItem item : options) {
                    out.writeParcelable(item, 0);
                }
            }
            else
            {
                out.writeInt(0);
            }
        }
        
        // A null polygon list is written as count 0.
        int count = regionPolygons == null ? 0 : regionPolygons.size();
        out.writeInt(count);
        if (count > 0)
        {
            for (CoordinateRegionPolygon polygon : regionPolygons) {
                out.writeParcelable(polygon, 0);
            }
        }
    }

    public static final Parcelable.Creator<FilterCriteria> CREATOR = new Parcelable.Creator<FilterCriteria>()
    {
        @Override
        public FilterCriteria createFromParcel(Parcel in)
        {
            return createCriteria(in);
        }

        @Override
        public FilterCriteria[] newArray(int size)
        {
            return createCriteriaArray(size);
        }

        // The instance starts from the default constructor, and its field maps are emptied before
        // readFromParcel overwrites the scalars and fills the maps with the parcelled entries.
        public FilterCriteria createCriteria(Parcel in)
        {
            FilterCriteria item = FilterCriteria.create();
            item.checkboxValues.clear();
            item.dateValues.clear();
            item.rangeValues.clear();
            item.optionValues.clear();
            item.readFromParcel(in);
            return item;
        }

        public FilterCriteria[] createCriteriaArray(int size)
        {
            return new FilterCriteria[size];
        }
    };

    /**
     * Appends to sortFields and puts into the maps, so it relies on createCriteria's fresh
     * instance with empty sort fields and cleared maps; targetAddress, which is not parcelled,
     * keeps its constructor value.
     */
    protected void readFromParcel(final Parcel in)
    {
        // Load everything from parcel
        savedSearchName = in.readString();
        double latitude = in.readDouble();
        double longitude = in.readDouble();
        double latitudeDelta = in.readDouble();
        double longitudeDelta = in.readDouble();
        mapRegion = new CoordinateRegionCenterSpan(latitude, longitude, latitudeDelta, longitudeDelta);
        latitude = in.readDouble();
        longitude = in.readDouble();
        if (latitude != 0.0 && longitude != 0.0) {
            center = new Coordinate(latitude, longitude);
        }
        // findByNumber resolves the number written by writeToParcel back to the enum constant.
        searchType = HomeOptions.findByNumber(HomeOptions.SearchType.values(), in.readInt());
        gpsEnabled = in.readByte() == 1;
        cached = in.readByte() == 1;
        restricted = in.readByte() == 1;
        city = in.readString();
        county = in.readString();
        zipCode = in.readString();
        agentId = in.readString();
        region = in.readString();
        keyword = in.readString();
        sortKey = in.readString();
        maxItems = in.readInt();

        int count = in.readInt();
        if (count > 0) {
            idFilters = new String[count];
            in.readStringArray(idFilters);
        }
        count = in.readInt();
        if (count > 0) {
            typeFilters = new String[count];
            in.readStringArray(typeFilters);
        }

        pageNumber = in.readInt();
        pageIndex = in.readInt();
        sortIndex = in.readInt();
        showMapOnly = in.readByte() == 1;
        // MraSearchItem's class loader is passed so the parcelled item's class can be found.
        searchItem = in.readParcelable(MraSearchItem.class.getClassLoader());

        count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readString();
            int num = in.readInt();
            // A number outside SortOrder's range would throw ArrayIndexOutOfBoundsException here.
            sortFields.add(new SortField(key, SortField.SortOrder.values()[num]));
        }

        count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readString();
            checkboxValues.put(key, in.readByte() == 1);
        }

        count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readString();
            Date date = new Date(in.readLong());
            dateValues.put(key, date);
        }

        count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readString();
            RangeValue range = in.readParcelable(RangeValue.class.getClassLoader());
            rangeValues.put(key, range);
        }
        
        count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readString();
            int num = in.readInt();
            ArrayList<OptionItem> items = new ArrayList<OptionItem>(num);
            for (int j = 0; j < num; j++) {
                OptionItem item = in.readParcelable(OptionItem.class.getClassLoader());
                items.add(item);
            }
            optionValues.put(key, items);
        }

        count = in.readInt();
        // For a count of 0 the empty list from the default constructor is kept.
        if (count > 0) {
            regionPolygons = new ArrayList<CoordinateRegionPolygon>(count);
            for(int i = 0; i < count; i++) {
                CoordinateRegionPolygon item = in.readParcelable(CoordinateRegionPolygon.class.getClassLoader());
                regionPolygons.add(item);
            }
        }
    }
    
    public static FilterCriteria createMapCriteria(FilterCriteria criteria, CoordinateRegion region)
    {
        // Works on a copy, so the passed criteria keeps its region, paging and sort, apart from
        // objects the copy shares with it.
        FilterCriteria mapCriteria = FilterCriteria.copyOf(criteria);

        // With GPS on and a non-null region this switches the copy to LAST_MAP.
        mapCriteria.setMapRegion(region);

        // Set paging params
        mapCriteria.setPageIndex(400);
        mapCriteria.setPageNumber(SearchLimits.getDefaultLimit());
        mapCriteria.setPageNumber(75);
        // Setting true always stores the key, whether or not PropertyField knows the name.
        mapCriteria.setCheckbox("mraEnableZoomLevelEnhancements", true);

        // Set sort params
        mapCriteria.clearSortFields();
        // Any sort fields from the source are replaced by one: listing date, descending.
        mapCriteria.addSortField(PropertyField.LISTING_DATE.getName(), SortField.SortOrder.DESCENDING);

        return mapCriteria;
    }
}
