package com.aldevex.search;

import android.graphics.Color;
import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The marker themes of a config bundle list, keyed by property status in config order:
 * <pre>
 * &lt;bundleList name="mraPropertyThemeList"&gt;
 *     &lt;bundle&gt;
 *         &lt;string name="key"&gt;Active&lt;/string&gt;       (a listing's propertyStatus, or "Default")
 *         &lt;int name="id"&gt;0&lt;/int&gt;                 (marker look and legend label)
 *         &lt;string name="name"&gt;Active&lt;/string&gt;      (legend label; default the key)
 *         &lt;string name="color"&gt;#2E7D32&lt;/string&gt;    (marker background)
 *         &lt;string name="textColor"&gt;#FFFFFF&lt;/string&gt; (marker text; default the color)
 *     &lt;/bundle&gt;
 * &lt;/bundleList&gt;
 * </pre>
 * A theme without a color has color 0, and a listing with color 0 gets no marker.
 */
public class ThemeList
{
    private static final String DEFAULT_KEY = "Default";

    private final Map<String, ThemeItem> themes = new LinkedHashMap<String, ThemeItem>();

    public ThemeList(List<Bundle> bundles)
    {
        for (Bundle bundle : bundles) {
            String key = bundle.getString("key");
            String color = bundle.getString("color");
            String textColor = bundle.getString("textColor");
            int background = color != null ? Color.parseColor(color) : 0;
            int text = textColor != null ? Color.parseColor(textColor) : background;
            themes.put(key, new ThemeItem(bundle.getInt("id"), bundle.getString("name", key), background, text));
        }
    }

    public Map<String, ThemeItem> getThemes()
    {
        return themes;
    }

    /**
     * The theme of a property status; the "Default" theme (any letter case) for a status without
     * one; null when neither is configured.
     */
    public ThemeItem getTheme(String propertyStatus)
    {
        ThemeItem theme = propertyStatus != null ? themes.get(propertyStatus) : null;
        if (theme == null) {
            for (Map.Entry<String, ThemeItem> entry : themes.entrySet()) {
                if (DEFAULT_KEY.equalsIgnoreCase(entry.getKey())) {
                    return entry.getValue();
                }
            }
        }
        return theme;
    }

    /**
     * The first theme with the given id, or null.
     */
    public ThemeItem findTheme(int id)
    {
        for (ThemeItem theme : themes.values()) {
            if (theme.getId() == id) {
                return theme;
            }
        }
        return null;
    }
}
