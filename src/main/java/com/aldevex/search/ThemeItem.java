package com.aldevex.search;

/**
 * One entry of the config list "mraPropertyThemeList" (see ThemeList): the marker colors of the
 * listings of one property status, and the legend label of its marker look. Themes that share an
 * id share one marker look and one legend label.
 */
public class ThemeItem
{
    public enum ColorType { BACKGROUND, TEXT }

    private final int id;
    private final String name;
    private final int backgroundColor;
    private final int textColor;

    public ThemeItem(int id, String name, int backgroundColor, int textColor)
    {
        this.id = id;
        this.name = name;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
    }

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    /**
     * A selected marker swaps its colors: its background takes the text color and its text the
     * background color.
     */
    public int getColor(ColorType type, boolean selected)
    {
        boolean background = (type == ColorType.BACKGROUND) != selected;
        return background ? backgroundColor : textColor;
    }
}
