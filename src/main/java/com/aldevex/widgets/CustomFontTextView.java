/*
 * An AppCompatTextView that loads its typeface from a font asset named in XML, sets compound
 * drawables from compat attributes, and renders text that contains tags as HTML. Both XML steps
 * share one TypedArray, and they run only outside the layout editor and only when attributes are
 * given.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.util.FontLoader;

public class CustomFontTextView extends AppCompatTextView {

	@SuppressWarnings("unused")
	private static final String TAG = "CustomFontTextView";

	public CustomFontTextView(Context context) {
		super(context);
		applyCustomFont(context, null);
	}

	public CustomFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyCustomFont(context, attrs);
	}

	public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyCustomFont(context, attrs);
	}

	/**
	 * Edit-mode previews skip asset loading; the array is recycled only after
	 * applyCompoundDrawables has read from it.
	 */
	private void applyCustomFont(Context context, AttributeSet attrs) {
		if(isInEditMode()) {
			return;
		}
		if (attrs != null) {
			TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);
			String fontName = ta.getString(R.styleable.CustomFontTextView_fontName);
            Typeface typeface = FontLoader.loadFontFromAsset(context, fontName);
			if (typeface != null) {
				setTypeface(typeface);
			}
            applyCompoundDrawables(context, ta);
			ta.recycle();
		}
	}

    /**
     * On Lollipop and later the array resolves the drawables itself; on older platforms each
     * resource id that is present is loaded through AppCompatResources, so vector drawables can
     * load there too.
     */
    private void applyCompoundDrawables(Context context, TypedArray ta) {
        Drawable start = null, top = null, end = null, bottom = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            start = ta.getDrawable(R.styleable.VectorDrawableButton_drawableStartCompat);
            end = ta.getDrawable(R.styleable.VectorDrawableButton_drawableEndCompat);
            top = ta.getDrawable(R.styleable.VectorDrawableButton_drawableTopCompat);
            bottom = ta.getDrawable(R.styleable.VectorDrawableButton_drawableBottomCompat);
        } else {
            // older platforms load the drawables through AppCompat
            int startResId = ta.getResourceId(R.styleable.VectorDrawableButton_drawableStartCompat, -1);
            if (startResId > 1) {
                start = AppCompatResources.getDrawable(context, startResId);
            }
            int endResId = ta.getResourceId(R.styleable.VectorDrawableButton_drawableEndCompat, -1);
            if (endResId > 1) {
                end = AppCompatResources.getDrawable(context, endResId);
            }
            int topResId = ta.getResourceId(R.styleable.VectorDrawableButton_drawableTopCompat, -1);
            if (topResId > 1) {
                top = AppCompatResources.getDrawable(context, topResId);
            }
            int bottomResId = ta.getResourceId(R.styleable.VectorDrawableButton_drawableBottomCompat, -1);
            if (bottomResId > 1) {
                bottom = AppCompatResources.getDrawable(context, bottomResId);
            }
        }

        // With no drawable given, the call is skipped and any compound drawables already set stay
        // untouched.
        if (start == null && top == null && end == null && bottom == null) {
            return;
        }
        // The relative method takes start, top, end, bottom and places start and end once the
        // layout direction is resolved.
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(this, start, top, end, bottom);
    }

    @Override
	public void setText(CharSequence text, TextView.BufferType type) {
		// Null becomes empty and the text is flattened to a String, dropping incoming spans; text
		// with a tag-like <...> anywhere, line breaks included, is parsed by Html.fromHtml, e.g.
		// "<i>x</i>" shows italic.
		String input = text == null ? "" : String.valueOf(text);
		if (input.matches("(?s).*\\<[^>]+>.*")) {
		    super.setText(Html.fromHtml(input), type);
		} else {
			super.setText(input, type);
		}
	}
}
