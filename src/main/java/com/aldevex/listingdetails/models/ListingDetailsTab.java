/*
 * Groups child widgets under a name as a widget of type Tab. fromJson reads the tab name and
 * builds each child through WidgetFactory, keeping only children that are non-null and whose
 * isValid is true. The tab itself counts as valid only when it has a name and at least one child.
 * It draws no view of its own, and it is parceled as the base widget state, then its name, then
 * its child list.
 */
package com.aldevex.listingdetails.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.aldevex.listingdetails.WidgetFactory;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.widgets.ListingDetailsWidget;
import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;
import java.util.List;

public class ListingDetailsTab extends ListingDetailsWidget
{
    String name;

    List<ListingDetailsWidget> widgets;

    public ListingDetailsTab(JsonObject json, HomeAnnotation annotation)
    {
        super(json, annotation);
    }

    protected ListingDetailsTab(Parcel in)
    {
        // The base class reads its part first, mirroring writeToParcel, which calls super before
        // writing the name and the list.
        super(in);
        this.name = in.readString();
        this.widgets = new ArrayList<ListingDetailsWidget>();
        widgets = in.readArrayList(ListingDetailsWidget.class.getClassLoader());
    }

    @Override
    public void fromJson(JsonObject json, HomeAnnotation annotation)
    {
        // If either key is missing nothing is assigned, so name and widgets keep their previous
        // values, null on a fresh object, and isValid then fails.
        if (json.has("name") && json.has("widgets"))
        {
            widgets = new ArrayList<ListingDetailsWidget>();

            this.name = json.get("name").getAsString();
            JsonArray widgetArray = json.get("widgets").getAsJsonArray();
            for (int i = 0; i < widgetArray.size(); i++)
            {
                JsonObject widget = widgetArray.get(i).getAsJsonObject();
                // The same annotation is passed to every child widget.
                ListingDetailsWidget childWidget = WidgetFactory.getInstance().createWidget(widget, annotation);
                // only valid widgets are shown in the tab
                if (childWidget != null && childWidget.isValid())
                {
                    widgets.add(childWidget);
                }
            }
        }
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public View createView(LayoutInflater vi)
    {
        return null;
    }

    @Override
    public WidgetType getWidgetType()
    {
        return WidgetType.Tab;
    }


    /**
     * E.g. a tab whose every child was filtered out has an empty list and is invalid.
     */
    @Override
    public boolean isValid()
    {
        return (name != null && widgets != null && widgets.size() > 0);
    }

    public List<ListingDetailsWidget> getWidgets()
    {
        return widgets;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeList(widgets);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public ListingDetailsTab createFromParcel(Parcel in) {
            return new ListingDetailsTab(in);
        }

        @Override
        public ListingDetailsTab[] newArray(int size) {
            return new ListingDetailsTab[size];
        }
    };
}
