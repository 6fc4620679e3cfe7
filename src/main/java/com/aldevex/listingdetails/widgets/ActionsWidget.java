/*
 * Turns the "items" array into a list of ActionItem entries, keeping only those whose createAction
 * returns non-null. createView later lays each kept item out as a tappable row with an icon, a
 * title and an optional subtitle. fromJson runs from the base constructor for JSON input, while
 * the parcel constructor rebuilds the same list, so both paths must leave items set. createView
 * builds each item's action again and binds it to that row's click. isValid reports whether at
 * least one item survived the filtering.
 */
package com.aldevex.listingdetails.widgets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;
import com.aldevex.R;
import com.aldevex.listingdetails.JsonFields;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.listingdetails.models.ActionItem;
import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;
import java.util.List;

/**
 * Links, documents and contacts: {"type": "actions", "title", "items": [ActionItem JSON]}. Items
 * whose action can't be run are left out; a tap runs the item's action.
 */
public class ActionsWidget extends ListingDetailsWidget
{
    /**
     * Set either by fromJson while the base constructor runs or by the parcel constructor. It may
     * be empty when every item is filtered out.
     */
    List<ActionItem> items;

    public ActionsWidget(JsonObject json, HomeAnnotation annotation)
    {
        super(json, annotation);
    }

    protected ActionsWidget(Parcel in)
    {
        super(in);
        items = new ArrayList<ActionItem>();
        // Read at the same position writeToParcel writes it, right after the title that the base
        // class reads.
        in.readTypedList(items, ActionItem.CREATOR);
    }

    @Override
    public void fromJson(JsonObject json, HomeAnnotation annotation)
    {
        items = new ArrayList<ActionItem>();
        JsonArray array = JsonFields.getArray(json, "items");
        for (int i = 0; i < array.size(); i++)
        {
            ActionItem item = new ActionItem(array.get(i).getAsJsonObject());
            // Items whose action can't be built are dropped here. createView builds the action
            // once more for each kept item.
            if (item.createAction() != null)
            {
                items.add(item);
            }
        }
    }

    public List<ActionItem> getItems()
    {
        return items;
    }

    @Override
    public View createView(LayoutInflater inflater)
    {
        final Context context = inflater.getContext();
        LinearLayout block = createBlock(inflater);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.small_padding);
        int iconSize = context.getResources().getDimensionPixelSize(R.dimen.details_action_icon_size);
        for (ActionItem item : items)
        {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, padding, 0, padding);

            ImageView icon = new ImageView(context);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
            iconParams.rightMargin = padding;
            // A bundled resource id wins over the URL. With neither, the ImageView stays empty but
            // still takes iconSize of space, so titles line up across rows.
            if (item.getIconResId() != 0)
            {
                icon.setImageResource(item.getIconResId());
            }
            else if (!TextUtils.isEmpty(item.getIconUrl()))
            {
                // Picasso loads the image asynchronously, so the row is shown before the icon
                // arrives.
                Picasso.with(context).load(item.getIconUrl()).into(icon);
            }
            row.addView(icon, iconParams);

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.addView(createText(context, item.getTitle(), R.dimen.details_widget_text_size, R.color.default_text_color));
            if (!TextUtils.isEmpty(item.getSubtitle()))
            {
                TextView subtitle = createText(context, item.getSubtitle(), R.dimen.small_text_size, R.color.default_text_light_color);
                texts.addView(subtitle);
            }
            // Width 0 with weight 1 lets the text column take all the space left after the
            // fixed-size icon and its margin.
            row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

            // Built per row and held in a final local, so each click listener runs its own item's
            // action with the view's context.
            final Action action = item.createAction();
            row.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    action.perform(context);
                }
            });
            block.addView(row);
        }
        return block;
    }

    @Override
    public WidgetType getWidgetType()
    {
        return WidgetType.Actions;
    }

    @Override
    public boolean isValid()
    {
        // An empty list after filtering means there is no row to show.
        return items != null && !items.isEmpty();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        // Written after the base title, in the order the parcel constructor reads it.
        dest.writeTypedList(items);
    }

    public static final Parcelable.Creator<ActionsWidget> CREATOR = new Parcelable.Creator<ActionsWidget>()
    {
        @Override
        public ActionsWidget createFromParcel(Parcel in)
        {
            return new ActionsWidget(in);
        }

        @Override
        public ActionsWidget[] newArray(int size)
        {
            return new ActionsWidget[size];
        }
    };
}
