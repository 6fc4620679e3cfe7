package com.aldevex.overlay;

import java.util.HashMap;
import java.util.Map;

/**
 * Overlay views, each identified by a resource name that can be looked up with fromString.
 *
 */
public enum OverlayView
{
    MLS_NUMBER("mls_num"),
    STATUS("status"),
    PRICE("price"),
    ADDRESS("address"),
    CITY("city"),
    STATE("state"),
    STYLE("style"),
    REALTOR("realtor"),
    BROKER_RECIPROCITY("broker_reciprocity"),
    FINISHED_SQUARE_FEET("sf"),
    YEAR_BUILT("yb"),
    BEDROOMS("br"),
    BATHROOMS("ba");

    private String mResourceName;
    /**
     * Keyed by resource name, so resource names must be unique or a later constant replaces an
     * earlier one.
     */
    private static final Map<String, OverlayView> nameMap = new HashMap<String, OverlayView>();
    
    // Create reverse-lookup for names.
    static
    {
        // Static initializers run after all constants are built, so every mResourceName is already
        // set.
        for(OverlayView view : OverlayView.values())
            nameMap.put(view.mResourceName, view);
    }
    
    private OverlayView(String resourceName)
    {
        mResourceName = resourceName;
    }
    
    public String getResourceName()
    {
        return mResourceName;
    }
    
    @Override
    public String toString()
    {
        // Returns the constant name, not the resource name, so fromString(view.toString()) finds
        // nothing.
        return name();
    }

    /**
     * Lookup and return a OverlayView associated with its string name.
     * 
     * @param name The string name associated with the view
     * @return The view object associated with the name, or null if none found.
     */
    public static OverlayView fromString(String name)
    {
        // Lookup is exact and case-sensitive, and null or unknown names return null.
        if(nameMap.containsKey(name))
        {
            return nameMap.get(name);
        }
        return null;
    }
}
