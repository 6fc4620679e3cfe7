package com.aldevex.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView the user can pinch to zoom, drag while zoomed, and double-tap to zoom in or back
 * out. The image is first placed as the scale type asks (FIT_CENTER unless set): that placement
 * is the original matrix, and the user's zoom and pan on top of it give the current matrix. The
 * scale factor is the user's zoom, from 1 (as placed) up to getBaseScale(). The view itself
 * always draws with the current matrix.
 */
public class ZoomImageView extends ImageView
{
    Matrix originalMatrix;
    Matrix currentMatrix;
    ScaleType placement;
    float scaleFactor;
    ScaleGestureDetector scaleDetector;
    GestureDetector gestureDetector;

    public ZoomImageView(Context context)
    {
        super(context);
        setupGestures(context);
    }

    public ZoomImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ZoomImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setupGestures(context);
    }

    private void setupGestures(Context context)
    {
        originalMatrix = new Matrix();
        currentMatrix = new Matrix();
        scaleFactor = 1f;
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
        {
            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent e)
            {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
            {
                if (scaleFactor > 1f)
                {
                    currentMatrix.postTranslate(-distanceX, -distanceY);
                    keepImageInView();
                    return true;
                }
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e)
            {
                float target = scaleFactor > 1f ? 1f : Math.min(2f, getMaxScale());
                zoomBy(target / scaleFactor, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e)
            {
                return performClick();
            }
        });
    }

    /**
     * Back to the image as placed, with no zoom or pan.
     */
    protected void initView(Context context)
    {
        scaleFactor = 1f;
        currentMatrix.set(originalMatrix);
        setImageMatrix(currentMatrix);
    }

    /**
     * The largest zoom the user may reach; never less than 1.
     */
    protected float getBaseScale()
    {
        return 4f;
    }

    private float getMaxScale()
    {
        return Math.max(1f, getBaseScale());
    }

    public float getScaleFactor()
    {
        return scaleFactor;
    }

    public Matrix getCurrentMatrix()
    {
        return currentMatrix;
    }

    public Matrix getOriginalMatrix()
    {
        return originalMatrix;
    }

    /**
     * Sets how the image is placed before any zoom; the view itself always draws by matrix.
     */
    @Override
    public void setScaleType(ScaleType scaleType)
    {
        // Called by ImageView's constructor before this class's fields exist.
        placement = scaleType;
        if (currentMatrix != null)
        {
            resetPlacement();
        }
    }

    @Override
    public ScaleType getScaleType()
    {
        return placement != null ? placement : ScaleType.FIT_CENTER;
    }

    @Override
    public void setImageDrawable(Drawable drawable)
    {
        super.setImageDrawable(drawable);
        if (currentMatrix != null)
        {
            resetPlacement();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        if (changed)
        {
            resetPlacement();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean handled = scaleDetector.onTouchEvent(event);
        handled = gestureDetector.onTouchEvent(event) || handled;
        if (scaleFactor > 1f && getParent() != null)
        {
            // While zoomed, drags move the image rather than a scrolling parent (a pager).
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return handled || super.onTouchEvent(event);
    }

    /**
     * Places the drawable in the view's content area by the scale type and drops the zoom.
     */
    private void resetPlacement()
    {
        Drawable drawable = getDrawable();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        originalMatrix.reset();
        if (drawable != null && width > 0 && height > 0 && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0)
        {
            RectF source = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            RectF target = new RectF(0, 0, width, height);
            switch (getScaleType())
            {
                case CENTER_CROP:
                {
                    float scale = Math.max(width / source.width(), height / source.height());
                    originalMatrix.setScale(scale, scale);
                    originalMatrix.postTranslate((width - source.width() * scale) / 2f, (height - source.height() * scale) / 2f);
                    break;
                }
                case CENTER:
                    originalMatrix.setTranslate((width - source.width()) / 2f, (height - source.height()) / 2f);
                    break;
                case FIT_XY:
                    originalMatrix.setRectToRect(source, target, Matrix.ScaleToFit.FILL);
                    break;
                case FIT_START:
                    originalMatrix.setRectToRect(source, target, Matrix.ScaleToFit.START);
                    break;
                case FIT_END:
                    originalMatrix.setRectToRect(source, target, Matrix.ScaleToFit.END);
                    break;
                default:
                    originalMatrix.setRectToRect(source, target, Matrix.ScaleToFit.CENTER);
                    break;
            }
        }
        scaleFactor = 1f;
        currentMatrix.set(originalMatrix);
        setImageMatrix(currentMatrix);
    }

    /**
     * Zooms by factor around the point, kept between 1 and the largest zoom.
     */
    private void zoomBy(float factor, float focusX, float focusY)
    {
        float target = Math.max(1f, Math.min(getMaxScale(), scaleFactor * factor));
        float applied = target / scaleFactor;
        scaleFactor = target;
        currentMatrix.postScale(applied, applied, focusX, focusY);
        if (scaleFactor == 1f)
        {
            currentMatrix.set(originalMatrix);
            setImageMatrix(currentMatrix);
            return;
        }
        keepImageInView();
    }

    /**
     * Shifts the zoomed image so it leaves no gap where it is larger than the view, and centers
     * it where it is smaller.
     */
    private void keepImageInView()
    {
        Drawable drawable = getDrawable();
        if (drawable != null)
        {
            RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            currentMatrix.mapRect(bounds);
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            int height = getHeight() - getPaddingTop() - getPaddingBottom();
            float dx = shift(bounds.left, bounds.right, width);
            float dy = shift(bounds.top, bounds.bottom, height);
            currentMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(currentMatrix);
    }

    private static float shift(float start, float end, int size)
    {
        float length = end - start;
        if (length <= size)
        {
            return (size - length) / 2f - start;
        }
        if (start > 0)
        {
            return -start;
        }
        if (end < size)
        {
            return size - end;
        }
        return 0;
    }
}
