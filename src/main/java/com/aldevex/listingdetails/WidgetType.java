package com.aldevex.listingdetails;

/**
 * The kinds of listing-details widgets, each named in the details JSON by its key (the widget's
 * "type"). WidgetActionEvent parcels a type as its key, and ListingDetailsActivity uses the
 * ordinal as the request code of a widget action.
 */
public enum WidgetType
{
    Header("header"),
    Tab("tab"),
    Description("description"),
    Details("details"),
    OpenHouses("open_houses"),
    Actions("actions"),
    History("history"),
    Amenities("amenities"),
    Map("map"),
    CommuteTime("commute_time"),
    MortgageCalculator("mortgage"),
    RequestInfo("request_info");

    public final String key;

    WidgetType(String key)
    {
        this.key = key;
    }

    /**
     * The type with this key, ignoring case; null for a null, empty or unknown key.
     */
    public static WidgetType determineType(String key)
    {
        if (key != null)
        {
            for (WidgetType type : values())
            {
                if (type.key.equalsIgnoreCase(key))
                {
                    return type;
                }
            }
        }
        return null;
    }
}
