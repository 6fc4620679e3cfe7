/*
 * Builds its two states in code as two children stacked in one FrameLayout: a centered label, and
 * a horizontal row holding an indeterminate small spinner and a progress text, hidden at first.
 * showProgress swaps which child is seen. setTextColor and setLabelTextSize style both texts
 * alike, so the label and the progress message match. setText reaches only the label; the progress
 * message is set only through showProgress.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A button-like label that can switch to a progress state: a small spinner beside a progress
 * message in place of the label. Leaving the progress state brings the label back.
 */
public class ProgressTextView extends FrameLayout
{
    /**
     * Package-private, so classes in this package can reach the child views directly.
     */
    final TextView labelView;
    final LinearLayout progressContainer;
    final ProgressBar progressBar;
    final TextView progressTextView;

    public ProgressTextView(Context context)
    {
        this(context, null);
    }

    public ProgressTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        labelView = new TextView(context);
        labelView.setGravity(Gravity.CENTER);
        addView(labelView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        progressContainer = new LinearLayout(context);
        progressContainer.setOrientation(LinearLayout.HORIZONTAL);
        progressContainer.setGravity(Gravity.CENTER);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progressBar.setIndeterminate(true);
        progressContainer.addView(progressBar);
        progressTextView = new TextView(context);
        // An 8dp gap between spinner and message, turned into pixels; at density 3 that is 24px.
        progressTextView.setPadding((int) (8 * getResources().getDisplayMetrics().density), 0, 0, 0);
        progressContainer.addView(progressTextView);
        // Hidden until showProgress(true, ...) is called, so a new view shows only the label.
        progressContainer.setVisibility(GONE);
        addView(progressContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Changes the label only; the progress message comes from showProgress's second argument.
     */
    public void setText(String text)
    {
        labelView.setText(text);
    }

    public void setTextColor(int color)
    {
        labelView.setTextColor(color);
        progressTextView.setTextColor(color);
    }

    /**
     * Despite the name, both the label and the progress message take this size.
     */
    public void setLabelTextSize(int unit, int size)
    {
        labelView.setTextSize(unit, size);
        progressTextView.setTextSize(unit, size);
    }

    public void showProgress(boolean show, String progressText)
    {
        // The message is set even when show is false, when it is hidden anyway.
        progressTextView.setText(progressText);
        progressContainer.setVisibility(show ? VISIBLE : GONE);
        // The label keeps its space so the view doesn't change size.
        labelView.setVisibility(show ? INVISIBLE : VISIBLE);
    }
}
