package com.aldevex.search;

import com.aldevex.config.AppConfig;

/**
 * The fixed choices of a property search: what kind of search runs, what a search suggestion is,
 * the open house kinds, and the statuses and types the app treats specially.
 */
public class HomeOptions
{
    /**
     * How the current search is bounded. The number is what a parcelled FilterCriteria stores.
     */
    public enum SearchType
    {
        LIST(1),
        GPS(2),
        REGION_MAP(3),
        REGION_LIST(4),
        LAST_MAP(5);

        private final int number;

        SearchType(int number)
        {
            this.number = number;
        }

        public int getNumber()
        {
            return number;
        }
    }

    /**
     * The kind of a search suggestion. Suggestion JSON names the constant in any letter case,
     * e.g. "center_at".
     */
    public enum SearchItem
    {
        LISTING,
        FILTER,
        CENTER_AT,
        BOUNDED_SEARCH,
        CURRENT_LOCATION,
        SERVER_AREA;

        /**
         * Returns null for an unknown type.
         */
        public static SearchItem fromString(String type)
        {
            for (SearchItem item : values()) {
                if (item.name().equalsIgnoreCase(type)) {
                    return item;
                }
            }
            return null;
        }
    }

    public enum OpenHouseType
    {
        PUBLIC,
        BROKER,
        BOTH;

        /**
         * Matches the option code in any letter case; an unknown code means both kinds.
         */
        public static OpenHouseType fromString(String code)
        {
            for (OpenHouseType type : values()) {
                if (type.name().equalsIgnoreCase(code)) {
                    return type;
                }
            }
            return BOTH;
        }
    }

    /**
     * Statuses the app refers to. The name is the status option's name in the configured status
     * list; fromString reads an option code, which names the constant in any letter case.
     */
    public enum PropertyStatus
    {
        ACTIVE("Active"),
        FORECLOSURE("Foreclosure");

        private final String statusName;

        PropertyStatus(String statusName)
        {
            this.statusName = statusName;
        }

        public String getName()
        {
            return statusName;
        }

        /**
         * Returns null for a code that names no constant.
         */
        public static PropertyStatus fromString(String code)
        {
            for (PropertyStatus status : values()) {
                if (status.name().equalsIgnoreCase(code)) {
                    return status;
                }
            }
            return null;
        }
    }

    public enum PropertyType
    {
        GENERIC_CLUSTER("Cluster");

        private final String typeName;

        PropertyType(String typeName)
        {
            this.typeName = typeName;
        }

        public String getName()
        {
            return typeName;
        }
    }

    public static SearchType findByNumber(SearchType[] values, int number)
    {
        for (SearchType type : values) {
            if (type.getNumber() == number) {
                return type;
            }
        }
        return null;
    }

    /**
     * The app-wide option list of a field whose search config entry has no "optionList" of its
     * own: the configured status and type lists. Other fields have none.
     */
    public static OptionList getDefaultOptionList(String fieldName)
    {
        switch (PropertyField.fromString(fieldName))
        {
        case PROPERTY_STATUS:
            return AppConfig.getInstance().getOptionList("mraFilterPropertyStatusList");
        case PROPERTY_TYPE:
            return AppConfig.getInstance().getOptionList("mraPropertyTypeList");
        default:
            return null;
        }
    }
}
