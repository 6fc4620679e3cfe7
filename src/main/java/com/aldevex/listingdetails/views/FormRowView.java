package com.aldevex.listingdetails.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.util.PhoneUtils;
import com.aldevex.util.ShareUtils;

/**
 * One field of a request form: its url parameter, validation (routine "email" or "phone",
 * minimum length, required) and an error line below the field that shows while the field is
 * invalid. Subclasses supply the value.
 */
public abstract class FormRowView extends LinearLayout
{
    String urlParam;
    String validationRoutine;
    int minLength;
    boolean required;
    int inputType;
    int imeOptions;
    final TextView errorView;

    public FormRowView(Context context)
    {
        super(context);
        setOrientation(VERTICAL);
        errorView = new TextView(context);
        errorView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.small_text_size));
        errorView.setTextColor(getResources().getColor(R.color.details_form_error_color));
        errorView.setVisibility(View.GONE);
    }

    /**
     * Adds the field's own view, above the error line.
     */
    protected void addField(View field)
    {
        removeView(errorView);
        addView(field, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(errorView);
    }

    /**
     * The value the field sends; empty when nothing was entered or chosen.
     */
    public abstract String getValue();

    public void setUrlParam(String urlParam)
    {
        this.urlParam = urlParam;
    }

    public void setValidation(String routine, int minLength, boolean required)
    {
        this.validationRoutine = routine;
        this.minLength = minLength;
        this.required = required;
    }

    public void setErrorText(String errorText)
    {
        errorView.setText(TextUtils.isEmpty(errorText) ? "Please check this field." : errorText);
    }

    public int getInputType()
    {
        return inputType;
    }

    public void setInputType(int inputType)
    {
        this.inputType = inputType;
    }

    public int getImeOptions()
    {
        return imeOptions;
    }

    public void setImeOptions(int imeOptions)
    {
        this.imeOptions = imeOptions;
    }

    /**
     * An empty value is valid unless the field is required; a value must have the minimum length
     * and pass the routine.
     */
    public boolean validate()
    {
        String value = getValue().trim();
        if (value.isEmpty())
        {
            return !required;
        }
        if (value.length() < minLength)
        {
            return false;
        }
        if ("email".equalsIgnoreCase(validationRoutine))
        {
            return ShareUtils.isValidEmail(value);
        }
        if ("phone".equalsIgnoreCase(validationRoutine))
        {
            return PhoneUtils.isValidPhoneNumber(value, false);
        }
        return true;
    }

    /**
     * The url parameter and the trimmed value, or null for a field without a parameter.
     */
    public Pair<String, String> getUrlParamAndValue()
    {
        return urlParam != null ? new Pair<String, String>(urlParam, getValue().trim()) : null;
    }

    public void setHasError(boolean hasError)
    {
        errorView.setVisibility(hasError ? View.VISIBLE : View.GONE);
    }
}
