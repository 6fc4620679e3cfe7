/*
 * Holds an inclusive numeric range as two doubles, with Integer.MIN_VALUE and Integer.MAX_VALUE
 * marking an open side. Bounds are read as doubles or as truncated ints. isActive tells whether
 * either side is set, and contains tests a value against both bounds. equals and hashCode compare
 * bit patterns, so equal ranges behave as equal map keys. A range is parceled as min and then max.
 */
package com.aldevex.search;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A numeric range from min to max, both inclusive. Integer.MIN_VALUE as min and Integer.MAX_VALUE
 * as max mean that side is open.
 */
public class RangeValue implements Parcelable
{
    private double min;
    private double max;

    public RangeValue(double min, double max)
    {
        this.min = min;
        this.max = max;
    }

    public double getMinValue()
    {
        return min;
    }

    public double getMaxValue()
    {
        return max;
    }

    public double getMinDouble()
    {
        return getMinValue();
    }

    public double getMaxDouble()
    {
        return getMaxValue();
    }

    /**
     * The bound truncated to a whole number; an open side stays Integer.MIN_VALUE.
     */
    public int getMin()
    {
        // The cast truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
        return (int) getMinValue();
    }

    public int getMax()
    {
        // A max above Integer.MAX_VALUE casts to Integer.MAX_VALUE.
        return (int) getMaxValue();
    }

    /**
     * True when at least one side is bounded.
     */
    public boolean isActive()
    {
        // For example, (0, Integer.MAX_VALUE) is active, and (Integer.MIN_VALUE,
        // Integer.MAX_VALUE) is not.
        return min != Integer.MIN_VALUE || max != Integer.MAX_VALUE;
    }

    public boolean contains(double value)
    {
        return value >= min && value <= max;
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
        RangeValue that = (RangeValue) o;
        // Unlike ==, Double.compare treats NaN as equal to itself and 0.0 as different from -0.0,
        // which matches the bits that hashCode uses.
        return Double.compare(min, that.min) == 0 && Double.compare(max, that.max) == 0;
    }

    @Override
    public int hashCode()
    {
        // Each bound is folded the way Double.hashCode folds it, then the two are combined with
        // 31.
        long bits = Double.doubleToLongBits(min);
        int result = (int) (bits ^ (bits >>> 32));
        bits = Double.doubleToLongBits(max);
        return 31 * result + (int) (bits ^ (bits >>> 32));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeDouble(min);
        out.writeDouble(max);
    }

    public static final Parcelable.Creator<RangeValue> CREATOR = new Parcelable.Creator<RangeValue>()
    {
        @Override
        public RangeValue createFromParcel(Parcel in)
        {
            // The reads must follow writeToParcel's order, min before max.
            double min = in.readDouble();
            double max = in.readDouble();
            return new RangeValue(min, max);
        }

        @Override
        public RangeValue[] newArray(int size)
        {
            return new RangeValue[size];
        }
    };
}
