package com.aldevex.search;

/**
 * The kind of value a search field holds. The "fieldType" of a search field in the config names
 * the constant in any letter case, e.g. "option_list".
 */
public enum SearchFieldType
{
    CHECKBOX,
    DATE,
    MIN_RANGE,
    MAX_RANGE,
    MIN_MAX_RANGE,
    OPTION_LIST,
    UNKNOWN;

    /**
     * Returns UNKNOWN for a null or unrecognised type, never null.
     */
    public static SearchFieldType fromString(String type)
    {
        for (SearchFieldType fieldType : values()) {
            if (fieldType.name().equalsIgnoreCase(type)) {
                return fieldType;
            }
        }
        return UNKNOWN;
    }
}
