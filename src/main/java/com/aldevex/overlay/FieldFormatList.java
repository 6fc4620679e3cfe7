/*
 * Builds one display string from a HomeAnnotation by running an ordered list of field formats over
 * it. buildText calls formatValue on each FieldFormat in list order. formatValue picks a value by
 * key, first through the named PropertyField cases and otherwise through the field type from
 * AppConfig, then shapes it with formatText, formatInt, formatDouble or formatDate. Non-empty
 * results are joined with separators. Both classes are Parcelable: the list is written as a typed
 * list and read back with FieldFormat.CREATOR, and each FieldFormat writes its four strings in an
 * order that createFromParcel reads back in the same order.
 */
package com.aldevex.overlay;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.aldevex.config.AppConfig;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.OptionItem;
import com.aldevex.search.PropertyField;
import com.aldevex.search.SearchFieldType;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Manages a list of FieldFormat items and uses them to create specific format text for display.
 */
public class FieldFormatList implements Parcelable
{
    /**
     * List order is output order; add appends and never removes or deduplicates, so the same key
     * added twice is rendered twice.
     */
    List<FieldFormat> formats = new ArrayList<>(1);
    
    public void add(String key, String format, String fallback, String separator)
    {
        formats.add(new FieldFormat(key, format, fallback, separator));
    }
    
    /**
     * Checks to see if the format list contains a specific property field.
     * 
     * @param propertyField A search field
     * @return True if the specified field exists in the format list, otherwise false.
     */
    public boolean containsField(String propertyField)
    {
        for(FieldFormat formatItem : formats)
        {
            // Exact, case-sensitive match on the key, returning on the first hit.
            if(formatItem.key.equals(propertyField))
                return true;
        }
        return false;
    }
    
    /**
     * Builds formatted text for the specified annotation using the field list
     * managed by this object.
     * 
     * @param annotation The HomeAnnotation object used to get the data from
     * @param plural If true, then this formatter will try to apply plural forms when formatting.
     * @return A string containing the formatted text for field formats managed by this object
     */
    public String buildText(HomeAnnotation annotation, boolean plural)
    {
        StringBuilder builder = new StringBuilder(100);
        
        // Process each field item in the format list
        boolean addSeparator = false;
        for(FieldFormat formatItem : formats)
        {
            // Format the text value of the field, using the format item
            String text = formatItem.formatValue(annotation, plural);
            // Items that produce null or "" are skipped entirely, so they also contribute no
            // separator.
            if(!TextUtils.isEmpty(text))
            {
                // If we've already added text to the string builder, then add a separator between
                // the texts.
                if(addSeparator)
                {
                    // The separator belongs to the item being appended, not the previous one:
                    // items A (", ") and B (" | ") giving "x" and "y" produce "x | y", and the
                    // first item's separator is never used.
                    String separator = formatItem.getSeparator();
                    if(!TextUtils.isEmpty(separator))
                        builder.append(separator);
                }
                // Append formatted text to builder
                builder.append(text);
                // Set only after text is appended, so leading items that produced nothing never
                // cause a separator before the first real text.
                addSeparator = true;
            }
        }
        // Returns "" when the list is empty or every item produced empty text.
        return builder.toString();
    }
    
    /**
     * A FieldFormat is meant work with a HomeAnnotation object to extract data from the
     * annotation and to generate formatted text for that data.
     */
    public static class FieldFormat implements Parcelable
    {
        /**
         * Selects the data: either a PropertyField name or a custom field key looked up in
         * AppConfig.
         */
        private String key;
        /**
         * Used as a String.format pattern for text and dates, but as a DecimalFormat pattern for
         * numbers.
         */
        private String format;
        /**
         * Returned when the value is empty, zero or has no date, and returned as is, without
         * format.
         */
        private String fallback;
        /**
         * Placed before this item's text by buildText, never after it.
         */
        private String separator;
        
        public FieldFormat(String key, String format, String fallback, String separator)
        {
            this.key = key;
            this.format = format;
            this.fallback = fallback;
            this.separator = separator;
        }
        
        public String getSeparator()
        {
            return separator;
        }
        
