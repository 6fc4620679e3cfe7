package com.aldevex.models;

import com.aldevex.apis.MraKeyValue;

/**
 * A saved search: its id as the key, its name as the value.
 */
public class SavedSearch extends MraKeyValue
{
    public SavedSearch(String id, String name)
    {
        this.key = id;
        this.value = name;
    }
}
