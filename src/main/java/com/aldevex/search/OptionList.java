/*
 * Holds the items of an option field in their configured order and looks them up by group, default
 * flag, name or value, each lookup a linear scan in list order. Name and value lookups return the
 * first match or null. getItems and getDefaultItems build new lists, so changing a result leaves
 * the stored list as it was. The list crosses components as a Parcelable, written as a typed list
 * and rebuilt with OptionItem.CREATOR.
 */
package com.aldevex.search;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * The choices of an option field, in their configured order.
 */
public class OptionList implements Parcelable
{
    private ArrayList<OptionItem> items;

    public OptionList(ArrayList<OptionItem> items)
    {
        // The caller's list is kept, not copied, so later changes to it show in every lookup; a
        // null list makes size and every lookup throw.
        this.items = items;
    }

    public int size()
    {
        return items.size();
    }

    /**
     * Returns a new list with the items of the given group, or with all items for a null group.
     */
    public ArrayList<OptionItem> getItems(String group)
    {
        ArrayList<OptionItem> result = new ArrayList<OptionItem>(items.size());
        for (OptionItem item : items) {
            // TextUtils.equals matches two nulls, so a non-null group leaves out items that have
            // no group.
            if (group == null || TextUtils.equals(group, item.getGroup())) {
                result.add(item);
            }
        }
        return result;
    }

    public ArrayList<OptionItem> getDefaultItems()
    {
        ArrayList<OptionItem> result = new ArrayList<OptionItem>();
        for (OptionItem item : items) {
            if (item.isDefaultItem()) {
                result.add(item);
            }
        }
        return result;
    }

    public OptionItem getItemByName(String name)
    {
        for (OptionItem item : items) {
            // A null name matches the first item whose name is also null.
            if (TextUtils.equals(name, item.getName())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns the first item with the given value, or null.
     */
    public OptionItem findItemByValue(String value)
    {
        for (OptionItem item : items) {
            if (TextUtils.equals(value, item.getValue())) {
                return item;
            }
        }
        return null;
    }

    /**
     * getItem and findItem both match by value, not by name, through findItemByValue.
     */
    public OptionItem getItem(String value)
    {
        return findItemByValue(value);
    }

    public OptionItem findItem(String value)
    {
        return findItemByValue(value);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Items are written in list order, and createTypedArrayList reads them back in that same
        // order.
        out.writeTypedList(items);
    }

    public static final Parcelable.Creator<OptionList> CREATOR = new Parcelable.Creator<OptionList>()
    {
        @Override
        public OptionList createFromParcel(Parcel in)
        {
            return new OptionList(in.createTypedArrayList(OptionItem.CREATOR));
        }

        @Override
        public OptionList[] newArray(int size)
        {
            return new OptionList[size];
        }
    };
}