        public String formatValue(HomeAnnotation annotation, boolean plural)
        {
            // null here is treated by buildText the same as "", so nothing is appended.
            if(TextUtils.isEmpty(key))
                return null;
            
            String propertyValue = null;
            AppConfig conf = AppConfig.getInstance();
            PropertyField propertyField = PropertyField.fromString(key);
            switch(propertyField)
            {
                case MLS_ID:
                    propertyValue = formatText(annotation.getMlsNumber());
                    break;
                case MLS:
                    // MLS and BROKER are hidden unless showBrokerInfo is true; the value stays
                    // null and becomes "" at the end, so fallback is not used in that case.
                    if(annotation.showBrokerInfo())
                        propertyValue = formatText(annotation.getMls());
                    break;
                case PROPERTY_STATUS:
                    // plural only affects this field.
                    propertyValue = formatText((plural) ? annotation.getPropertyStatusPlural() : annotation.getPropertyStatus());
                    break;
                case PROPERTY_TYPE:
                    OptionItem propType = annotation.getPropertyType();
                    // A missing property type leaves the value null, giving "" rather than the
                    // fallback.
                    if(propType != null)
                        propertyValue = formatText(propType.getName());
                    break;
                case ADDRESS:
                    propertyValue = formatText(annotation.getAddress());
                    break;
                case CITY:
                    propertyValue = formatText(annotation.getCity());
                    break;
                case STATE:
                    propertyValue = formatText(annotation.getState());
                    break;
                case ZIPCODE:
                    propertyValue = formatText(annotation.getZipCode());
                    break;
                case PRICE:
                    // With format "#,###" a price of 250000 gives "250,000"; a price of 0 gives
                    // the fallback when one is set.
                    propertyValue = formatInt(annotation.getPrice());
                    break;
                case SQR_FOOTAGE:
                    propertyValue = formatInt(annotation.getSquareFootage());
                    break;
                // Both keys read the lot size.
                case ACRES:
                case LOT_SIZE:
                    propertyValue = formatDouble(annotation.getLotSize());
                    break;
                case YEAR_BUILT:
                    propertyValue = formatInt(annotation.getYearBuilt());
                    break;
                case BEDROOMS:
                    propertyValue = formatInt(annotation.getBedrooms());
                    break;
                case BATHROOMS:
                    propertyValue = formatDouble(annotation.getBathrooms());
                    break;
                case BROKER:
                    if(annotation.showBrokerInfo())
                        propertyValue = formatText(annotation.getBroker());
                    break;
                case STATUS:
                    propertyValue = formatText(annotation.getStatus());
                    break;
                // Both keys read the listing date.
                case DATE:
                case LISTING_DATE:
                    propertyValue = formatDate(annotation.getListingDate());
                    break;
                default:
                    // Could be a custom property, which hasn't yet been implemented in the
                    // above switch statement.  Check the key data-type to get the associated value.
                    SearchFieldType propertyType = conf.getFieldType(key);
                    switch(propertyType)
                    {
                        case CHECKBOX:
                            // Without a stored boolean the result stays empty; true or false
                            // becomes "yes" or "no", then goes through format.
                            if(annotation.hasBooleanValue(key))
                            {
                                if(annotation.getBooleanValue(key))
                                    propertyValue = formatText("yes");
                                else
                                    propertyValue = formatText("no");
                            }
                            break;
                        case DATE:
                            // Format date in the default local format
                            Date date = annotation.getDateValue(key);
                            // A missing date is handled by formatDate, which returns fallback.
                            propertyValue = formatDate(date);
                            break;
                        case MIN_RANGE:
                        case MAX_RANGE:
                        case MIN_MAX_RANGE:
                            // An absent number yields nothing, while a stored zero goes to
                            // formatDouble and may become the fallback.
                            if(annotation.hasNumberValue(key))
                            {
                                double value = annotation.getNumberValue(key);
                                propertyValue = formatDouble(value);
                            }
                            break;
                        case OPTION_LIST:
                            List<String> items = annotation.getListValue(key);
                            if(items != null)
                            {
                                // Items are joined with ", ". An empty list gives "", which
                                // formatText turns into the fallback.
                                StringBuilder builder = new StringBuilder();
                                for(String item : items)
                                {
                                    if(builder.length() > 0)
                                        builder.append(", ");
                                    builder.append(item);
                                }
                                propertyValue = formatText(builder.toString());
                            }
                            break;
                        // For an unknown type, AgencyName is read from config. Otherwise a
                        // non-empty fallback is returned unformatted, and failing that the format
                        // string itself becomes the literal output.
                        default:
                            // Not a known data field type.
                            if("AgencyName".equals(key))
                            {
                                // Check for special non-property key values
                                propertyValue = formatText(conf.getString("AgencyName"));
                            }
                            else if(!TextUtils.isEmpty(fallback))
                            {
                                // Check for the fallback string
                                propertyValue = fallback;
                            }
                            else
                            {
                                // Just return the format string
                                propertyValue = format;
                            }
                            break;
                    }
                    
                    break;
            }
            // Apart from the empty-key case, this method never returns null.
            return (propertyValue != null) ? propertyValue : "";
        }
        
