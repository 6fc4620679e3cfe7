package com.aldevex.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A link into a screen of the app, with an optional value such as a conversation id.
 */
public class DeepLink implements Parcelable
{
    public enum Type
    {
        ChatConversation,
        Menu,
        ListingSearch,
        ShareApp,
        Tutorial
    }

    private Type type;
    private String value;

    /**
     * A link of the form scheme://type[/value], the type named as in Type in any case, e.g.
     * app://tutorial or app://chatconversation/42. A link naming no type has none.
     */
    public DeepLink(Uri link)
    {
        for (Type candidate : Type.values())
        {
            if (candidate.name().equalsIgnoreCase(link.getHost()))
            {
                type = candidate;
            }
        }
        value = link.getPathSegments().isEmpty() ? null : link.getPathSegments().get(0);
    }

    private DeepLink(Parcel in)
    {
        type = (Type) in.readSerializable();
        value = in.readString();
    }

    public Type getType()
    {
        return type;
    }

    /**
     * Returns defaultValue when the link carries no value.
     */
    public String getValue(String defaultValue)
    {
        return value != null ? value : defaultValue;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeSerializable(type);
        dest.writeString(value);
    }

    public static final Parcelable.Creator<DeepLink> CREATOR = new Parcelable.Creator<DeepLink>()
    {
        @Override
        public DeepLink createFromParcel(Parcel in)
        {
            return new DeepLink(in);
        }

        @Override
        public DeepLink[] newArray(int size)
        {
            return new DeepLink[size];
        }
    };
}
