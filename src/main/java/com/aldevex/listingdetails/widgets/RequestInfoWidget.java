/*
 * Shows optional text from the JSON above a single button whose label comes from "button" and
 * defaults to "Request a showing". Every click posts the same OpenHouseDateEvent type that
 * OpenHousesWidget posts with a day offset, here with -1. isValid is unconditionally true, so the
 * widget shows even with no fields. The text and then the button label follow the base fields in
 * the parcel.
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
import com.aldevex.listingdetails.events.OpenHouseDateEvent;
import com.aldevex.search.HomeAnnotation;

/**
 * Invitation to contact the listing's agent: {"type": "request_info", "title", "text",
 * "button"}. The button opens the request form with no day chosen (OpenHouseDateEvent(-1)).
 */
public class RequestInfoWidget extends ListingDetailsWidget
{
    String text;
    String buttonText;

    public RequestInfoWidget(JsonObject json, HomeAnnotation annotation)
    {
        super(json, annotation);
    }

    protected RequestInfoWidget(Parcel in)
    {
        super(in);
        text = in.readString();
        // Same order as writeToParcel: text, then the button label.
        buttonText = in.readString();
    }

    @Override
    public void fromJson(JsonObject json, HomeAnnotation annotation)
    {
        text = JsonFields.getString(json, "text");
        buttonText = JsonFields.getString(json, "button");
        // A missing label and an empty one both get the default.
        if (TextUtils.isEmpty(buttonText))
        {
            buttonText = "Request a showing";
        }
    }

    @Override
    public View createView(LayoutInflater inflater)
    {
        Context context = inflater.getContext();
        LinearLayout block = createBlock(inflater);
        // Without text, the block holds only the button.
        if (!TextUtils.isEmpty(text))
        {
            block.addView(createText(context, text, R.dimen.details_widget_text_size, R.color.default_text_color));
        }
        block.addView(createButton(context, buttonText, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EventBusManager.post(new OpenHouseDateEvent(-1));
            }
        }));
        return block;
    }

    @Override
    public WidgetType getWidgetType()
    {
        return WidgetType.RequestInfo;
    }

    @Override
    public boolean isValid()
    {
        // Valid whatever the JSON holds, since the label always has a value.
        return true;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeString(text);
        dest.writeString(buttonText);
    }

    public static final Parcelable.Creator<RequestInfoWidget> CREATOR = new Parcelable.Creator<RequestInfoWidget>()
    {
        @Override
        public RequestInfoWidget createFromParcel(Parcel in)
        {
            return new RequestInfoWidget(in);
        }

        @Override
        public RequestInfoWidget[] newArray(int size)
        {
            return new RequestInfoWidget[size];
        }
    };
}
