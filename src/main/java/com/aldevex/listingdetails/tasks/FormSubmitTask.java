/*
 * Posts one listing request form off the main thread and reports the outcome. doInBackground
 * builds the form map and returns null on success or the exception to report, and onPostExecute
 * turns that into onSuccess or onError on the main thread. The returned exception is the only
 * state passed between the two steps.
 */
package com.aldevex.listingdetails.tasks;

import android.os.AsyncTask;

import com.aldevex.BaseApplication;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.models.ResponseStatus;
import com.aldevex.parsers.ResponseStatusParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends a request-info or request-a-showing form for a listing: POST {base_mra_url}/listings/request
 * with listing_id, mls_number, request_type ("showing" or "info") and the form's entries by their
 * url parameters. The server answers {"status": "success"} or {"status": "error", "error":
 * message}; the callback runs on the main thread.
 */
public class FormSubmitTask extends AsyncTask<Void, Void, Exception>
{
    public interface SubmitCallback
    {
        void onSuccess();

        void onError(Exception exception);
    }

    final String listingId;
    final String mlsNumber;
    final boolean isShowing;
    final Map<String, String> entries;
    final SubmitCallback callback;

    public FormSubmitTask(String listingId, String mlsNumber, boolean isShowing, Map<String, String> entries, SubmitCallback callback)
    {
        this.listingId = listingId;
        this.mlsNumber = mlsNumber;
        this.isShowing = isShowing;
        this.entries = entries;
        this.callback = callback;
    }

    @Override
    protected Exception doInBackground(Void... params)
    {
        // The entries are copied into a new map before the fixed keys are added, so an entry named
        // listing_id, mls_number or request_type is overwritten by them.
        Map<String, String> form = new HashMap<String, String>(entries);
        form.put("listing_id", listingId);
        form.put("mls_number", mlsNumber);
        form.put("request_type", isShowing ? "showing" : "info");
        try
        {
            String url = BaseApplication.getBaseMraUrl() + "/listings/request";
            ResponseStatus status = BaseHttpService.getInstance().request(url, form, BaseHttpService.HttpMethod.POST, new ResponseStatusParser());
            if ("success".equalsIgnoreCase(status.getStatus()))
            {
                return null;
            }
            // A non-success status reports the server's error, else its message, else the generic
            // text; for example {"status":"error"} with neither field gives the generic text.
            String message = status.getError() != null ? status.getError() : status.getMessage();
            return new AldeVexException(message != null ? message : "The request could not be sent. Please try again.");
        }
        catch (IOException | AldeVexException e)
        {
            // Network and parse failures are returned rather than thrown, so they reach onError on
            // the main thread like a server-side error.
            return e;
        }
    }

    @Override
    protected void onPostExecute(Exception error)
    {
        if (error == null)
        {
            callback.onSuccess();
        }
        else
        {
            callback.onError(error);
        }
    }
}
