/*
 * Holds a listing's details: an optional header widget and an ordered list of tabs added through
 * addTab. It is parceled as the header, then a tab count, then each tab in turn. The Parcel
 * constructor rebuilds the list by reading that many tabs back.
 */
package com.aldevex.listingdetails.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.listingdetails.widgets.HeaderWidget;
import com.aldevex.listingdetails.widgets.ListingDetailsWidget;

import java.util.ArrayList;
import java.util.List;

public class ListingDetails implements Parcelable
{
    HeaderWidget header;
    List<ListingDetailsTab> tabs;

    public ListingDetails()
    {
        this.tabs = new ArrayList<ListingDetailsTab>();
    }

    /**
     * Must read in the order writeToParcel writes; the count read here decides how many tab
     * entries are consumed.
     */
    protected ListingDetails(Parcel in) {
        this.header = in.readParcelable(HeaderWidget.class.getClassLoader());
        tabs = new ArrayList<ListingDetailsTab>();

        int tabCount = in.readInt();

        for (int i = 0; i < tabCount; i++)
        {
            // Each tab was written with writeParcelable, so readParcelable uses the class name
            // stored in the stream to find ListingDetailsTab's CREATOR.
            ListingDetailsTab widget = in.readParcelable(ListingDetailsWidget.class.getClassLoader());
            tabs.add(widget);
        }
    }

    public HeaderWidget getHeader()
    {
        return header;
    }

    public void setHeader(HeaderWidget header)
    {
        this.header = header;
    }

    public List<ListingDetailsTab> getTabs()
    {
        return tabs;
    }

    public void addTab(ListingDetailsTab tab)
    {
        tabs.add(tab);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(header, flags);
        dest.writeInt(tabs != null ? tabs.size() : 0);
        for (ListingDetailsTab tab : tabs)
        {
            dest.writeParcelable(tab, flags);
        }
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public ListingDetails createFromParcel(Parcel in) {
            return new ListingDetails(in);
        }

        @Override
        public ListingDetails[] newArray(int size) {
            return new ListingDetails[size];
        }
    };
}
