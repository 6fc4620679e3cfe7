/*
 * Button that reads start, end, top and bottom drawables from custom attributes and applies them
 * in relative positions, so start and end follow the layout direction. On Lollipop and later the
 * drawables come straight from the TypedArray. On earlier versions the resource ids are resolved
 * through AppCompatResources, which can load vector drawables there. The single-argument
 * constructor reads no attributes, so it sets no drawables.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.aldevex.AppResources;

public class VectorDrawableButton extends AppCompatButton {


    public VectorDrawableButton(Context context) {
        super(context);
    }

    public VectorDrawableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCompoundDrawables(context, attrs);
    }

    public VectorDrawableButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyCompoundDrawables(context, attrs);
    }
    
    private void applyCompoundDrawables(Context context, AttributeSet attrs) {
        if(attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, AppResources.Styleable.VectorDrawableButton);

            // Only bottom starts as null; each branch below assigns all four, so they are
            // definitely assigned before use.
            Drawable start, end, top, bottom = null;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                start = typedArray.getDrawable(AppResources.Styleable.VectorDrawableButton_drawableStartCompat);
                end = typedArray.getDrawable(AppResources.Styleable.VectorDrawableButton_drawableEndCompat);
                top = typedArray.getDrawable(AppResources.Styleable.VectorDrawableButton_drawableTopCompat);
                bottom = typedArray.getDrawable(AppResources.Styleable.VectorDrawableButton_drawableBottomCompat);
            } else {
                // -1 marks a missing attribute; the > 1 check treats missing ids, and any id of 1
                // or less, as no drawable.
                final int startId = typedArray.getResourceId(AppResources.Styleable.VectorDrawableButton_drawableStartCompat, -1);
                if(startId > 1) {
                    start = AppCompatResources.getDrawable(context, startId);
                } else {
                    start = null;
                }
                final int endId = typedArray.getResourceId(AppResources.Styleable.VectorDrawableButton_drawableEndCompat, -1);
                if(endId > 1) {
                    end = AppCompatResources.getDrawable(context, endId);
                } else {
                    end = null;
                }
                final int topId = typedArray.getResourceId(AppResources.Styleable.VectorDrawableButton_drawableTopCompat, -1);
                if(topId > 1) {
                    top = AppCompatResources.getDrawable(context, topId);
                } else {
                    top = null;
                }
                final int bottomId = typedArray.getResourceId(AppResources.Styleable.VectorDrawableButton_drawableBottomCompat, -1);
                if(bottomId > 1) {
                    bottom = AppCompatResources.getDrawable(context, bottomId);
                } else {
                    bottom = null;
                }
            }

            // The relative method takes start, top, end, bottom and places start and end once the
            // layout direction is resolved. Four nulls would clear drawables set in XML.
            if (start != null || top != null || end != null || bottom != null) {
                TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(this, start, top, end, bottom);
            }

            // Recycled only after all four drawables have been read; the array must not be used
            // afterwards.
            typedArray.recycle();
        }
    }
}
