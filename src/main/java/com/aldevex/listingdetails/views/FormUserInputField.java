package com.aldevex.listingdetails.views;

import android.content.Context;
import android.text.InputType;
import android.util.TypedValue;
import android.widget.EditText;

import com.aldevex.R;

/**
 * A typed form field: an EditText whose input type and IME options are the field's.
 */
public class FormUserInputField extends FormRowView
{
    final EditText editText;
    int lines = 1;

    public FormUserInputField(Context context)
    {
        super(context);
        editText = new EditText(context);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.details_widget_text_size));
        addField(editText);
    }

    public void setHint(String hint)
    {
        editText.setHint(hint);
    }

    /**
     * One line keeps the field single-line; more lines make it a multi-line box of that height.
     */
    public void setLines(int lines)
    {
        this.lines = lines;
        editText.setSingleLine(lines == 1);
        editText.setLines(lines);
    }

    public void setText(String text)
    {
        editText.setText(text);
    }

    @Override
    public String getValue()
    {
        return editText.getText().toString();
    }

    @Override
    public int getInputType()
    {
        return editText.getInputType();
    }

    @Override
    public void setInputType(int inputType)
    {
        super.setInputType(inputType);
        // A multi-line box keeps its multi-line flag and height under any configured type.
        editText.setInputType(lines > 1 ? inputType | InputType.TYPE_TEXT_FLAG_MULTI_LINE : inputType);
        if (lines > 1)
        {
            editText.setLines(lines);
        }
    }

    @Override
    public int getImeOptions()
    {
        return editText.getImeOptions();
    }

    @Override
    public void setImeOptions(int imeOptions)
    {
        super.setImeOptions(imeOptions);
        editText.setImeOptions(imeOptions);
    }
}
