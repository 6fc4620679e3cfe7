package com.aldevex.util;

import android.text.TextUtils;

import com.aldevex.config.AppConfig;
import com.aldevex.search.HomeAnnotation;

/**
 * Whether a listing's action button is offered. Share needs the listing's web page to share;
 * Favorite needs a place to keep favorites: a consumer account (mraVerifyLoginUrl) or agent
 * favorites (mraEnableAgentFavorites).
 */
public final class ButtonUtil
{
    public enum Type
    {
        Share, Favorite
    }

    private ButtonUtil()
    {
    }

    public static boolean isButtonShown(AppConfig config, HomeAnnotation annotation, Type type)
    {
        switch (type)
        {
            case Share:
                return !TextUtils.isEmpty(annotation.getListingUrl());
            case Favorite:
                return config.hasValue("mraVerifyLoginUrl") || config.getBoolean("mraEnableAgentFavorites");
            default:
                return false;
        }
    }
}
