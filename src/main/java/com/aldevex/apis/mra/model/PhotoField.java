/*
 * Holds, unchanged after construction, one photo text field's name, whether free text is allowed,
 * its limit and whether it must be filled. The constructor stores values as given, with no range
 * check on limit.
 */
package com.aldevex.apis.mra.model;

import android.util.Pair;

import java.util.List;

/**
 * Input rules for one photo text field; pickList holds (value, label) pairs, or null.
 */
public class PhotoField
{
    private String name;
    private boolean allowFreeform;
    private int limit;
    private boolean required;
    /**
     * The same list reference is stored and returned, so a caller changing it changes it here too;
     * null means the field has no pick list.
     */
    private List<Pair<String, String>> pickList;

    public PhotoField(String name, boolean allowFreeform, int limit, boolean required, List<Pair<String, String>> pickList)
    {
        this.name = name;
        this.allowFreeform = allowFreeform;
        this.limit = limit;
        this.required = required;
        this.pickList = pickList;
    }

    public String getName()
    {
        return name;
    }

    public boolean isAllowFreeform()
    {
        return allowFreeform;
    }

    public int getLimit()
    {
        return limit;
    }

    public boolean isRequired()
    {
        return required;
    }

    public List<Pair<String, String>> getPickList()
    {
        return pickList;
    }
}
