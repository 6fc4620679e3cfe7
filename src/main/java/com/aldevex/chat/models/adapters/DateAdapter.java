/*
 * Converts dates both ways for Gson. serialize always writes the UTC string form, while
 * deserialize accepts JSON null, a number or that string, and turns anything else into a
 * JsonParseException.
 */
package com.aldevex.chat.models.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads and writes dates in the chat server's form, UTC with milliseconds, e.g.
 * "2024-06-11T17:05:00.000Z". A number is read as milliseconds since the epoch.
 */
public class DateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date>
{
    /**
     * 'T' and 'Z' are quoted literals; the zone comes from the UTC setting in createFormat, not
     * from the text.
     */
    private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    @Override
    public JsonElement serialize(Date date, Type type, JsonSerializationContext context)
    {
        return new JsonPrimitive(createFormat().format(date));
    }

    @Override
    public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException
    {
        if (json == null || json.isJsonNull())
        {
            return null;
        }
        if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber())
        {
            // A number is taken as milliseconds since the epoch, e.g. 0 gives midnight UTC on 1
            // January 1970.
            return new Date(json.getAsLong());
        }
        try
        {
            return createFormat().parse(json.getAsString());
        }
        catch (ParseException e)
        {
            // Wrapping the ParseException lets Gson report the failure together with the element
            // it could not read.
            throw new JsonParseException("Not a chat server date: " + json, e);
        }
    }

    /**
     * SimpleDateFormat is not thread safe, so each call gets its own.
     */
    private static SimpleDateFormat createFormat()
    {
        SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
