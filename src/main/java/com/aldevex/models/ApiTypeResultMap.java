/*
 * Wraps parsed results grouped under string keys, each key holding a list, as an ApiModel; the map
 * is kept as given.
 */
package com.aldevex.models;

import java.util.ArrayList;
import java.util.Map;

public class ApiTypeResultMap<T> extends ApiModel
{
    private Map<String, ArrayList<T>> resultMap;

    public ApiTypeResultMap(Map<String, ArrayList<T>> resultMap)
    {
        this.resultMap = resultMap;
    }

    public Map<String, ArrayList<T>> getResultMap()
    {
        return resultMap;
    }
}
