package com.aldevex.apis.mra.model;

import android.text.TextUtils;

/**
 * A partner banner ad: its id, click-through link, banner image url and priority, plus the url it
 * was requested from.
 */
public class PartnerAd
{
    private String id;
    private String link;
    private String bannerUrl;
    private int priority;
    private String requestUrl;

    public PartnerAd(String id, String link, String bannerUrl, int priority)
    {
        this.id = id;
        this.link = link;
        this.bannerUrl = bannerUrl;
        this.priority = priority;
    }

    public String getLink()
    {
        return link;
    }

    public String getBannerUrl()
    {
        return bannerUrl;
    }

    public void setRequestUrl(String requestUrl)
    {
        this.requestUrl = requestUrl;
    }

    /**
     * True when the ad has an id and a banner to show.
     */
    public boolean isValid()
    {
        return !TextUtils.isEmpty(id) && !TextUtils.isEmpty(bannerUrl);
    }
}
