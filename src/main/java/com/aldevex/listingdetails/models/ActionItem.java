/*
 * Holds one action row parsed from a JSON object: display text, an icon name or icon URL, and the
 * raw fields needed to build an Action. createAction turns the action string, url, title, user
 * agent and protected flag into an Action, and returns null when the action string maps to no
 * known type. getIconResId maps the icon name to a bundled drawable. The object also round-trips
 * through a Parcel field by field.
 */
package com.aldevex.listingdetails.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.aldevex.R;
import com.aldevex.listingdetails.JsonFields;

public class ActionItem implements Parcelable
{
    String title;
    String subtitle;
    String action;
    String url;
    String icon;
    String iconUrl;
    String userAgent;
    boolean protectedFlag;

    public ActionItem(JsonObject json)
    {
        this.title = JsonFields.getString(json, "title");
        this.subtitle = JsonFields.getString(json, "sub_title");
        this.action = JsonFields.getString(json, "action");
        this.url = JsonFields.getString(json, "url");
        this.icon = JsonFields.getString(json, "icon");
        this.iconUrl = JsonFields.getString(json, "icon_url");
        this.userAgent = JsonFields.getString(json, "user_agent");
        // A missing "is_protected" key means false; a key that is present must hold a value Gson
        // can read as a boolean.
        this.protectedFlag = json.has("is_protected") && json.get("is_protected").getAsBoolean();
    }

    /**
     * Reads in exactly the order writeToParcel writes: seven strings, then the protected flag as
     * one byte.
     */
    protected ActionItem(Parcel in) {
        title = in.readString();
        subtitle = in.readString();
        action = in.readString();
        url = in.readString();
        icon = in.readString();
        iconUrl = in.readString();
        userAgent = in.readString();
        protectedFlag = in.readByte() == 1;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    /**
     * The Action type comes from the action field, not the url; e.g. action "web-view" with any
     * url gives WEBVIEW, while a null or unknown action gives null here.
     */
    public Action createAction()
    {
        Action result = new Action(action, url, title, userAgent, protectedFlag);
        return result.getType() != Action.INVALID ? result : null;
    }

    public String getIconUrl()
    {
        return iconUrl;
    }

    /**
     * Matches the icon name exactly and case-sensitively against a fixed set of names; e.g. "pdf"
     * gives the PDF drawable, while "PDF", an unknown name or a null icon gives 0, meaning no
     * bundled icon.
     */
    public int getIconResId()
    {
        if ("cloud".equals(icon))
        {
            return R.drawable.icv_details_action_cloud;
        }
        else if ("desktop".equals(icon))
        {
            return R.drawable.icv_details_action_desktop;
        }
        else if ("doc".equals(icon))
        {
            return R.drawable.icv_details_action_doc;
        }
        else if ("edit-listing".equals(icon))
        {
            return R.drawable.icv_details_action_edit;
        }
        else if ("edit-photos".equals(icon))
        {
            return R.drawable.icv_details_action_photos;
        }
        else if ("funds".equals(icon))
        {
            return R.drawable.icv_details_action_funds;
        }
        else if ("house".equals(icon))
        {
            return R.drawable.icv_details_action_house;
        }
        else if ("pdf".equals(icon))
        {
            return R.drawable.icv_details_action_pdf;
        }
        else if ("piggybank".equals(icon))
        {
            return R.drawable.icv_details_action_piggybank;
        }
        else if ("spacio".equals(icon))
        {
            return R.drawable.icv_details_action_spacio;
        }
        else if ("showing".equals(icon))
        {
            return R.drawable.icv_details_action_showing;
        }
        else if ("showingtime".equals(icon))
        {
            return R.drawable.icv_details_action_showingtime;
        }
        else if ("icon_virtual_tour".equals(icon))
        {
            return R.drawable.ic_virtual_tour;
        }
        else
        {
            return 0;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(action);
        dest.writeString(url);
        dest.writeString(icon);
        dest.writeString(iconUrl);
        dest.writeString(userAgent);
        // The flag is stored as 1 or 0 and reads back as true only for 1.
        dest.writeByte((byte) (protectedFlag ? 1 : 0));
    }


    public static final Creator CREATOR = new Creator() {
        @Override
        public ActionItem createFromParcel(Parcel in) {
            return new ActionItem(in);
        }

        @Override
        public ActionItem[] newArray(int size) {
            return new ActionItem[size];
        }
    };
}
