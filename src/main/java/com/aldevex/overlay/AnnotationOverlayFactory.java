package com.aldevex.overlay;

import android.content.Context;
import android.os.Bundle;

import com.aldevex.config.AppConfig;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

/**
 * Makes an AnnotationOverlay from a config list of fields, one bundle per field, in the order
 * their texts follow each other in their view:
 * <pre>
 * &lt;bundleList name="mraMapOverlayFieldList"&gt;
 *     &lt;bundle&gt;
 *         &lt;string name="view"&gt;price&lt;/string&gt;      (an OverlayView's resource name)
 *         &lt;string name="key"&gt;price&lt;/string&gt;       (a listing field, see FieldFormatList)
 *         &lt;string name="format"&gt;$#,##0&lt;/string&gt;  (optional)
 *         &lt;string name="fallback"&gt;&lt;/string&gt;      (optional)
 *         &lt;string name="separator"&gt; | &lt;/string&gt;  (optional; put before the field's text)
 *     &lt;/bundle&gt;
 * &lt;/bundleList&gt;
 * </pre>
 */
public class AnnotationOverlayFactory
{
    /**
     * Null when the config has no such list; fields of an unknown view are left out.
     */
    public static AnnotationOverlay create(Context context, AppConfig config, String key)
    {
        ArrayList<Bundle> entries = config.getBundleList(key);

        if (entries == null) {
            return null;
        }

        Map<OverlayView, FieldFormatList> fields = new EnumMap<OverlayView, FieldFormatList>(OverlayView.class);

        for (Bundle entry : entries) {
            OverlayView view = OverlayView.fromString(entry.getString("view"));

            if (view == null) {
                continue;
            }

            FieldFormatList formats = fields.get(view);

            if (formats == null) {
                formats = new FieldFormatList();
                fields.put(view, formats);
            }

            formats.add(entry.getString("key"), entry.getString("format"), entry.getString("fallback"),
                    entry.getString("separator"));
        }

        return new AnnotationOverlay(context, fields);
    }
}
