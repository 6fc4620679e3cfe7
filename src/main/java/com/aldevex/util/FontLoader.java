/*
 * Loads a Typeface by file name, first from the assets "fonts/" folder. When that throws, it loads
 * from a raw resource named after the file name without its extension. The raw path copies the
 * resource into a temporary cache file, builds the font with Typeface.createFromFile, and deletes
 * the file before returning.
 */
package com.aldevex.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FontLoader {
    private static final String TAG = "i";

    public static Typeface loadFontFromAsset(Context context, String fileName) {
        try {
            // A null name returns null without trying raw resources.
            return fileName != null ? Typeface.createFromAsset(context.getAssets(), "fonts/" + fileName) : null;
        } catch(RuntimeException e) {
            // either a bad font name or raw resource naming convention
            // try to load as a raw resource
            int dot = fileName.indexOf('.');
            // Cuts at the first dot, so "Lato.Regular.ttf" becomes "Lato".
            String rawName = dot >= 0 ? fileName.substring(0, dot) : fileName;
            // getIdentifier returns 0 when no raw resource matches; openRawResource then throws
            // Resources.NotFoundException, which loadFontFromRaw turns into null.
            int rawResId = context.getResources().getIdentifier(rawName, "raw", context.getPackageName());
            return loadFontFromRaw(context, rawResId);
        }
    }

    public static Typeface loadFontFromRaw(Context context, int rawResId) {
        try {
            InputStream is = context.getResources().openRawResource(rawResId);
            // The millisecond timestamp in the name keeps successive loads from writing to the
            // same file.
            String outPath = context.getCacheDir() + "/tmp" + System.currentTimeMillis() + ".raw";
            BufferedOutputStream bos = null;
            try {
                byte[] buffer = new byte[is.available()];
                bos = new BufferedOutputStream(new FileOutputStream(outPath));
                int l;
                while ((l = is.read(buffer)) > 0) {
                    bos.write(buffer, 0, l);
                }
                // Closed before createFromFile so every byte has been flushed to the file first.
                bos.close();
                Typeface font = Typeface.createFromFile(outPath);

                if (new File(outPath).delete()) {
                    Logger.i(TAG, "Temporary font file was successfully deleted");
                }
                return font;
            } catch (IOException e) {
                Logger.e(TAG, "Error reading in font!");
                return null;
            } finally {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException ignored) {
                    }
                }
                // Deleting again on every path removes the file even when reading or writing
                // failed.
                new File(outPath).delete();
            }
        } catch (Resources.NotFoundException e) {
            Logger.e(TAG, "Could not find font in resources!");
        }
        return null;
    }
}
