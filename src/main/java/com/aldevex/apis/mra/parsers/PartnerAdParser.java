/*
 * Builds a PartnerAd from a JSON object with an id, link, banner URL and priority. All four fields
 * are read leniently, so missing keys never fail the parse. Only text that is not a JSON object
 * makes it return null.
 */
package com.aldevex.apis.mra.parsers;

import com.aldevex.apis.StreamUtils;
import com.aldevex.apis.mra.model.PartnerAd;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.ResponseHandler;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class PartnerAdParser implements ResponseHandler
{
    public PartnerAdParser()
    {
    }

    @Override
    public Object parse(InputStream inputStream) throws IOException, AldeVexException
    {
        return parsePartnerAd(inputStream);
    }

    public PartnerAd parsePartnerAd(InputStream inputStream)
    {
        // Stays null if the constructor of JSONObject throws, and the empty catch below returns
        // that null without logging anything.
        PartnerAd ad = null;
        try
        {
            String json = StreamUtils.readToString(inputStream);
            JSONObject jobj = new JSONObject(json);

            // optString gives an empty string and optInt gives 0 for absent keys, so an empty
            // object "{}" still produces an ad with blank fields and priority 0.
            String adId = jobj.optString("id");
            String link = jobj.optString("link");
            String bannerUrl = jobj.optString("banner");
            int priority = jobj.optInt("pri");
            ad = new PartnerAd(adId, link, bannerUrl, priority);
        }
        catch (JSONException jex)
        {
        }

        return ad;
    }
}
