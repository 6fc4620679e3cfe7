package com.aldevex.listingdetails.widgets;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.google.gson.JsonObject;
import com.aldevex.listingdetails.JsonFields;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.search.HomeAnnotation;

/**
 * The details header: {"title": collapsed toolbar title, "subtitle": summary line, "status":
 * listing status}. HeaderView shows it, so it has no view of its own.
 */
public class HeaderWidget extends ListingDetailsWidget
{
    String subtitle;
    String status;

    public HeaderWidget(JsonObject json, HomeAnnotation annotation)
    {
        super(json, annotation);
    }

    protected HeaderWidget(Parcel in)
    {
        super(in);
        subtitle = in.readString();
        status = in.readString();
    }

    @Override
    public void fromJson(JsonObject json, HomeAnnotation annotation)
    {
        subtitle = JsonFields.getString(json, "subtitle");
        status = JsonFields.getString(json, "status");
        // Without a title the collapsed toolbar shows the street address.
        if (TextUtils.isEmpty(title) && annotation != null)
        {
            title = annotation.getStreetAddress();
        }
    }

    public String getTitle()
    {
        return title;
    }

    public String getSubtitle()
    {
        return subtitle;
    }

    public String getStatus()
    {
        return status;
    }

    @Override
    public View createView(LayoutInflater inflater)
    {
        // HeaderView binds the header; it is not a block of a tab.
        return null;
    }

    @Override
    public WidgetType getWidgetType()
    {
        return WidgetType.Header;
    }

    @Override
    public boolean isValid()
    {
        return !TextUtils.isEmpty(title);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeString(subtitle);
        dest.writeString(status);
    }

    public static final Parcelable.Creator<HeaderWidget> CREATOR = new Parcelable.Creator<HeaderWidget>()
    {
        @Override
        public HeaderWidget createFromParcel(Parcel in)
        {
            return new HeaderWidget(in);
        }

        @Override
        public HeaderWidget[] newArray(int size)
        {
            return new HeaderWidget[size];
        }
    };
}
