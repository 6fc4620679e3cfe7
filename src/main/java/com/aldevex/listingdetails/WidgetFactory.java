/*
 * Turns the parsed details JSON into a ListingDetails and its widgets. buildListingDetails makes
 * the header widget from the "header" object and one ListingDetailsTab per object in "tabs".
 * createWidget maps a widget's "type" string through WidgetType to its widget class. Both pass the
 * same HomeAnnotation to every widget they build. buildListingDetails is static, while
 * createWidget needs the shared instance from getInstance, because the constructor is private.
 */
package com.aldevex.listingdetails;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.aldevex.listingdetails.models.ListingDetails;
import com.aldevex.listingdetails.models.ListingDetailsTab;
import com.aldevex.listingdetails.widgets.ActionsWidget;
import com.aldevex.listingdetails.widgets.AmenitiesWidget;
import com.aldevex.listingdetails.widgets.CommuteTimeWidget;
import com.aldevex.listingdetails.widgets.DescriptionWidget;
import com.aldevex.listingdetails.widgets.DetailsWidget;
import com.aldevex.listingdetails.widgets.HeaderWidget;
import com.aldevex.listingdetails.widgets.HistoryWidget;
import com.aldevex.listingdetails.widgets.ListingDetailsWidget;
import com.aldevex.listingdetails.widgets.MapWidget;
import com.aldevex.listingdetails.widgets.MortgageWidget;
import com.aldevex.listingdetails.widgets.OpenHousesWidget;
import com.aldevex.listingdetails.widgets.RequestInfoWidget;
import com.aldevex.search.HomeAnnotation;

/**
 * Builds listing details from the details JSON:
 * <pre>
 * {"header": {"title", "subtitle", "status"},
 *  "tabs": [{"name": tab title, "widgets": [{"type": WidgetType key, "title", ...fields of that
 *  widget}]}]}
 * </pre>
 * Widgets of an unknown type, and tabs without a valid widget, are left out.
 */
public final class WidgetFactory
{
    private static WidgetFactory instance;

    /**
     * Creates the one instance on first use; synchronized so that two threads calling at once
     * can't each create their own.
     */
    public static synchronized WidgetFactory getInstance()
    {
        if (instance == null)
        {
            instance = new WidgetFactory();
        }
        return instance;
    }

    private WidgetFactory()
    {
    }

    public static ListingDetails buildListingDetails(JsonElement json, HomeAnnotation annotation)
    {
        ListingDetails details = new ListingDetails();
        // A null or non-object root is treated as an empty object, which gives details with a
        // header built from an empty object and no tabs.
        JsonObject root = json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        JsonObject header = JsonFields.getObject(root, "header");
        // The header is set in every case, from an empty object when "header" is missing or not an
        // object.
        details.setHeader(new HeaderWidget(header != null ? header : new JsonObject(), annotation));
        JsonArray tabs = JsonFields.getArray(root, "tabs");
        for (int i = 0; i < tabs.size(); i++)
        {
            // Entries that aren't objects, such as a string in the tabs array, are skipped; only
            // tabs whose isValid is true are added, in array order.
            if (tabs.get(i).isJsonObject())
            {
                ListingDetailsTab tab = new ListingDetailsTab(tabs.get(i).getAsJsonObject(), annotation);
                if (tab.isValid())
                {
                    details.addTab(tab);
                }
            }
        }
        return details;
    }

    /**
     * The widget its "type" names, or null for an unknown type.
     */
    public ListingDetailsWidget createWidget(JsonObject json, HomeAnnotation annotation)
    {
        // determineType matches regardless of case, so "Open_Houses" and "open_houses" both give
        // OpenHouses; a missing, object-valued or unrecognised type gives null here.
        WidgetType type = WidgetType.determineType(JsonFields.getString(json, "type"));
        if (type == null)
        {
            return null;
        }
        switch (type)
        {
            case Header:
                return new HeaderWidget(json, annotation);
            case Tab:
                return new ListingDetailsTab(json, annotation);
            case Description:
                return new DescriptionWidget(json, annotation);
            case Details:
                return new DetailsWidget(json, annotation);
            case OpenHouses:
                return new OpenHousesWidget(json, annotation);
            case Actions:
                return new ActionsWidget(json, annotation);
            case History:
                return new HistoryWidget(json, annotation);
            case Amenities:
                return new AmenitiesWidget(json, annotation);
            case Map:
                return new MapWidget(json, annotation);
            case CommuteTime:
                return new CommuteTimeWidget(json, annotation);
            case MortgageCalculator:
                return new MortgageWidget(json, annotation);
            case RequestInfo:
                return new RequestInfoWidget(json, annotation);
            // Each of the twelve WidgetType constants has its own case, so this is reached by none
            // of them; it gives the switch a return value on every path.
            default:
                return null;
        }
    }
}
