/*
 * Fetches and parses a listing's details JSON off the main thread. doInBackground stores any
 * failure in the error field and returns null. onPostExecute reads that field on the main thread
 * to choose between onError and onLoaded. The annotation is used only to name the listing's MLS
 * number in the warning log.
 */
package com.aldevex.listingdetails.tasks;

import android.os.AsyncTask;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.ResponseHandler;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Downloads a listing's details JSON (GET of the listing's details URL, given to execute) and
 * hands the parsed JSON, or the failure, to its callback on the main thread. A cancelled load
 * calls neither.
 */
public class ListingDetailsLoader extends AsyncTask<String, Void, JsonElement>
{
    static final String TAG = "ListingDetailsLoader";

    public interface LoadCallback
    {
        void onError(Exception e);

        void onLoaded(JsonElement result);
    }

    final HomeAnnotation annotation;
    final LoadCallback callback;
    /**
     * Written only in doInBackground and read in onPostExecute, which AsyncTask runs after it.
     */
    Exception error;

    public ListingDetailsLoader(HomeAnnotation annotation, LoadCallback callback)
    {
        this.annotation = annotation;
        this.callback = callback;
    }

    @Override
    protected JsonElement doInBackground(String... urls)
    {
        try
        {
            // A missing, null or empty URL fails before any request is made, with a message that
            // reaches the caller through onError.
            if (urls.length == 0 || urls[0] == null || urls[0].isEmpty())
            {
                throw new AldeVexException("This listing has no details address.");
            }
            return BaseHttpService.getInstance().fetch(urls[0], new ResponseHandler<JsonElement>()
            {
                @Override
                public JsonElement parse(InputStream inputStream) throws IOException, AldeVexException
                {
                    try
                    {
                        return new JsonParser().parse(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                    }
                    catch (JsonParseException e)
                    {
                        // Malformed JSON becomes an AldeVexException with a readable message, so
                        // it is caught below and logged the same way as a network failure.
                        throw new AldeVexException("The listing details could not be read.");
                    }
                }
            });
        }
        catch (IOException | AldeVexException e)
        {
            Logger.warn(TAG, "Loading details of MLS# " + annotation.getMlsNumber() + " failed", e);
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(JsonElement result)
    {
        // Well-formed JSON that isn't an object, such as [] or a bare string, is reported as
        // unreadable too, with the same message as unparseable JSON.
        if (error != null || result == null || !result.isJsonObject())
        {
            callback.onError(error != null ? error : new AldeVexException("The listing details could not be read."));
        }
        else
        {
            callback.onLoaded(result);
        }
    }
}
