/*
 * Carries a shared listing's facts inside a chat message. A listing is built empty and filled
 * through setters, copied from a search result's HomeAnnotation, or rebuilt from a Parcel, whose
 * field order must match writeToParcel one for one. getImageUrls returns the live list that
 * addImage appends to, so callers share it.
 */
package com.aldevex.chat.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;
import java.util.List;

/**
 * A listing shared in a chat message: its key facts and image addresses. A draft is a listing
 * attached to a message that has not been sent yet.
 */
public class ChatProperty implements Parcelable
{
    /**
     * The image size that listing rows show.
     */
    private static final String IMAGE_SIZE = "m";

    private String listingId;
    /**
     * Starts at -1 so a listing built with the no-argument constructor reads as unknown until
     * setMlsId.
     */
    private int mlsId = -1;
    private int price;
    private int beds;
    private double baths;
    private int squareFeet;
    private String address;
    private String city;
    private String state;
    private String shortCode;
    private String agent;
    /**
     * Created with the object, so the Parcel constructor can fill it in place and getImageUrls
     * never returns null.
     */
    private List<String> imageUrls = new ArrayList<String>();
    /**
     * Changed only by setDraft; no constructor here sets it except the Parcel one.
     */
    private boolean draft;

    public static final Parcelable.Creator<ChatProperty> CREATOR = new Parcelable.Creator<ChatProperty>()
    {
        public ChatProperty createFromParcel(Parcel in)
        {
            return new ChatProperty(in);
        }

        public ChatProperty[] newArray(int size)
        {
            return new ChatProperty[size];
        }
    };

    public ChatProperty()
    {
    }

    public ChatProperty(HomeAnnotation annotation)
    {
        // Agent and draft are not taken from the annotation, so they stay null and false.
        listingId = annotation.getListingId();
        mlsId = annotation.getMlsId();
        price = annotation.getPrice();
        beds = annotation.getBedrooms();
        baths = annotation.getBathrooms();
        squareFeet = annotation.getSquareFootage();
        address = annotation.getAddress();
        city = annotation.getCity();
        state = annotation.getState();
        shortCode = annotation.getListingShortCode();
        // Asks for each image in the "m" size and drops null answers, so the list can be shorter
        // than getImageCount. Example: three images with no URL for the second give two entries.
        for (int i = 0; i < annotation.getImageCount(); i++)
        {
            String url = annotation.getImageUrl(IMAGE_SIZE, i);
            if (url != null)
            {
                imageUrls.add(url);
            }
        }
    }

    /**
     * Reads in writeToParcel's order; a field added on one side must go in at the same spot on the
     * other.
     */
    private ChatProperty(Parcel in)
    {
        listingId = in.readString();
        mlsId = in.readInt();
        price = in.readInt();
        beds = in.readInt();
        baths = in.readDouble();
        squareFeet = in.readInt();
        address = in.readString();
        city = in.readString();
        state = in.readString();
        shortCode = in.readString();
        agent = in.readString();
        // Fills the list made by the field initializer, which runs before this constructor body.
        in.readStringList(imageUrls);
        // Booleans travel as one byte, 1 for true and 0 for false, matching writeToParcel.
        draft = in.readByte() == 1;
    }

    public String getListingId()
    {
        return listingId;
    }

    public void setListingId(String listingId)
    {
        this.listingId = listingId;
    }

    /**
     * -1 when unknown.
     */
    public int getMlsId()
    {
        return mlsId;
    }

    public void setMlsId(int mlsId)
    {
        this.mlsId = mlsId;
    }

    public int getPrice()
    {
        return price;
    }

    public void setPrice(int price)
    {
        this.price = price;
    }

    public int getBeds()
    {
        return beds;
    }

    public void setBeds(int beds)
    {
        this.beds = beds;
    }

    public double getBaths()
    {
        return baths;
    }

    public void setBaths(double baths)
    {
        this.baths = baths;
    }

    public int getSquareFeet()
    {
        return squareFeet;
    }

    public void setSquareFeet(int squareFeet)
    {
        this.squareFeet = squareFeet;
    }

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    public String getCity()
    {
        return city;
    }

    public void setCity(String city)
    {
        this.city = city;
    }

    public String getState()
    {
        return state;
    }

    public void setState(String state)
    {
        this.state = state;
    }

    public String getShortCode()
    {
        return shortCode;
    }

    public void setShortCode(String shortCode)
    {
        this.shortCode = shortCode;
    }

    /**
     * Null when the listing names no agent.
     */
    public String getAgent()
    {
        return agent;
    }

    public void setAgent(String agent)
    {
        this.agent = agent;
    }

    /**
     * The live list, not a copy: changes made through it change this listing.
     */
    public List<String> getImageUrls()
    {
        return imageUrls;
    }

    public void addImage(String imageUrl)
    {
        // Appends as given, with no check for null or repeats.
        imageUrls.add(imageUrl);
    }

    public boolean isDraft()
    {
        return draft;
    }

    public void setDraft(boolean draft)
    {
        this.draft = draft;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(listingId);
        out.writeInt(mlsId);
        out.writeInt(price);
        out.writeInt(beds);
        out.writeDouble(baths);
        out.writeInt(squareFeet);
        out.writeString(address);
        out.writeString(city);
        out.writeString(state);
        out.writeString(shortCode);
        out.writeString(agent);
        out.writeStringList(imageUrls);
        out.writeByte((byte) (draft ? 1 : 0));
    }
}