        /**
         * For example, format "MLS# %s" and value "123" give "MLS# 123". An empty value returns
         * fallback, which may itself be null.
         */
        private String formatText(String value)
        {
            // Check for field value
            if(!TextUtils.isEmpty(value))
            {
                // Format field value with format string
                if(!TextUtils.isEmpty(format))
                    return String.format(format, value);
                else
                    return value;
            }
            // Field value was empty.
            return fallback;
        }
        
        private String formatInt(int value)
        {
            // Zero counts as missing only when a fallback exists; with a null fallback, 0 is
            // printed as "0".
            if(value == 0 && fallback != null)
                return fallback;
            // A new DecimalFormat is built on each call from the pattern. Without a pattern,
            // String.valueOf is used, so 3 becomes "3".
            if(!TextUtils.isEmpty(format))
                return new DecimalFormat(format).format(value);
            else
                return String.valueOf(value);
        }
        
        private String formatDouble(double value)
        {
            // Same zero rule as formatInt. Without a pattern, String.valueOf gives forms like
            // "2.5" or "3.0".
            if(value == 0 && fallback != null)
                return fallback;
            if(!TextUtils.isEmpty(format))
                return new DecimalFormat(format).format(value);
            else
                return String.valueOf(value);
        }
        
        private String formatDate(Date date)
        {
            // Null dates and times at or before the epoch are treated as missing.
            if(date == null || date.getTime() <= 0)
                return fallback;
            // Uses the default locale's date style, and the result is then wrapped by format like
            // text.
            String value = SimpleDateFormat.getDateInstance().format(date);
            if(!TextUtils.isEmpty(format))
                return String.format(format, value);
            else
                return value;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            // Write order must match the read order in createFromParcel; a mismatch would swap
            // fields on restore.
            dest.writeString(key);
            dest.writeString(format);
            dest.writeString(fallback);
            dest.writeString(separator);
        }
        
        /**
         * The static field named CREATOR is what Android's Parcelable mechanism looks up to
         * rebuild instances.
         */
        public final static Parcelable.Creator<FieldFormat> CREATOR = new Creator<FieldFormat>()
        {
            @Override
            public FieldFormat[] newArray(int size)
            {
                return new FieldFormat[size];
            }

            @Override
            public FieldFormat createFromParcel(Parcel source)
            {
                String key = source.readString();
                String format = source.readString();
                String fallback = source.readString();
                String separator = source.readString();

                return new FieldFormat(key, format, fallback, separator);
            }
        };
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Writes the list size followed by each item's writeToParcel, which is the layout
        // readTypedList expects.
        dest.writeTypedList(formats);
    }
    
    public final static Parcelable.Creator<FieldFormatList> CREATOR = new Creator<FieldFormatList>()
    {
        @Override
        public FieldFormatList[] newArray(int size)
        {
            return new FieldFormatList[size];
        }

        @Override
        public FieldFormatList createFromParcel(Parcel source)
        {
            FieldFormatList list = new FieldFormatList();
            // Fills the new object's list in place, using FieldFormat.CREATOR to rebuild each item
            // in the original order.
            source.readTypedList(list.formats, FieldFormat.CREATOR);

            return list;
        }
    };
}
