package com.aldevex.listingdetails.views;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

import com.aldevex.R;

/**
 * A pick-one form field (day or time of a showing): a clickable line that shows the prompt until
 * an option is chosen, then the option, which is the field's value.
 */
public class FormDateField extends FormRowView
{
    final TextView textView;
    boolean optionHasBeenSelected;

    public FormDateField(Context context)
    {
        super(context);
        textView = new TextView(context);
        int padding = getResources().getDimensionPixelSize(R.dimen.small_padding);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.details_widget_text_size));
        textView.setTextColor(getResources().getColor(R.color.default_text_light_color));
        textView.setBackgroundResource(R.drawable.bg_detail_widget_default);
        // Taps on the line reach the field's own click listener.
        textView.setDuplicateParentStateEnabled(true);
        textView.setClickable(false);
        addField(textView);
        setClickable(true);
    }

    public void setText(CharSequence text)
    {
        textView.setText(text);
    }

    public void setOptionHasBeenSelected(boolean selected)
    {
        optionHasBeenSelected = selected;
        textView.setTextColor(getResources().getColor(selected ? R.color.default_text_color : R.color.default_text_light_color));
        if (selected)
        {
            setHasError(false);
        }
    }

    @Override
    public String getValue()
    {
        return optionHasBeenSelected ? textView.getText().toString() : "";
    }
}
