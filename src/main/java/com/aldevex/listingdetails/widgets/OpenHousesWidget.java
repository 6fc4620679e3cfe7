/*
 * fromJson turns each item of "items" into an OpenHouseData that holds the raw date and time
 * strings and the open flag, keeping only items whose start and end both parse. createView parses
 * every kept slot again with parseTime, so each row and its two buttons share the same start and
 * end Dates. One button posts a DateRangeEvent for the slot; the other posts an OpenHouseDateEvent
 * with the slot's day counted from today by dayOffset. The list is parceled as a typed list after
 * the base fields, and isValid needs at least one slot.
 */
package com.aldevex.listingdetails.widgets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.aldevex.R;
import com.aldevex.events.DateRangeEvent;
import com.aldevex.events.EventBusManager;
import com.aldevex.listingdetails.JsonFields;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.events.OpenHouseDateEvent;
import com.aldevex.listingdetails.models.OpenHouseData;
import com.aldevex.search.HomeAnnotation;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Open houses: {"type": "open_houses", "title", "items": [{"date": "yyyy-MM-dd", "time":
 * "HH:mm-HH:mm", "open": true for public, false for broker only}]}. Each slot can be added to the
 * calendar (DateRangeEvent) or start a showing request for its day (OpenHouseDateEvent).
 */
public class OpenHousesWidget extends ListingDetailsWidget
{
    /**
     * Holds only slots that parsed in fromJson, which lets createView use parseTime's results
     * without null checks.
     */
    List<OpenHouseData> openHouses;

    public OpenHousesWidget(JsonObject json, HomeAnnotation annotation)
    {
        super(json, annotation);
    }

    protected OpenHousesWidget(Parcel in)
    {
        super(in);
        openHouses = new ArrayList<OpenHouseData>();
        // readTypedList fills an existing list, so the list is created first; this pairs with
        // writeTypedList in writeToParcel.
        in.readTypedList(openHouses, OpenHouseData.CREATOR);
    }

    @Override
    public void fromJson(JsonObject json, HomeAnnotation annotation)
    {
        openHouses = new ArrayList<OpenHouseData>();
        JsonArray array = JsonFields.getArray(json, "items");
        for (int i = 0; i < array.size(); i++)
        {
            JsonObject item = array.get(i).getAsJsonObject();
            String date = JsonFields.getString(item, "date");
            String time = JsonFields.getString(item, "time");
            // For time "10:00-12:00" both parts parse and the slot is kept; "10:00" alone has one
            // part, so both calls return null and the item is dropped.
            if (parseTime(date, time, 0) != null && parseTime(date, time, 1) != null)
            {
                // The first field is the date and the second the time, as createView reads them
                // back.
                openHouses.add(new OpenHouseData(date, time, JsonFields.getBoolean(item, "open")));
            }
        }
    }

    public List<OpenHouseData> getOpenHouses()
    {
        return openHouses;
    }

    /**
     * The slot's start (part 0) or end (part 1) as a date, or null when date or time can't be
     * read.
     */
    static Date parseTime(String date, String time, int part)
    {
        if (date == null || time == null)
        {
            return null;
        }
        // "10:00 - 12:00" splits into "10:00 " and " 12:00", which are trimmed below; three or
        // more parts return null.
        String[] times = time.split("-");
        if (times.length != 2)
        {
            return null;
        }
        try
        {
            // Locale.US parses the fixed numeric pattern whatever the user's locale, in the
            // default time zone. The format is lenient and parse may stop before the end of the
            // text, so an hour of 25 rolls into the next day and "10:00am" reads as 10:00.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(date + " " + times[part].trim());
        }
        catch (ParseException e)
        {
            return null;
        }
    }

    /**
     * Whole days from today to the slot's day, e.g. 0 for today and 2 for the day after tomorrow.
     */
    static int dayOffset(Date day)
    {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        Calendar slot = Calendar.getInstance();
        slot.setTime(day);
        slot.set(Calendar.HOUR_OF_DAY, 0);
        slot.set(Calendar.MINUTE, 0);
        slot.set(Calendar.SECOND, 0);
        slot.set(Calendar.MILLISECOND, 0);
        // Both ends are set to midnight first. Dividing by 24 hours and rounding absorbs days of
        // 23 or 25 hours, so two days across a clock change, 47 hours, give 1.96, which rounds to
        // 2. Past days give negative numbers.
        return (int) Math.round((slot.getTimeInMillis() - today.getTimeInMillis()) / (double) TimeUnit.DAYS.toMillis(1));
    }

    @Override
    public View createView(LayoutInflater inflater)
    {
        Context context = inflater.getContext();
        LinearLayout block = createBlock(inflater);
        DateFormat dayFormat = new SimpleDateFormat("EEEE, MMM d", Locale.getDefault());
        // Times follow the device's 12- or 24-hour setting; the day label uses the default locale.
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        for (OpenHouseData openHouse : openHouses)
        {
            final Date start = parseTime(openHouse.first, openHouse.second, 0);
            final Date end = parseTime(openHouse.first, openHouse.second, 1);
            String when = timeFormat.format(start) + " - " + timeFormat.format(end);
            if (!openHouse.isOpen())
            {
                // Items with "open" false are broker-only slots.
                when += " (broker)";
            }
            block.addView(createRow(context, dayFormat.format(start), when));

            LinearLayout buttons = new LinearLayout(context);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            TextView calendar = createButton(context, "Add to calendar", new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    EventBusManager.post(new DateRangeEvent(start, end));
                }
            });
            TextView request = createButton(context, "Request a showing", new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The offset is worked out at click time, so a screen left open past midnight
                    // counts from the new day.
                    EventBusManager.post(new OpenHouseDateEvent(dayOffset(start)));
                }
            });
            int gap = context.getResources().getDimensionPixelSize(R.dimen.x_small_padding);
            // Zero width with weight 1 on both buttons splits the row in half, with a gap on each
            // inner side.
            LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            left.rightMargin = gap;
            LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            right.leftMargin = gap;
            buttons.addView(calendar, left);
            buttons.addView(request, right);
            block.addView(buttons);
        }
        return block;
    }

    @Override
    public WidgetType getWidgetType()
    {
        return WidgetType.OpenHouses;
    }

    @Override
    public boolean isValid()
    {
        return openHouses != null && !openHouses.isEmpty();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(openHouses);
    }

    public static final Parcelable.Creator<OpenHousesWidget> CREATOR = new Parcelable.Creator<OpenHousesWidget>()
    {
        @Override
        public OpenHousesWidget createFromParcel(Parcel in)
        {
            return new OpenHousesWidget(in);
        }

        @Override
        public OpenHousesWidget[] newArray(int size)
        {
            return new OpenHousesWidget[size];
        }
    };
}
