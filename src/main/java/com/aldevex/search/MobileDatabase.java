package com.aldevex.search;

import android.text.TextUtils;

import com.aldevex.config.AppConfig;

/**
 * The on-device property database as the map screen sees it.
 */
public final class MobileDatabase
{
    private MobileDatabase()
    {
    }

    /**
     * True when the app searches the property database (config mraEnableMobileDbBypass off), has
     * an update address (mraGeocodeUpdateUrlBase) and GeocodeUpdater says an update is due.
     */
    public static boolean needsUpdate()
    {
        AppConfig config = AppConfig.getInstance();
        return !config.getBoolean("mraEnableMobileDbBypass")
                && !TextUtils.isEmpty(config.getString("mraGeocodeUpdateUrlBase"))
                && GeocodeUpdater.needsUpdate();
    }
}
