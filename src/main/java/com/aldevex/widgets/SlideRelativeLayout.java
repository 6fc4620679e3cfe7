/*
 * Shifts the layout by a fraction of its own width or height, so a fraction of 1 moves it one full
 * width or height. The getter and setter pairs give animations a size-independent value to drive.
 * If the view has no size yet, the setter stores the fraction and registers a one-time pre-draw
 * listener that applies the stored value just before the first draw. X and Y keep separate
 * fractions and listeners, so a pending X apply and a pending Y apply never cancel each other.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

public class SlideRelativeLayout extends RelativeLayout {
    float xFraction = 0;
    float yFraction = 0;
    /**
     * Non-null only while a deferred X apply is waiting; the null check in setXFraction stops
     * repeated calls before layout from registering several listeners.
     */
    ViewTreeObserver.OnPreDrawListener preDrawListener = null;
    /**
     * Same role as preDrawListener, for the vertical fraction.
     */
    ViewTreeObserver.OnPreDrawListener yPreDrawListener = null;

    public SlideRelativeLayout(Context context) {
        super(context);
    }

    public SlideRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setXFraction(float xFraction) {
        this.xFraction = xFraction;

        if (getWidth() == 0) {
            if (preDrawListener == null) {
                preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                        preDrawListener = null;
                        // Reads the field, not a captured value, so the latest fraction wins:
                        // calls with 0.5 and then 1.0 before layout apply 1.0. If the width is
                        // still zero, this call registers a new listener.
                        setXFraction(SlideRelativeLayout.this.xFraction);
                        return true;
                    }
                };
                getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            }
        } else {
            // Example: width 400 with fraction -0.25 gives translationX -100.
            setTranslationX(getWidth() * xFraction);
        }
    }

    public float getXFraction() {
        return this.xFraction;
    }

    public void setYFraction(float yFraction) {
        this.yFraction = yFraction;

        if (getHeight() == 0) {
            if (yPreDrawListener == null) {
                yPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        getViewTreeObserver().removeOnPreDrawListener(yPreDrawListener);
                        yPreDrawListener = null;
                        setYFraction(SlideRelativeLayout.this.yFraction);
                        return true;
                    }
                };
                getViewTreeObserver().addOnPreDrawListener(yPreDrawListener);
            }
        } else {
            setTranslationY(getHeight() * yFraction);
        }
    }

    public float getYFraction() {
        return this.yFraction;
    }

}
