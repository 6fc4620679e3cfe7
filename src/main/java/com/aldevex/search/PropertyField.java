package com.aldevex.search;

/**
 * The listing fields the app knows by name. The names are the keys used in the search config
 * ("fieldName"), in FilterCriteria and in the listing JSON; any other name is a custom field.
 */
public enum PropertyField
{
    FAVORITE("favorite"),
    FEATURED("featured"),
    OPEN_HOUSE("openHouse"),
    CONTINGENCY("contingent"),
    FORECLOSED("foreclosed"),
    OPEN_HOUSE_BEGIN_DATE("openHouseBeginDate"),
    OPEN_HOUSE_END_DATE("openHouseEndDate"),
    OPEN_HOUSE_TYPE("openHouseType"),
    AVAILABLE_ON("availableOn"),
    LISTING_DATE("listingDate"),
    DATE("date"),
    PRICE("price"),
    RENT("rent"),
    SQR_FOOTAGE("sqft"),
    YEAR_BUILT("yearBuilt"),
    BEDROOMS("beds"),
    BATHROOMS("baths"),
    ACRES("acres"),
    LOT_SIZE("lotSize"),
    PROPERTY_STATUS("propertyStatus"),
    PROPERTY_TYPE("propertyType"),
    MLS_ID("mlsId"),
    MLS("mls"),
    ADDRESS("address"),
    CITY("city"),
    STATE("state"),
    ZIPCODE("zip"),
    BROKER("broker"),
    STATUS("status"),
    EXTRA_FIELD("");

    private final String fieldName;

    PropertyField(String fieldName)
    {
        this.fieldName = fieldName;
    }

    public String getName()
    {
        return fieldName;
    }

    /**
     * Names are matched exactly. Any name that is not a known field, including null, gives
     * EXTRA_FIELD.
     */
    public static PropertyField fromString(String name)
    {
        for (PropertyField field : values()) {
            if (field.fieldName.equals(name)) {
                return field;
            }
        }
        return EXTRA_FIELD;
    }
}
