package com.aldevex.http;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs one request off the main thread: toRequestParams builds the form-encoded parameters (query
 * string for GET, body otherwise), readResponse reads the body, parseResponse turns it into the
 * result, all in the background. On the main thread onPreResults then gets the result (null on
 * failure), followed by onPostResults, or notifyError when any step threw.
 */
public abstract class BaseWebService extends BaseHttpService
{
    protected static final String TAG = BaseWebService.class.getSimpleName();

    private String url;
    private HttpMethod httpMethod = HttpMethod.GET;
    private WebServiceTask task;

    protected abstract String toRequestParams(Object params);

    protected abstract Object readResponse(HttpURLConnection connection, InputStream inputStream) throws IOException;

    protected abstract Object parseResponse(Object response) throws Exception;

    protected abstract void onPreResults(Object result);

    protected abstract void onPostResults(Object result);

    protected abstract void notifyError(Exception e);

    protected void setUrl(String url)
    {
        this.url = url;
    }

    protected void setHttpMethod(HttpMethod httpMethod)
    {
        this.httpMethod = httpMethod;
    }

    public void execute(Object params)
    {
        task = new WebServiceTask();
        task.execute(params);
    }

    /**
     * False when no task was started, e.g. for a request run on the calling thread.
     */
    public boolean isCancelled()
    {
        return task != null && task.isCancelled();
    }

    protected void appendParam(StringBuilder queryBuilder, String paramName, String paramValue)
    {
        if (queryBuilder.length() > 0)
        {
            queryBuilder.append('&');
        }

        queryBuilder.append(paramName).append('=').append(paramValue);
    }

    private class WebServiceTask extends AsyncTask<Object, Void, Object>
    {
        private Exception error;

        @Override
        protected Object doInBackground(Object... params)
        {
            try
            {
                String requestParams = toRequestParams(params[0]);
                boolean isGet = httpMethod == HttpMethod.GET;
                HttpURLConnection connection = openConnection(new URL(isGet ? url + "?" + requestParams : url), httpMethod);

                if (!isGet)
                {
                    writeBody(connection, requestParams);
                }

                return parseResponse(readResponse(connection, readResponse(connection)));
            }
            catch (Exception e)
            {
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object result)
        {
            onPreResults(result);

            if (error != null)
            {
                notifyError(error);
            }
            else
            {
                onPostResults(result);
            }
        }
    }
}
