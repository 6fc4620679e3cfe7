package com.aldevex.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageUtil
{
    public static Bitmap loadBitmap(String path)
    {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Shrinks the bitmap, keeping its aspect ratio, to fit within maxWidth x maxHeight. A bitmap
     * that already fits is returned unscaled.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight)
    {
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }

    /**
     * Writes the bitmap to the file at path as a JPEG, replacing its contents.
     */
    public static void saveBitmap(String path, Bitmap bitmap) throws IOException
    {
        OutputStream out = new FileOutputStream(path);
        try
        {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        finally
        {
            out.close();
        }
    }
}
