/*
 * Plain value object for one listing photo: its id, full-size and thumbnail urls, title and
 * description. All are set once in the constructor, with no setters and no checks, so any of them
 * may be null.
 */
package com.aldevex.apis.mra.model;

/**
 * One listing photo in the photo editor.
 */
public class MraPhoto
{
    private String id;
    private String url;
    private String thumbnailUrl;
    private String title;
    private String description;

    public MraPhoto(String id, String url, String thumbnailUrl, String title, String description)
    {
        this.id = id;
        this.url = url;
        this.thumbnailUrl = thumbnailUrl;
        this.title = title;
        this.description = description;
    }

    public String getId()
    {
        return id;
    }

    public String getUrl()
    {
        return url;
    }

    public String getThumbnailUrl()
    {
        return thumbnailUrl;
    }

    public String getTitle()
    {
        return title;
    }

    public String getDescription()
    {
        return description;
    }
}
