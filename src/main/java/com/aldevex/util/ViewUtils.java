package com.aldevex.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.aldevex.R;

/**
 * Showing and hiding views, error messages under form fields, and focus with the soft keyboard.
 */
public class ViewUtils
{
    private static final long FADE_DURATION = 300L;

    /**
     * How a field in error is marked: the colour of its tint and of the error text.
     */
    public enum ErrorType
    {
        Generic(R.color.error_generic);

        private final int colorRes;

        ErrorType(int colorRes)
        {
            this.colorRes = colorRes;
        }
    }

    /**
     * Hides the view, fading it out first when animate is true.
     */
    public static void hideView(final View view, boolean animate)
    {
        view.animate().cancel();
        if (!animate)
        {
            view.setVisibility(View.GONE);
            return;
        }
        view.animate().alpha(0f).setDuration(FADE_DURATION).withEndAction(new Runnable()
        {
            @Override
            public void run()
            {
                view.setVisibility(View.GONE);
                view.setAlpha(1f);
            }
        });
    }

    public static void showView(View view)
    {
        view.animate().cancel();
        view.setAlpha(1f);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Colours the error text and tints the fields in error with the type's colour.
     */
    public static void applyErrorStyle(ErrorType type, TextView errorView, View... fields)
    {
        int color = ContextCompat.getColor(errorView.getContext(), type.colorRes);
        errorView.setTextColor(color);
        ColorStateList tint = ColorStateList.valueOf(color);
        for (View field : fields)
        {
            if (field != null)
            {
                ViewCompat.setBackgroundTintList(field, tint);
            }
        }
    }

    /**
     * Shows the message in the error view and moves the focus to the first of the fields, the one
     * to correct.
     */
    public static void setErrorText(String message, TextView errorView, View... fields)
    {
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
        for (View field : fields)
        {
            if (field != null)
            {
                field.requestFocus();
                break;
            }
        }
    }

    /**
     * After the delay, focuses the view and shows the soft keyboard for it, or hides the keyboard.
     */
    public static void requestFocus(final Activity activity, final View view, final boolean showKeyboard, long delayMillis)
    {
        if (view == null)
        {
            return;
        }
        view.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                view.requestFocus();
                if (showKeyboard)
                {
                    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                }
                else
                {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }, delayMillis);
    }

    /**
     * The view with this id in root's hierarchy; null when root is null or holds no such view.
     */
    public static View findView(View root, int id)
    {
        return root != null ? root.findViewById(id) : null;
    }
}
