package com.aldevex.search;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One choice of an option field, e.g. a property status or a property type.
 * <ul>
 * <li>index: the id of the option in the local property database (-1 when it has none)</li>
 * <li>code: the machine name of the option, read by HomeOptions (e.g. "foreclosure", "broker")</li>
 * <li>name: the text shown to the user</li>
 * <li>value: the value sent to the server and matched against listings; for the listing date
 * field it is a number of days</li>
 * <li>group and match type: options of one group either all have to match (ALL) or any one of
 * them (ANY)</li>
 * <li>default: whether the option is selected when nothing else is</li>
 * </ul>
 */
public class OptionItem implements Parcelable
{
    public enum MatchType
    {
        ALL,
        ANY
    }

    private int index;
    private String code;
    private String name;
    private String value;
    private String group;
    private MatchType matchType;
    private boolean defaultItem;

    /**
     * An option without an index or group; the code also serves as its value.
     */
    public OptionItem(String code, String name)
    {
        this(-1, code, name, code, null, MatchType.ANY, false);
    }

    public OptionItem(int index, String code, String name, String value, String group, MatchType matchType,
                      boolean defaultItem)
    {
        this.index = index;
        this.code = code;
        this.name = name;
        this.value = value;
        this.group = group;
        this.matchType = matchType;
        this.defaultItem = defaultItem;
    }

    public int getIndex()
    {
        return index;
    }

    public String getCode()
    {
        return code;
    }

    public String getName()
    {
        return name;
    }

    public String getLabel()
    {
        return getName();
    }

    public String getValue()
    {
        return value;
    }

    /**
     * The value read as a whole number, e.g. the days of a listing date option.
     */
    public int getIntValue()
    {
        return Integer.parseInt(value);
    }

    public int getDaysAgo()
    {
        return getIntValue();
    }

    public String getGroup()
    {
        return group;
    }

    public String getGroupName()
    {
        return getGroup();
    }

    public MatchType getMatchType()
    {
        return matchType;
    }

    public boolean isDefaultItem()
    {
        return defaultItem;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        OptionItem that = (OptionItem) o;
        return index == that.index && defaultItem == that.defaultItem && matchType == that.matchType
            && TextUtils.equals(code, that.code) && TextUtils.equals(name, that.name)
            && TextUtils.equals(value, that.value) && TextUtils.equals(group, that.group);
    }

    @Override
    public int hashCode()
    {
        int result = index;
        result = 31 * result + (code != null ? code.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (value != null ? value.hashCode() : 0);
        result = 31 * result + (group != null ? group.hashCode() : 0);
        result = 31 * result + (matchType != null ? matchType.hashCode() : 0);
        result = 31 * result + (defaultItem ? 1 : 0);
        return result;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(index);
        out.writeString(code);
        out.writeString(name);
        out.writeString(value);
        out.writeString(group);
        out.writeInt(matchType.ordinal());
        out.writeByte((byte) (defaultItem ? 1 : 0));
    }

    public static final Parcelable.Creator<OptionItem> CREATOR = new Parcelable.Creator<OptionItem>()
    {
        @Override
        public OptionItem createFromParcel(Parcel in)
        {
            // Read in the order writeToParcel wrote the fields.
            int index = in.readInt();
            String code = in.readString();
            String name = in.readString();
            String value = in.readString();
            String group = in.readString();
            MatchType matchType = MatchType.values()[in.readInt()];
            boolean defaultItem = in.readByte() == 1;
            return new OptionItem(index, code, name, value, group, matchType, defaultItem);
        }

        @Override
        public OptionItem[] newArray(int size)
        {
            return new OptionItem[size];
        }
    };
}
