/*
 * Shows the listing's address as text over a button whose click posts a WidgetActionEvent of type
 * Map on the event bus. fromJson takes the address from the JSON and falls back to the
 * annotation's full address, and isValid reports false while the address is still empty. The
 * Parcel constructor reads the address right after the base fields, where writeToParcel writes it,
 * so CREATOR can rebuild the widget.
 */
package com.aldevex.listingdetails.widgets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.aldevex.R;
import com.aldevex.events.EventBusManager;
import com.aldevex.listingdetails.JsonFields;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.search.HomeAnnotation;

/**
 * The listing's location: {"type": "map", "title", "address"} (default the listing's full
 * address). Its button asks the host for directions (a Map widget action).
 */
public class MapWidget extends ListingDetailsWidget
{
    String address;

    public MapWidget(JsonObject json, HomeAnnotation annotation)
    {
        super(json, annotation);
    }

    protected MapWidget(Parcel in)
    {
        super(in);
        // Must follow super(in) because the base fields come first in the parcel, as writeToParcel
        // writes them.
        address = in.readString();
    }

    @Override
    public void fromJson(JsonObject json, HomeAnnotation annotation)
    {
        address = JsonFields.getString(json, "address");
        // An empty string falls back just as a missing one does; with no annotation the address
        // stays empty and the widget is invalid.
        if (TextUtils.isEmpty(address) && annotation != null)
        {
            address = annotation.getFullAddress();
        }
    }

    public String getAddress()
    {
        return address;
    }

    @Override
    public View createView(LayoutInflater inflater)
    {
        Context context = inflater.getContext();
        LinearLayout block = createBlock(inflater);
        block.addView(createText(context, address, R.dimen.details_widget_text_size, R.color.default_text_color));
        block.addView(createButton(context, "Get directions", new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only the widget type travels with the event, not the address.
                EventBusManager.post(new WidgetActionEvent(WidgetType.Map));
            }
        }));
        return block;
    }

    @Override
    public WidgetType getWidgetType()
    {
        return WidgetType.Map;
    }

    @Override
    public boolean isValid()
    {
        return !TextUtils.isEmpty(address);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeString(address);
    }

    public static final Parcelable.Creator<MapWidget> CREATOR = new Parcelable.Creator<MapWidget>()
    {
        @Override
        public MapWidget createFromParcel(Parcel in)
        {
            return new MapWidget(in);
        }

        @Override
        public MapWidget[] newArray(int size)
        {
            return new MapWidget[size];
        }
    };
}
