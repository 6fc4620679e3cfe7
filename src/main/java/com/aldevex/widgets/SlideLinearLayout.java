package com.aldevex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

/**
 * The LinearLayout twin of SlideRelativeLayout: xFraction and yFraction properties that move the
 * view by a fraction of its own size, for ObjectAnimator slides. For example, a yFraction of 1 on
 * a 300px-tall view gives translationY 300.
 */
public class SlideLinearLayout extends LinearLayout {
    float xFraction = 0;
    float yFraction = 0;
    ViewTreeObserver.OnPreDrawListener preDrawListener = null;

    public SlideLinearLayout(Context context) {
        super(context);
    }

    public SlideLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setXFraction(float xFraction) {
        this.xFraction = xFraction;
        if (getWidth() == 0) {
            applyBeforeDraw();
        } else {
            setTranslationX(getWidth() * xFraction);
        }
    }

    public float getXFraction() {
        return this.xFraction;
    }

    public void setYFraction(float yFraction) {
        this.yFraction = yFraction;
        if (getHeight() == 0) {
            applyBeforeDraw();
        } else {
            setTranslationY(getHeight() * yFraction);
        }
    }

    public float getYFraction() {
        return this.yFraction;
    }

    /**
     * Before the first layout the size is 0, so the move waits until just before the next draw,
     * when the size is known. One listener serves both fractions; it applies the last ones set.
     */
    private void applyBeforeDraw() {
        if (preDrawListener == null) {
            preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    getViewTreeObserver().removeOnPreDrawListener(this);
                    preDrawListener = null;
                    setTranslationX(getWidth() * xFraction);
                    setTranslationY(getHeight() * yFraction);
                    return true;
                }
            };
            getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        }
    }
}
