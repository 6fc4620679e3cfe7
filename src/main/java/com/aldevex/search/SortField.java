package com.aldevex.search;

/**
 * A field to sort results by and its direction. Callers read the field under several names:
 * key and fieldName hold the same name, order, sortOrder and ascending the same direction.
 */
public class SortField
{
    public enum SortOrder
    {
        ASCENDING,
        DESCENDING
    }

    public final String key;
    public final String fieldName;
    public final SortOrder order;
    public final SortOrder sortOrder;
    public final SortOrder ascending;

    public SortField(String key, SortOrder order)
    {
        this.key = key;
        this.fieldName = key;
        this.order = order;
        this.sortOrder = order;
        this.ascending = order;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SortField that = (SortField) o;
        return (key == null ? that.key == null : key.equals(that.key)) && order == that.order;
    }

    @Override
    public int hashCode()
    {
        int result = key != null ? key.hashCode() : 0;
        return 31 * result + (order != null ? order.hashCode() : 0);
    }
}
