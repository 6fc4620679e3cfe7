package com.aldevex.models;

import org.json.JSONObject;

/**
 * Text for sharing the app, read from {"title":str,"text":str,"html_text":str,"social_text":str}.
 * Absent keys, and a null object (an empty response), read as "".
 */
public class ShareContent extends ApiModel
{
    private String title;
    private String text;
    private String htmlText;
    private String socialText;

    public ShareContent(JSONObject json)
    {
        if (json == null)
        {
            json = new JSONObject();
        }
        title = json.optString("title");
        text = json.optString("text");
        htmlText = json.optString("html_text");
        socialText = json.optString("social_text");
    }

    public String getTitle()
    {
        return title;
    }

    public String getText()
    {
        return text;
    }

    public String getHtmlText()
    {
        return htmlText;
    }

    public String getSocialText()
    {
        return socialText;
    }
}
