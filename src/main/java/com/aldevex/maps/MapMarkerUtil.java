package com.aldevex.maps;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.aldevex.config.AppConfig;
import com.aldevex.search.ThemeItem;
import com.aldevex.search.ThemeList;

/**
 * Builds the map marker look of a theme from "mraPropertyThemeList".
 */
public class MapMarkerUtil
{
	private static final int MARKER_SIZE_DP = 20;
	private static final int OUTLINE_WIDTH_DP = 2;

	/**
	 * A round marker filled with the theme's background color and outlined in its text color
	 * (swapped when selected), with its bounds set. Null when no theme has the id, or the theme
	 * has no color, since such listings get no marker.
	 */
	public static Drawable getMarkerDrawable(Resources resources, int themeId, boolean selected)
	{
		ThemeList themes = AppConfig.getInstance().getThemeList("mraPropertyThemeList");
		ThemeItem theme = themes != null ? themes.findTheme(themeId) : null;

		if(theme == null || theme.getColor(ThemeItem.ColorType.BACKGROUND, false) == 0)
			return null;

		float density = resources.getDisplayMetrics().density;
		int size = Math.round(MARKER_SIZE_DP * density);

		GradientDrawable marker = new GradientDrawable();
		marker.setShape(GradientDrawable.OVAL);
		marker.setColor(theme.getColor(ThemeItem.ColorType.BACKGROUND, selected));
		marker.setStroke(Math.round(OUTLINE_WIDTH_DP * density), theme.getColor(ThemeItem.ColorType.TEXT, selected));
		marker.setSize(size, size);
		marker.setBounds(0, 0, size, size);

		return marker;
	}
}
