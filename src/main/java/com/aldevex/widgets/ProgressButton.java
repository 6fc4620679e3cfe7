package com.aldevex.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CircularProgressDrawable;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * A button that shows a spinning indicator before its text while its work runs. While loading it
 * is disabled and may show a text of its own; the text and drawables it had come back when
 * loading ends.
 */
public class ProgressButton extends AppCompatButton {

    private boolean loading;
    private CharSequence idleText;
    private Drawable[] idleDrawables;
    private CircularProgressDrawable progress;

    public ProgressButton(Context context) {
        super(context);
    }

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setIsLoading(boolean isLoading) {
        setIsLoading(isLoading, null);
    }

    /**
     * @param loadingText shown while loading; null keeps the current text
     */
    public void setIsLoading(boolean isLoading, CharSequence loadingText) {
        if (isLoading && !loading) {
            idleText = getText();
            idleDrawables = getCompoundDrawables();

            // The indicator is as tall as the text, drawn in the text's colour.
            int size = Math.round(getTextSize());
            progress = new CircularProgressDrawable(getContext());
            progress.setStrokeWidth(size / 8f);
            progress.setCenterRadius(size / 2f - size / 8f);
            progress.setColorSchemeColors(getCurrentTextColor());
            progress.setBounds(0, 0, size, size);
            setCompoundDrawables(progress, idleDrawables[1], idleDrawables[2], idleDrawables[3]);
            progress.start();
        } else if (!isLoading && loading) {
            progress.stop();
            progress = null;
            setCompoundDrawables(idleDrawables[0], idleDrawables[1], idleDrawables[2], idleDrawables[3]);
            setText(idleText);
        }

        loading = isLoading;
        setEnabled(!isLoading);
        if (isLoading && loadingText != null) {
            setText(loadingText);
        }
    }
}
