/*
 * Fetches share content for the app from the web service, optionally for one agent, and passes it
 * to a listener on the UI thread. fetchShareInfo builds the URL, reads the whole response with
 * readJson and wraps the JSON object. Any network, JSON or service error gives the listener null.
 */
package com.aldevex.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.config.AppConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.models.ShareContent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareAppTask extends AsyncTask<Void, Void, ShareContent> {

    public interface ShareAppListener {
        void onShareInfoLoaded(ShareContent shareInfo);
    }

    public static final String TAG = "h";

    private static final String shareUrlBase = BaseApplication.getBaseMraUrl() + "/info/shareapp/";

    private String agentId;
    private ShareAppListener listener;

    public ShareAppTask(String agentId, ShareAppListener listener) {
        this.agentId = agentId;
        this.listener = listener;
    }

    @Override
    protected ShareContent doInBackground(Void... params) {
        return fetchShareInfo(params);
    }

    protected ShareContent fetchShareInfo(Void... params) {
        try {
            String customerId = AppConfig.getInstance().getString("mraCustomerShortCode");
            // For example, customer code "abc" and agent "42" give the base URL plus
            // "/info/shareapp/abc?agent_id=42". With no agent id, the query is left off.
            String url = shareUrlBase + customerId;
            if (!TextUtils.isEmpty(agentId)) {
                url += "?agent_id=" + agentId;
            }
            BaseHttpService httpService = BaseHttpService.getInstance();
            InputStream response = httpService.getInputStream(url);
            return new ShareContent(readJson(response));
        } catch (IOException | JSONException | AldeVexException ex) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShareContent result) {
        deliverShareInfo(result);
    }

    protected void deliverShareInfo(ShareContent shareInfo) {
        if (listener != null) {
            // Called even when loading failed, so the listener must accept null.
            listener.onShareInfoLoaded(shareInfo);
        }
    }

    /**
     * Reads the whole stream into memory in 4 KB chunks, then decodes it as UTF-8 and trims it
     * before parsing.
     */
    private JSONObject readJson(InputStream inputStream) throws IOException, JSONException {
        JSONObject json = null;
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream bufferedData = new ByteArrayOutputStream();

        try {
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                bufferedData.write(buffer, 0, bytesRead);
            }

            // A stream with no bytes returns null without parsing, while one holding only
            // whitespace throws.
            if (bufferedData.size() > 0) {
                String jsonText = new String(bufferedData.toByteArray(), "UTF-8").trim();
                if (!TextUtils.isEmpty(jsonText)) {
                    json = new JSONObject(jsonText);
                } else {
                    throw new IOException("Web service did not return any JSON data");
                }
            }
        } finally {
            // Closed even when reading or parsing fails.
            inputStream.close();
        }
        return json;
    }

}
