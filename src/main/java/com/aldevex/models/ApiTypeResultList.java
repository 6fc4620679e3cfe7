/*
 * Wraps a list of parsed results as an ApiModel, keeping the list as given.
 */
package com.aldevex.models;

import java.util.List;

public class ApiTypeResultList<T> extends ApiModel
{
    private List<T> resultList;

    public ApiTypeResultList(List<T> resultList)
    {
        this.resultList = resultList;
    }

    public List<T> getResultList()
    {
        return resultList;
    }
}
