package com.aldevex.util;

import com.aldevex.BaseApplication;
import com.aldevex.search.HomeAnnotation;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Listing details of the property database by record id. GeocodeCache stores it serialized in the
 * file FILE_NAME of the app's cache directory.
 */
public class DetailCache implements Serializable
{
    private static final long serialVersionUID = 1L;

    private static final String FILE_NAME = "mradbdetail";

    private final HashMap<Integer, HomeAnnotation> annotations = new HashMap<>();

    public HomeAnnotation get(int recordId)
    {
        return annotations.get(recordId);
    }

    public void put(int recordId, HomeAnnotation annotation)
    {
        annotations.put(recordId, annotation);
    }

    /**
     * Returns the removed details, or null when none were cached for recordId.
     */
    public HomeAnnotation remove(int recordId)
    {
        return annotations.remove(recordId);
    }

    /**
     * Drops every cached entry and deletes the stored file.
     */
    public void removeCache()
    {
        annotations.clear();
        new File(BaseApplication.getInstance().getCacheDir(), FILE_NAME).delete();
    }
}
