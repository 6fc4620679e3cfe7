/*
 * Static helpers that read one field of a Gson JsonObject, giving a fallback instead of throwing
 * when the key is absent or holds the wrong kind of element. WidgetFactory uses them to walk the
 * details JSON.
 */
package com.aldevex.listingdetails;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Null-safe reads of listing-details JSON fields: a missing or JSON-null field gives null (or 0,
 * false, an empty array).
 */
public final class JsonFields
{
    private JsonFields()
    {
    }

    public static String getString(JsonObject json, String key)
    {
        JsonElement value = json.get(key);
        // A JSON null is not a primitive, so only strings, numbers and booleans reach getAsString,
        // and a number 3 comes back as "3".
        return value != null && !value.isJsonNull() && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    public static double getDouble(JsonObject json, String key)
    {
        JsonElement value = json.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsDouble() : 0;
    }

    public static boolean getBoolean(JsonObject json, String key)
    {
        JsonElement value = json.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsBoolean();
    }

    public static JsonArray getArray(JsonObject json, String key)
    {
        JsonElement value = json.get(key);
        // The fallback is a new empty array, so callers can loop over the result without a null
        // check.
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    public static JsonObject getObject(JsonObject json, String key)
    {
        JsonElement value = json.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }
}
