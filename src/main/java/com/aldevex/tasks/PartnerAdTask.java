/*
 * Requests a partner ad for a placement, size and map area on a worker thread. It then reports
 * success, failure or cancellation to the listener. All request values are fixed in the
 * constructor, so execute takes no arguments.
 */
package com.aldevex.tasks;

import android.os.AsyncTask;

import com.aldevex.apis.mra.MraApiService;
import com.aldevex.apis.mra.model.PartnerAd;

public class PartnerAdTask extends AsyncTask<Void, Void, PartnerAd> {

    public interface PartnerAdListener {
        void onAdLoadCancelled();

        void onAdLoadFailure();

        void onAdLoadSuccess(PartnerAd ad);
    }

    private String adPlacement;
    private int adWidth;
    private int adHeight;
    private double latitude;
    private double longitude;
    /**
     * Latitude and longitude spans, passed to the service along with the latitude and longitude.
     */
    private double latSpan;
    private double lonSpan;

    private PartnerAdListener listener;

    public PartnerAdTask(String adPlacement, int adWidth, int adHeight, double latitude, double longitude,
            double latSpan, double lonSpan, PartnerAdListener listener) {
        this.adPlacement = adPlacement;
        this.adWidth = adWidth;
        this.adHeight = adHeight;
        this.latitude = latitude;
        this.longitude = longitude;
        this.latSpan = latSpan;
        this.lonSpan = lonSpan;
        this.listener = listener;
    }

    @Override
    protected PartnerAd doInBackground(Void... params) {
        return fetchAd(params);
    }

    protected PartnerAd fetchAd(Void... params) {
        MraApiService services = MraApiService.getInstance();
        PartnerAd ad = services.getPartnerAd(adPlacement, adWidth, adHeight, latitude, longitude, latSpan, lonSpan);
        return ad;
    }

    @Override
    protected void onPostExecute(PartnerAd ad) {
        deliverAd(ad);
    }

    protected void deliverAd(PartnerAd ad) {
        if (!isCancelled() && listener != null) {
            // A null ad and one that fails isValid are both reported as a failure.
            if (ad == null || !ad.isValid()) {
                listener.onAdLoadFailure();
            } else {
                listener.onAdLoadSuccess(ad);
            }
        } else if (isCancelled()) {
            listener.onAdLoadCancelled();
        }
    }

}
