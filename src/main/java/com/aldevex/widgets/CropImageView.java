/*
 * Shows an image in a square, center-cropped view with a dashed circular border and an optional
 * pie-style progress reveal, and renders the view to a capped square bitmap. setProgress sets a
 * target percentage, and onDraw steps animatedProgress toward it by 1.2 per frame. Each frame
 * darkens the view, sweeps a filled wedge clockwise from the top, and draws the image inside a
 * matching wedge. resetProgressRects sizes the wedge rectangles from the view size, so onLayout
 * recomputes them while keeping the animation position. Progress state survives recreation through
 * SavedState, and getCroppedBitmap sets generatingBitmap so the overlay is left out of the
 * capture.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.aldevex.util.Logger;

public class CropImageView extends ZoomImageView {
    private static final String TAG = "CropImageView";

    private Paint borderPaint;
    private Paint arcPaint;
    private Path clipPath;
    private Path progressPath;
    /**
     * cropRect covers the view and bounds the image wedge; expandedRect is a larger square around
     * the same center whose filled arc reaches out toward the view corners.
     */
    private RectF cropRect;
    private RectF expandedRect;
    /**
     * progress is the target percentage; animatedProgress is the percentage actually drawn, which
     * trails behind it.
     */
    private double progress;
    private double animatedProgress;
    private boolean progressEnabled;
    private boolean progressComplete;
    private boolean generatingBitmap;

    public CropImageView(Context context) {
        super(context);
        initView(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @Override
    protected void initView(Context context) {
        super.initView(context);
        setScaleType(ScaleType.CENTER_CROP);
        expandedRect = new RectF();
        cropRect = new RectF();
        progressPath = new Path();
        clipPath = new Path();
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        // A stroke width of 12 pairs with radius x - 6 in onDraw, keeping the whole stroke inside
        // the view.
        borderPaint.setStrokeWidth(12);
        borderPaint.setPathEffect(new DashPathEffect(new float[]{12, 12}, 0));
        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setColor(Color.WHITE);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState customState = (SavedState) state;
        super.onRestoreInstanceState(customState.getSuperState());
        progressEnabled = customState.progressEnabled;
        // Both values take the saved progress so the restored wedge appears at once instead of
        // replaying the sweep.
        animatedProgress = progress = customState.progress;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState customState = new SavedState(superState);
        customState.progressEnabled = progressEnabled;
        customState.progress = progress;
        return customState;
    }

    protected static class SavedState extends BaseSavedState {
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        boolean progressEnabled;
        double progress;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // Fields must be read in the order writeToParcel writes them: the enabled flag as one
            // byte, then the progress double.
            this.progressEnabled = (in.readByte() == 1);
            this.progress = in.readDouble();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeByte((byte) (progressEnabled ? 1 : 0));
            out.writeDouble(progress);
        }
    }

    @Override
    protected float getBaseScale() {
        float scaleFactor = 1;
        if (getDrawable() != null) {
            float bitmapWidth = getDrawable().getIntrinsicWidth();
            float bitmapHeight = getDrawable().getIntrinsicHeight();
            if (bitmapHeight > bitmapWidth) {
                scaleFactor = bitmapWidth / 100f;
            } else {
                scaleFactor = bitmapHeight / 100f;
            }
        }
        return scaleFactor;
    }

    public Bitmap getCroppedBitmap() {
        setGeneratingBitmap(true);
        float bitmapWidth = getDrawable().getIntrinsicWidth();
        float bitmapHeight = getDrawable().getIntrinsicHeight();

        // outputSize is the shorter image side divided by the current scale factor, capped at
        // 1000; e.g. a 2000 x 3000 image gives 1000 at scale 2 and 500 at scale 4.
        float scaleFactor = getScaleFactor();
        int outputSize = (int) (bitmapHeight / scaleFactor);
        if (bitmapHeight > bitmapWidth) {
            outputSize = (int) (bitmapWidth / scaleFactor);
        }
        if (outputSize > 1000) {
            outputSize = 1000;
        }
        // The view is captured into a square whose side is the view width, then scaled to
        // outputSize without filtering.
        int viewSize = getWidth();

        Bitmap retVal = Bitmap.createBitmap(viewSize, viewSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(retVal);
        // While generatingBitmap is true, onDraw skips the border and progress overlay, so only
        // the image lands in the capture; the flag is cleared before scaling.
        draw(canvas);
        setGeneratingBitmap(false);

        retVal = Bitmap.createScaledBitmap(retVal, outputSize, outputSize, false);
        Logger.debug(TAG, "Output size: " + outputSize + ", " + outputSize);

        return retVal;
    }

    protected void setGeneratingBitmap(boolean isGenerating) {
        this.generatingBitmap = isGenerating;
        invalidate();
    }

    public void setProgress(double percent) {
        this.progress = percent;
        this.invalidate();
    }

    public void setProgressEnabled(boolean enabled) {
        // Enabling only sizes the rectangles; disabling clears both progress values and both paths
        // and then redraws, so the next enable starts from zero.
        this.progressEnabled = enabled;
        if (enabled) {
            resetProgressRects();
        }
        else {
            resetProgress();
            invalidate();
        }
    }

    public void setProgressComplete(boolean isComplete) {
        this.progressComplete = isComplete;
        // Switches between the two matrices supplied by ZoomImageView; while this flag is set,
        // onDraw also keeps drawing the overlay.
        setImageMatrix(isComplete ? getCurrentMatrix() : getOriginalMatrix());
    }

    private void resetProgressRects() {
        cropRect.set(0, 0, getWidth(), getHeight());
        // The expanded square's side is the longer view side times the square root of two, about
        // the view's diagonal; e.g. a 100 x 100 view gives 141 and expandLeft 20, so the square
        // spans -20 to 121 on both axes.
        int expandedWidth = (int) (Math.max(getWidth(), getHeight()) * Math.sqrt(2));
        int expandLeft = (expandedWidth - getWidth()) / 2;
        int expandBottom = (expandedWidth - getHeight()) / 2;
        expandedRect.set(-expandLeft, -expandBottom, expandedWidth - expandLeft, expandedWidth - expandBottom);
        animatedProgress = 0;
    }

    private void resetProgress() {
        progress = 0;
        animatedProgress = 0;
        clipPath.reset();
        progressPath.reset();
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        if (scaleType != ScaleType.CENTER_CROP) {
            // Any other scale type is replaced by CENTER_CROP after a warning.
            Logger.warn(TAG, "CropImageView requires a 1:1 aspect ratio so scale type of CENTER_CROP must be used. It will be set automatically if not specified in the XML attributes.");
        }
        // pass through and set the scale type to CENTER_CROP
        super.setScaleType(ScaleType.CENTER_CROP);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (progressEnabled) {
            // recompute the progress bounds when the size changes
            double currentProgress = animatedProgress;
            resetProgressRects();
            animatedProgress = currentProgress;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int x = getWidth() / 2;
        final int y = getHeight() / 2;
        // Half of the 12 px border stroke is subtracted so the stroke stays within the view.
        int radius = x - 6;

        BitmapDrawable bitmapDrawable = (BitmapDrawable) getDrawable();
        if (bitmapDrawable == null) {
            return;
        }

        // Returning here leaves only the image drawn by super.onDraw in a bitmap capture.
        if(generatingBitmap) {
            return;
        }
        // draw the border
        canvas.drawCircle(x, y, radius, borderPaint);

        // The overlay is drawn while progress is enabled or complete, and also after disabling
        // until the animation catches up with its target.
        if (progressComplete || progressEnabled || animatedProgress < progress) {
            // Converts percent to degrees, e.g. 25 gives 90; the arcs start at 270, the top, and
            // sweep clockwise.
            float arcAngle = (float) (360d * animatedProgress) / 100f;
            // start by filling the canvas with a translucent black
            canvas.drawARGB(100, 0, 0, 0);

            progressPath.reset();
            // draw a path using the provided progress percentage
            // we also need to ensure the starting point is the center so that the shape starts and
            //    ends at the center so that it can "fill" the circle in a clockwise fashion
            progressPath.moveTo(expandedRect.centerX(), expandedRect.centerY());
            progressPath.addArc(expandedRect, 270, arcAngle);
            progressPath.lineTo(expandedRect.centerX(), expandedRect.centerY());
            // draw the arc using the fill color
            canvas.drawPath(progressPath, arcPaint);

            // The same wedge is built on the view-sized rectangle; clipping to it shows the image
            // only where the sweep has passed, over the darkened background.
            clipPath.reset();
            // setup clip path
            clipPath.moveTo(cropRect.centerX(), cropRect.centerY());
            clipPath.addArc(cropRect, 270, arcAngle);
            clipPath.lineTo(cropRect.centerX(), cropRect.centerY());
            // clip the canvas to the path of the arc
            canvas.clipPath(clipPath);

            // draw the actual image
            canvas.drawBitmap(bitmapDrawable.getBitmap(), getCurrentMatrix(), null);

            // Each frame advances by 1.2 and schedules another draw, so a sweep from 0 to 100
            // takes 84 frames; the last step can pass the target by up to 1.2.
            if (animatedProgress < 100 && animatedProgress < progress) {
                animatedProgress += 1.2;
                this.invalidate();
            }
            // Once progress is disabled and the animation reaches its target, the state clears and
            // this branch stops drawing.
            if (!progressEnabled && animatedProgress >= progress) {
                resetProgress();
            }
        }
    }
}
