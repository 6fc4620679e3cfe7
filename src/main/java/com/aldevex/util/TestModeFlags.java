package com.aldevex.util;

import com.aldevex.config.AppConfig;

/**
 * Whether the mortgage test mode is on: the brand config flag mraMortgageTestMode (off when the
 * brand doesn't set it). In test mode LoanCalculator compounds twice a year, defaults to a
 * 25-year term, adds an insurance surcharge to small down payments and charges no PMI.
 */
public final class TestModeFlags
{
    private TestModeFlags()
    {
    }

    public static boolean isEnabled()
    {
        return AppConfig.getInstance().getBoolean("mraMortgageTestMode");
    }
}
