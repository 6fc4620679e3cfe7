/*
 * Shows a line about the user's saved commute times and a button that posts a WidgetActionEvent
 * for WidgetType.CommuteTime on the event bus. It keeps no state beyond the base title. The count
 * comes from the CommuteTimeManager singleton each time createView runs, so a rebuilt view
 * reflects any edits.
 */
package com.aldevex.listingdetails.widgets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.aldevex.R;
import com.aldevex.commute.CommuteTimeManager;
import com.aldevex.events.EventBusManager;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.search.HomeAnnotation;

/**
 * The user's commute times: {"type": "commute_time", "title"}. It tells how many commute times
 * are saved; its button asks the host to edit them (a CommuteTime widget action), after which
 * the tab rebuilds this view.
 */
public class CommuteTimeWidget extends ListingDetailsWidget
{
    public CommuteTimeWidget(JsonObject json, HomeAnnotation annotation)
    {
        super(json, annotation);
    }

    protected CommuteTimeWidget(Parcel in)
    {
        // Nothing beyond the base title is parcelled, so no writeToParcel override is needed.
        super(in);
    }

    @Override
    public void fromJson(JsonObject json, HomeAnnotation annotation)
    {
        // Everything shown is read from CommuteTimeManager when the view is built.
    }

    @Override
    public View createView(LayoutInflater inflater)
    {
        Context context = inflater.getContext();
        LinearLayout block = createBlock(inflater);
        // Read at build time and not stored, so the text and the button label change only when the
        // view is created again.
        int count = CommuteTimeManager.getInstance().getCommuteTimes().size();
        String text = count == 0 ? "Add a place you travel to often to see commute times from this home."
                : context.getResources().getQuantityString(R.plurals.details_commute_times_saved, count, count);
        block.addView(createText(context, text, R.dimen.details_widget_text_size, R.color.default_text_color));
        // The same zero test picks the button label: "Add" when none are saved, "Edit" otherwise.
        block.addView(createButton(context, count == 0 ? "Add commute time" : "Edit commute times", new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EventBusManager.post(new WidgetActionEvent(WidgetType.CommuteTime));
            }
        }));
        return block;
    }

    @Override
    public WidgetType getWidgetType()
    {
        return WidgetType.CommuteTime;
    }

    @Override
    public boolean isValid()
    {
        // The widget is always shown, even with no saved times, since the zero case prompts the
        // user to add one.
        return true;
    }

    public static final Parcelable.Creator<CommuteTimeWidget> CREATOR = new Parcelable.Creator<CommuteTimeWidget>()
    {
        @Override
        public CommuteTimeWidget createFromParcel(Parcel in)
        {
            return new CommuteTimeWidget(in);
        }

        @Override
        public CommuteTimeWidget[] newArray(int size)
        {
            return new CommuteTimeWidget[size];
        }
    };
}
