/*
 * Builds a horizontal Yes/No RadioGroup as the field view of a FormRowView and derives the field's
 * value from whichever button is checked. Choosing either button hides the error line that a
 * failed validation showed.
 */
package com.aldevex.listingdetails.views;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * A yes/no form field for a group of the form (e.g. whether the user works with an agent). Its
 * value is "yes", "no", or empty until one is chosen.
 */
public class FormToggleGroupField extends FormRowView
{
    final String groupName;
    final RadioGroup radioGroup;
    final RadioButton yesButton;
    final RadioButton noButton;

    public FormToggleGroupField(Context context, String errorText, String groupName)
    {
        super(context);
        this.groupName = groupName;
        setErrorText(errorText);
        radioGroup = new RadioGroup(context);
        radioGroup.setOrientation(LinearLayout.HORIZONTAL);
        yesButton = new RadioButton(context);
        // Generated ids let getValue tell the two buttons apart by the group's checked id.
        yesButton.setId(View.generateViewId());
        yesButton.setText("Yes");
        noButton = new RadioButton(context);
        noButton.setId(View.generateViewId());
        noButton.setText("No");
        radioGroup.addView(yesButton);
        radioGroup.addView(noButton);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // Any change of choice clears the error, since either answer fills the field.
                setHasError(false);
            }
        });
        addField(radioGroup);
    }

    public String getGroupName()
    {
        return groupName;
    }

    @Override
    public String getValue()
    {
        int checked = radioGroup.getCheckedRadioButtonId();
        // With nothing checked the group reports -1, which matches neither id, so the value is
        // empty and validate fails only when the field is required.
        return checked == yesButton.getId() ? "yes" : checked == noButton.getId() ? "no" : "";
    }
}
