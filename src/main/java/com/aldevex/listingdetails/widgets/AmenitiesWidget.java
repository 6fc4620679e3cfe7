/*
 * Collects nearby places from each category array under "categories" and tags each place with its
 * category key. It also stores the listing's coordinate from the annotation so that distances can
 * be computed. createView makes one row per place, with "Category: name" on the left and the
 * distance in miles on the right. A tap sends a geo: URI to whatever map app can handle it. The
 * place list and both coordinates are written to the parcel and read back in the same order.
 */
package com.aldevex.listingdetails.widgets;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.aldevex.listingdetails.JsonFields;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.models.AmenityData;
import com.aldevex.search.Coordinate;
import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Places near the listing: {"type": "amenities", "title", "categories": {"COFFEE" | "FOOD" |
 * "FUN" | "SCHOOLS" | "SHOPPING": [{"name", "lat", "lon"}]}}. Each place shows its distance from
 * the listing; a tap opens it in a map app.
 */
public class AmenitiesWidget extends ListingDetailsWidget
{
    /**
     * Indexed by AmenityData.getCategory(), so this order must match the integer categories that
     * class produces. Any index outside 0 to 4 throws ArrayIndexOutOfBoundsException when the row
     * is built.
     */
    static final String[] CATEGORY_NAMES = {"Coffee", "Food", "Fun", "Schools", "Shopping"};

    List<AmenityData> amenities;
    /**
     * Listing coordinate. It stays 0.0 when fromJson gets no annotation or the annotation has no
     * coordinate.
     */
    double latitude;
    double longitude;

    public AmenitiesWidget(JsonObject json, HomeAnnotation annotation)
    {
        super(json, annotation);
    }

    protected AmenitiesWidget(Parcel in)
    {
        super(in);
        amenities = new ArrayList<AmenityData>();
        in.readTypedList(amenities, AmenityData.CREATOR);
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    @Override
    public void fromJson(JsonObject json, HomeAnnotation annotation)
    {
        amenities = new ArrayList<AmenityData>();
        JsonObject categories = JsonFields.getObject(json, "categories");
        if (categories != null)
        {
            for (Map.Entry<String, JsonElement> category : categories.entrySet())
            {
                // A category whose value isn't an array is treated as empty rather than throwing.
                JsonArray places = category.getValue().isJsonArray() ? category.getValue().getAsJsonArray() : new JsonArray();
                for (int i = 0; i < places.size(); i++)
                {
                    AmenityData place = new AmenityData(places.get(i).getAsJsonObject(), category.getKey());
                    // Places without a name are skipped, since both the row label and the map
                    // query use it.
                    if (place.getName() != null)
                    {
                        amenities.add(place);
                    }
                }
            }
        }
        Coordinate coordinate = annotation != null ? annotation.getCoordinate() : null;
        if (coordinate != null)
        {
            latitude = coordinate.getLatitude();
            longitude = coordinate.getLongitude();
        }
    }

    public List<AmenityData> getAmenities()
    {
        return amenities;
    }

    /**
     * Straight-line distance from the listing in miles.
     */
    public double getDistanceMiles(AmenityData place)
    {
        float[] meters = new float[1];
        // distanceBetween writes the distance in meters into meters[0].
        Location.distanceBetween(latitude, longitude, place.getLat(), place.getLon(), meters);
        // 1609.344 meters make one international mile, so 3218.688 m returns 2.0.
        return meters[0] / 1609.344;
    }

    @Override
    public View createView(LayoutInflater inflater)
    {
        final Context context = inflater.getContext();
        LinearLayout block = createBlock(inflater);
        for (final AmenityData place : amenities)
        {
            String label = CATEGORY_NAMES[place.getCategory()] + ": " + place.getName();
            // The default locale formats the number the way the user reads numbers, e.g. 2.04
            // miles shows as "2.0 mi".
            String distance = String.format(Locale.getDefault(), "%.1f mi", getDistanceMiles(place));
            LinearLayout row = createRow(context, label, distance);
            row.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Locale.US keeps a period as the decimal separator, so the geo: coordinates
                    // parse on any device locale. The name is URI-encoded so that spaces or
                    // parentheses in it don't break the query label.
                    Uri uri = Uri.parse(String.format(Locale.US, "geo:%f,%f?q=%f,%f(%s)", place.getLat(), place.getLon(),
                            place.getLat(), place.getLon(), Uri.encode(place.getName())));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // With no map app installed, resolveActivity returns null and the tap does
                    // nothing, instead of startActivity throwing ActivityNotFoundException.
                    if (intent.resolveActivity(context.getPackageManager()) != null)
                    {
                        context.startActivity(intent);
                    }
                }
            });
            block.addView(row);
        }
        return block;
    }

    @Override
    public WidgetType getWidgetType()
    {
        return WidgetType.Amenities;
    }

    @Override
    public boolean isValid()
    {
        return amenities != null && !amenities.isEmpty();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        // The order is places, then latitude, then longitude; the parcel constructor reads them
        // back in exactly this order.
        dest.writeTypedList(amenities);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    public static final Parcelable.Creator<AmenitiesWidget> CREATOR = new Parcelable.Creator<AmenitiesWidget>()
    {
        @Override
        public AmenitiesWidget createFromParcel(Parcel in)
        {
            return new AmenitiesWidget(in);
        }

        @Override
        public AmenitiesWidget[] newArray(int size)
        {
            return new AmenitiesWidget[size];
        }
    };
}
