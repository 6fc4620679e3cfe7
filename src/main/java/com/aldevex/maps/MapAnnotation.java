package com.aldevex.maps;

/**
 * A marker on the map: the object it stands for (a HomeAnnotation for a listing), where it is and
 * how MraMapFragment draws it.
 */
public class MapAnnotation
{
    private Object data;
    private double latitude;
    private double longitude;
    private String title;
    private int backgroundColor;
    private int textColor;
    private boolean favorite;
    private boolean showPrice;
    private boolean zoomedOut;
    private boolean recent;
    private int iconWidth;
    private int iconHeight;

    public MapAnnotation(Object data)
    {
        this.data = data;
    }

    public Object getData()
    {
        return data;
    }

    public void setData(Object data)
    {
        this.data = data;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public void setPosition(double latitude, double longitude)
    {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * How the marker is drawn: the title (the price) on a bubble when showPrice is set, a heart
     * for a favorite, a small dot when the map is zoomed out, faded for a listing already seen.
     */
    public void setStyle(String title, int backgroundColor, int textColor, boolean favorite, boolean showPrice,
                         boolean zoomedOut, boolean recent)
    {
        this.title = title;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.favorite = favorite;
        this.showPrice = showPrice;
        this.zoomedOut = zoomedOut;
        this.recent = recent;
    }

    public String getTitle()
    {
        return title;
    }

    public int getBackgroundColor()
    {
        return backgroundColor;
    }

    public int getTextColor()
    {
        return textColor;
    }

    public boolean isFavorite()
    {
        return favorite;
    }

    public boolean isShowPrice()
    {
        return showPrice;
    }

    public boolean isZoomedOut()
    {
        return zoomedOut;
    }

    public boolean isRecent()
    {
        return recent;
    }

    /**
     * The size in pixels of the icon last drawn for the marker, whose bottom center is the
     * marker's position.
     */
    public void setIconSize(int width, int height)
    {
        iconWidth = width;
        iconHeight = height;
    }

    public int getIconWidth()
    {
        return iconWidth;
    }

    public int getIconHeight()
    {
        return iconHeight;
    }
}
