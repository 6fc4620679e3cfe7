/*
 * Robolectric tests that feed one JSON document and a HomeAnnotation through
 * WidgetFactory.buildListingDetails, then check the ListingDetails that comes back. They cover
 * header fallbacks, which tabs, widgets, rows and actions are dropped, the action kind each link
 * maps to, and whether the whole tree survives being written to and read from a Parcel. The JSON
 * places bad entries beside good ones, so each count or type-list assertion also proves that the
 * bad entry was left out. Two helpers turn a widget list into its list of types and find the first
 * widget of a given type.
 */
package com.aldevex.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.aldevex.listingdetails.WidgetFactory;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.listingdetails.models.ActionItem;
import com.aldevex.listingdetails.models.ListingDetails;
import com.aldevex.listingdetails.models.ListingDetailsTab;
import com.aldevex.listingdetails.widgets.ActionsWidget;
import com.aldevex.listingdetails.widgets.AmenitiesWidget;
import com.aldevex.listingdetails.widgets.DetailsWidget;
import com.aldevex.listingdetails.widgets.HistoryWidget;
import com.aldevex.listingdetails.widgets.ListingDetailsWidget;
import com.aldevex.listingdetails.widgets.MapWidget;
import com.aldevex.listingdetails.widgets.OpenHousesWidget;
import com.aldevex.search.HomeAnnotation;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The details JSON read into header, tabs and widgets: each widget type with what it needs to be
 * shown, what is left out, and the details kept over a screen rotation (parcelled).
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetParsingTest
{
    /**
     * The JSON uses single quotes, which Gson's JsonParser reads leniently and org.json accepts
     * for the listing objects. Once two tabs are dropped, Overview is tab 0, Documents tab 1,
     * History tab 2 and Neighborhood tab 3, and the assertions below rely on those positions.
     */
    static final String JSON = "{'header': {'subtitle': '3 bd', 'status': 'Pending'},"
            + " 'tabs': ["
            + "  {'name': 'Overview', 'widgets': ["
            + "   {'type': 'description', 'title': 'About', 'text': 'Sunny.'},"
            + "   {'type': 'description', 'title': 'Empty'},"
            + "   {'type': 'DETAILS', 'title': 'Facts', 'rows': [{'label': 'MLS #', 'value': '224016', 'action': 'copy'},"
            + "     {'label': 'Agent', 'value': 'Priya', 'action': 'tel:541-555-0172'}, {'label': 'Broken'}]},"
            + "   {'type': 'open_houses', 'title': 'Open', 'items': [{'date': '2026-12-19', 'time': '13:00-16:00', 'open': true},"
            + "     {'date': '2026-12-22', 'time': 'all day', 'open': false}, {'date': '2026-12-20', 'time': '13:00-late', 'open': true}]},"
            + "   {'type': 'request_info'},"
            + "   {'type': 'mortgage'},"
            + "   {'type': 'slideshow', 'title': 'Unknown'}]},"
            + "  {'name': 'Documents', 'widgets': [{'type': 'actions', 'items': ["
            + "   {'title': 'Disclosure', 'action': 'pdf-view', 'url': 'http://h/d.pdf'},"
            + "   {'title': 'Flyer', 'action': 'http://h/flyer.pdf', 'url': 'http://h/flyer.pdf'},"
            + "   {'title': 'Page', 'action': 'web-view', 'url': 'http://h/page'},"
            + "   {'title': 'Mail', 'action': 'mailto:a@b.example', 'url': 'mailto:a@b.example'},"
            + "   {'title': 'Text', 'action': 'sms:5415550172', 'url': 'sms:5415550172'},"
            + "   {'title': 'Photos', 'action': 'edit-photos', 'url': 'http://h/mls-update/images/LK1'},"
            + "   {'title': 'Nothing', 'action': 'launch-rocket'}]}]},"
            + "  {'name': 'History', 'widgets': [{'type': 'history', 'items': [{'dot_color': '#2E7D32', 'dot_type': 'single',"
            + "     'date': '2026-12-01', 'event': 'Listed', 'price': '$500,000'}, {'event': 'No date'}]}]},"
            + "  {'name': 'Neighborhood', 'widgets': [{'type': 'amenities', 'categories': {'SCHOOLS': [{'name': 'Elm', 'lat': 44.06,"
            + "     'lon': -121.3}], 'PARKS': [{'name': 'Pine', 'lat': 44.0, 'lon': -121.2}]}}, {'type': 'map'}, {'type': 'commute_time'}]},"
            + "  {'name': 'Empty tab', 'widgets': [{'type': 'description'}]},"
            + "  {'widgets': [{'type': 'commute_time'}]}]}";

    @Test
    public void eachWidgetTypeReadWithWhatItNeeds() throws Exception
    {
        // This listing has a price, a street address, a city, a state, a zip and coordinates; the
        // header title and the map widget fall back on its address fields.
        HomeAnnotation listing = new HomeAnnotation(new JSONObject("{'listingId': 'LK1', 'price': 500000, 'address': '12 Oak St',"
                + " 'city': 'Bend', 'state': 'OR', 'zip': '97701', 'lat': 44.05, 'lng': -121.31}"), "Demo");
        ListingDetails details = WidgetFactory.buildListingDetails(new JsonParser().parse(JSON), listing);

        // the header: no title, so the street address
        assertEquals("12 Oak St", details.getHeader().getTitle());
        // The status is taken straight from the header JSON, unlike the title.
        assertEquals("Pending", details.getHeader().getStatus());
        // tabs without a name or without a widget to show are left out
        List<String> names = new ArrayList<String>();
        // Two tabs are missing from this list: "Empty tab", whose only widget is a description
        // with no text, and the tab with no name.
        for (ListingDetailsTab tab : details.getTabs())
        {
            names.add(tab.getName());
        }
        assertEquals(Arrays.asList("Overview", "Documents", "History", "Neighborhood"), names);

        // overview: the empty description, the unreadable open houses (no time, no end), the row without a value and
        // the unknown type are left out
        List<ListingDetailsWidget> overview = details.getTabs().get(0).getWidgets();
        // Of the seven Overview widgets, the textless description and the slideshow type are
        // dropped, leaving five in JSON order. The mortgage calculator is present because this
        // listing has a price.
        assertEquals(Arrays.asList(WidgetType.Description, WidgetType.Details, WidgetType.OpenHouses,
                WidgetType.RequestInfo, WidgetType.MortgageCalculator), types(overview));
        DetailsWidget facts = (DetailsWidget) overview.get(1);
        // The JSON has three rows and one has no value, so two remain.
        assertEquals(2, facts.getRows().size());
        assertEquals(Action.COPY, facts.getRows().get(0).getAction().getType());
        // A copy row carries its value as the action's URL, so the text copied is 224016.
        assertEquals("224016", facts.getRows().get(0).getAction().getUrl());
        // An action string starting with tel: gives a phone action.
        assertEquals(Action.PHONE, facts.getRows().get(1).getAction().getType());
        // Of the three open houses, the "all day" one and the "13:00-late" one are dropped, so
        // only the first is kept.
        assertEquals(1, ((OpenHousesWidget) overview.get(2)).getOpenHouses().size());

        // actions: each link's kind; an action that can't be run is left out
        List<Integer> kinds = new ArrayList<Integer>();
        // createAction is called on each item, so each kind comes from that item's action string
        // and URL together.
        for (ActionItem item : ((ActionsWidget) details.getTabs().get(1).getWidgets().get(0)).getItems())
        {
            kinds.add(item.createAction().getType());
        }
        // Seven items give six kinds. The Flyer item, whose action is a plain .pdf URL, reads as
        // PDF just like pdf-view, and launch-rocket yields nothing and is dropped.
        assertEquals(Arrays.asList(Action.PDF, Action.PDF, Action.WEBVIEW, Action.EMAIL, Action.SMS, Action.PHOTOS), kinds);

        // The history item with no date is dropped, leaving only the Listed row.
        assertEquals(1, ((HistoryWidget) details.getTabs().get(2).getWidgets().get(0)).getRows().size());
        List<ListingDetailsWidget> neighborhood = details.getTabs().get(3).getWidgets();
        // Two categories with one place each give a size of 2.
        assertEquals(2, ((AmenitiesWidget) neighborhood.get(0)).getAmenities().size());
        // no address in the JSON: the listing's
        assertEquals(listing.getFullAddress(), ((MapWidget) neighborhood.get(1)).getAddress());
        // Commute time sits at index 2, which confirms that the amenities and map widgets were
        // kept in front of it.
        assertEquals(WidgetType.CommuteTime, neighborhood.get(2).getWidgetType());

        // a listing without a price has no mortgage estimate
        HomeAnnotation noPrice = new HomeAnnotation(new JSONObject("{'listingId': 'LK2'}"), "Demo");
        // The same JSON is used with a listing that has only an id. Without a price no mortgage
        // widget is built, so firstOfType returns null.
        assertNull(firstOfType(WidgetFactory.buildListingDetails(new JsonParser().parse(JSON), noPrice).getTabs().get(0)
                .getWidgets(), WidgetType.MortgageCalculator));
    }

    @Test
    public void detailsKeptOverRotation() throws Exception
    {
        // This listing has no city or state; that does not matter here, because only the
        // before-and-after values are compared.
        HomeAnnotation listing = new HomeAnnotation(new JSONObject("{'listingId': 'LK1', 'price': 500000, 'address': '12 Oak St'}"), "Demo");
        ListingDetails details = WidgetFactory.buildListingDetails(new JsonParser().parse(JSON), listing);
        Parcel parcel = Parcel.obtain();
        // writeParcelable writes the class name ahead of the fields, so reading it back needs a
        // class loader that can find ListingDetails.
        parcel.writeParcelable(details, 0);
        // Rewinds the parcel; without this the read would start after the data just written.
        parcel.setDataPosition(0);
        ListingDetails restored = parcel.readParcelable(ListingDetails.class.getClassLoader());
        // The parcel goes back to the pool once the object has been read out of it.
        parcel.recycle();

        assertEquals(details.getHeader().getTitle(), restored.getHeader().getTitle());
        assertEquals(details.getHeader().getSubtitle(), restored.getHeader().getSubtitle());
        assertEquals(details.getTabs().size(), restored.getTabs().size());
        // Compares each tab's name and its widgets' type order by index, so a widget that is lost
        // or reordered in the parcel round trip fails here.
        for (int i = 0; i < details.getTabs().size(); i++)
        {
            assertEquals(details.getTabs().get(i).getName(), restored.getTabs().get(i).getName());
            assertEquals(types(details.getTabs().get(i).getWidgets()), types(restored.getTabs().get(i).getWidgets()));
        }
        DetailsWidget facts = (DetailsWidget) restored.getTabs().get(0).getWidgets().get(1);
        // A restored row is read as a pair whose second is the value, and its copy flag must
        // survive alongside it.
        assertEquals("224016", facts.getRows().get(0).second);
        assertTrue(facts.getRows().get(0).isCopyable());
        ActionItem mail = ((ActionsWidget) restored.getTabs().get(1).getWidgets().get(0)).getItems().get(3);
        // Index 3 of the Documents actions is Mail; after the restore, its createAction must give
        // back the same mailto URL.
        assertEquals("mailto:a@b.example", mail.createAction().getUrl());
        assertEquals("Listed", ((HistoryWidget) restored.getTabs().get(2).getWidgets().get(0)).getRows().get(0).getEvent());
    }

    private static List<WidgetType> types(List<ListingDetailsWidget> widgets)
    {
        // Keeps the input order, so comparing against Arrays.asList checks order as well as
        // membership.
        List<WidgetType> types = new ArrayList<WidgetType>();
        for (ListingDetailsWidget widget : widgets)
        {
            types.add(widget.getWidgetType());
        }
        return types;
    }

    private static ListingDetailsWidget firstOfType(List<ListingDetailsWidget> widgets, WidgetType type)
    {
        for (ListingDetailsWidget widget : widgets)
        {
            if (widget.getWidgetType() == type)
            {
                return widget;
            }
        }
        // Reached only when no widget has the type, which is what the no-price mortgage check
        // expects.
        return null;
    }
}
