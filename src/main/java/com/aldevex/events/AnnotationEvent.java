/*
 * Carries an annotation action to subscribers. It holds a Type plus either a HomeAnnotation with
 * its list position, or a FilterCriteria for a ListingIds search. The fields are set only in the
 * constructors and read through getters.
 */
package com.aldevex.events;

import com.aldevex.FilterCriteria;
import com.aldevex.search.HomeAnnotation;

public class AnnotationEvent
{
    public enum Type
    {
        Selected,
        SelectedFavorite,
        DeepLink,
        ListingIds,
        UpdateMarker,
        MortgageCalculator
    }

    private Type type;
    private HomeAnnotation annotation;
    private int listIndex;
    private FilterCriteria criteria;

    public AnnotationEvent(Type type, HomeAnnotation annotation)
    {
        // A list index of -1 means the event comes from no list row.
        this(type, annotation, -1);
    }

    public AnnotationEvent(Type type, HomeAnnotation annotation, int listIndex)
    {
        this.type = type;
        this.annotation = annotation;
        this.listIndex = listIndex;
    }

    /**
     * A search for the listings named in the criteria.
     */
    public AnnotationEvent(FilterCriteria criteria)
    {
        // The annotation stays null here, so receivers of ListingIds read getCriteria instead.
        this.type = Type.ListingIds;
        this.criteria = criteria;
        this.listIndex = -1;
    }

    public Type getType()
    {
        return type;
    }

    public HomeAnnotation getAnnotation()
    {
        return annotation;
    }

    public int getListIndex()
    {
        return listIndex;
    }

    public FilterCriteria getCriteria()
    {
        return criteria;
    }
}
