/*
 * Picasso Transformation that center-crops a bitmap to a square and draws it with rounded corners
 * or as a circle, with an optional border. The image is painted through a BitmapShader onto a new
 * bitmap of the same config. key() gives Picasso a separate cache key for each radius, stroke size
 * and stroke color.
 */
package com.aldevex.transform;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class RoundedTransformation implements Transformation {

    private float radius;
    private int strokeSize;
    private int strokeColor;

    public RoundedTransformation(float radius, int strokeSize, int strokeColor) {
        this.radius = radius;
        this.strokeSize = strokeSize;
        this.strokeColor = strokeColor;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // A non-positive radius returns the input unchanged, with no cropping.
        if (radius <= 0) {
            return source;
        }
        int width = source.getWidth();
        int heigth = source.getHeight();
        int size = Math.min(width, heigth);

        // Crop the min dimension
        Bitmap squaredBitmap = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
        // A 200x100 source gives size 100 and crop offsets (50, 0). When a new bitmap was made,
        // Picasso expects the source to be recycled here.
        if (squaredBitmap != source) {
            source.recycle();
        }

        Bitmap output = Bitmap.createBitmap(size, size, squaredBitmap.getConfig());
        Canvas canvas = new Canvas(output);

        // Draw the image
        Paint imgPaint = new Paint();
        imgPaint.setAntiAlias(true);
        imgPaint.setShader(new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        // construct border paint
        Paint borderPaint = null;
        // A stroke color of -1 or a zero stroke size disables the border.
        if (strokeColor != -1 && strokeSize > 0) {
            borderPaint = new Paint();
            borderPaint.setAntiAlias(true);
            borderPaint.setColor(strokeColor);
            borderPaint.setStrokeWidth(strokeSize);
            borderPaint.setStyle(Paint.Style.STROKE);
        }

        // The shape is inset by half the stroke so the border stays inside the bitmap. With size
        // 100 and stroke 4, the circle radius is 48 and the stroke spans 46 to 50. The inset
        // applies even when no border is drawn.
        float inset = strokeSize / 2f;
        // The radius value 999999.0F selects a full circle instead of a rounded square.
        if (radius == 999999.0F) {
            // circle
            int cx = size / 2;
            int cy = cx;
            float radius = cx - inset;
            canvas.drawCircle(cx, cx, radius, imgPaint);
            if (borderPaint != null) {
                canvas.drawCircle(cx, cy, radius, borderPaint);
            }
        } else {
            RectF rect = new RectF(inset, inset, (float) size - inset, (float) size - inset);
            canvas.drawRoundRect(rect, radius, radius, imgPaint);
            if (borderPaint != null) {
                canvas.drawRoundRect(rect, radius, radius, borderPaint);
            }
        }
        // The cropped bitmap is recycled once it has been drawn into output.
        squaredBitmap.recycle();
        return output;
    }

    @Override
    public String key() {
        return "radius(borderRadius=" + radius + ", strokeSize=" + strokeSize + ", strokeColor=" + strokeColor + ")";
    }

}
