/*
 * Shows a piece of text with a close control in a horizontal row, styled through the
 * contactChipStyle theme attribute. The constructors read android:text, then initView inflates the
 * chip layout into this view, finds the close button and text view by their platform ids, and
 * wires the close button to the ChipListener. Text given before inflation is applied once the text
 * view exists, and read-only mode hides the close button.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevex.R;

public class ContactChip extends LinearLayout {

    TextView textView;
    View closeButton;
    CharSequence text;
    ChipListener chipListener;
    boolean readOnly;

    public interface ChipListener {
        public void onChipClick(ContactChip view);
    }

    public ContactChip(Context context) {
        this(context, null);
    }

    public ContactChip(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.contactChipStyle);
    }

    public ContactChip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Theme defaults come from defStyleAttr, so a theme's contactChipStyle can supply the text
        // when the XML does not; the array is recycled right after this single read.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ContactChip, defStyleAttr, 0);
        this.text = a.getText(R.styleable.ContactChip_android_text);
        a.recycle();
        this.initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.widget_contact_chip, this);
        setBackgroundResource(R.drawable.bg_widget_contact_chip);
        // Sets a floor of 32 density-independent pixels, e.g. 64 px at density 2.
        setMinimumHeight((int) (32 * context.getResources().getDisplayMetrics().density));
        setOrientation(HORIZONTAL);
        int smallPadding = getResources().getDimensionPixelSize(R.dimen.small_padding);
        setPadding(smallPadding, 0, smallPadding, 0);

        // Either view may be missing from the inflated layout, hence the null checks; without a
        // close button no click can reach the listener.
        closeButton = findViewById(android.R.id.closeButton);
        if (closeButton != null) {
            closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(chipListener != null) {
                        chipListener.onChipClick(ContactChip.this);
                    }
                }
            });
        }
        textView = (TextView) findViewById(android.R.id.text1);
        if(textView != null) {
            textView.setText(text);
        }
    }

    /**
     * A null value is stored but leaves the text view showing its earlier text.
     */
    public void setText(CharSequence text) {
        this.text = text;
        if(textView != null && text != null) {
            textView.setText(text);
        }
    }

    public void setIsReadOnly(boolean isReadOnly) {
        this.readOnly = isReadOnly;
        if (closeButton != null) {
            closeButton.setVisibility(isReadOnly ? GONE : VISIBLE);
        }
    }

    public void setChipListener(ChipListener chipListener) {
        this.chipListener = chipListener;
    }

}
