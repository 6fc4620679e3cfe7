/*
 * Writes a region as an object holding its class's simple name and its fields. It reads the region
 * back by matching that name against the three region classes it knows and handing the fields to
 * Gson as that class.
 */
package com.aldevex.search;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Gson adapter for the abstract CoordinateRegion: the stored JSON names the concrete region class
 * ("type") beside its fields ("region"), so a saved FilterCriteria restores the same kind of region.
 */
public class CoordinateRegionAdapter implements JsonSerializer<CoordinateRegion>, JsonDeserializer<CoordinateRegion>
{
    private static final String TYPE = "type";
    private static final String REGION = "region";

    @Override
    public JsonElement serialize(CoordinateRegion src, Type typeOfSrc, JsonSerializationContext context)
    {
        JsonObject json = new JsonObject();
        // Only the simple name is stored, so renaming a region class makes earlier saved JSON
        // unreadable, and deserialize must list every class it should accept.
        json.addProperty(TYPE, src.getClass().getSimpleName());
        // Passing the runtime class makes Gson write the concrete class's fields rather than those
        // of the abstract type.
        json.add(REGION, context.serialize(src, src.getClass()));
        return json;
    }

    @Override
    public CoordinateRegion deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException
    {
        JsonObject object = json.getAsJsonObject();
        // Both keys are required: with "type" missing, get returns null and the call throws.
        String type = object.get(TYPE).getAsString();
        Class<? extends CoordinateRegion> regionClass;
        if (CoordinateRegionMinMax.class.getSimpleName().equals(type)) {
            regionClass = CoordinateRegionMinMax.class;
        } else if (CoordinateRegionCenterSpan.class.getSimpleName().equals(type)) {
            regionClass = CoordinateRegionCenterSpan.class;
        } else if (CoordinateRegionPolygon.class.getSimpleName().equals(type)) {
            regionClass = CoordinateRegionPolygon.class;
        } else {
            // Any other name, such as a region subclass not listed above, fails the read of the
            // whole enclosing object.
            throw new JsonParseException("Unknown region type: " + type);
        }
        return context.deserialize(object.get(REGION), regionClass);
    }
}
