/*
 * Direct calls into LoanCalculator check each payment part against known numbers. A listing built
 * from JSON is then priced with loan settings saved in preferences. The Robolectric runner
 * supplies the application context that those setters and getInterestRate read and write. The
 * slider test checks each tabled pair in both directions.
 */
package com.aldevex.details;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.LoanCalculator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The loan maths of the mortgage widget and calculator: principal and interest, taxes, insurance,
 * HOA dues and PMI, the listing's own taxes and dues, and the sliders' value steps.
 */
@RunWith(RobolectricTestRunner.class)
public class LoanMathTest
{
    final LoanCalculator calculator = LoanCalculator.getInstance();

    /**
     * With a monthly rate of 0.5% over 360 months, 200,000 × 0.005 × 1.005^360 / (1.005^360 − 1) ≈
     * 1199.10. With 20% down on 250,000 the loan is the same 200,000. Tax and insurance are taken
     * on the full price: 3,000 and 1,250 a year, or 250 and 104.17 a month. The zero-rate case is
     * checked separately, because at that rate the annuity formula's divisor is zero.
     */
    @Test
    public void monthlyTotalAddsItsParts()
    {
        // 200,000 at 6% over 30 years
        assertEquals(1199.10, calculator.calculateTotalMonthly(200000, 0, 6, 30, 0, 0, 0, false, false), 0.005);
        // 20% down on 250,000, 1.2% tax and 0.5% insurance a year, 100 HOA dues a month
        assertEquals(1199.10 + 250 + 104.17 + 100, calculator.calculateTotalMonthly(250000, 20, 6, 30, 1.2, 0.5, 100, false, false), 0.01);
        // no interest: the loan spread evenly
        assertEquals(1000, calculator.calculateTotalMonthly(120000, 0, 0, 10, 0, 0, 0, false, false), 1e-9);
    }

    @Test
    public void pmiOnlyUnderTwentyPercentDown()
    {
        // base is the same 10%-down loan with PMI off, so the last assertion isolates PMI as the
        // only difference.
        double base = calculator.calculateTotalMonthly(250000, 10, 6, 30, 0, 0, 0, false, false);
        assertEquals(0, LoanCalculator.calculateMonthlyPmi(250000, 20, 360), 0);
        // 90% loan to value: 0.54% a year over 25 years, 0.49% up to 25; 85%: 0.35%; 97%: 1.15%
        assertEquals(225000 / 12.0 * 0.0054, LoanCalculator.calculateMonthlyPmi(250000, 10, 360), 1e-9);
        assertEquals(225000 / 12.0 * 0.0049, LoanCalculator.calculateMonthlyPmi(250000, 10, 180), 1e-9);
        assertEquals(212500 / 12.0 * 0.0035, LoanCalculator.calculateMonthlyPmi(250000, 15, 360), 1e-9);
        assertEquals(242500 / 12.0 * 0.0115, LoanCalculator.calculateMonthlyPmi(250000, 3, 360), 1e-9);
        // The eighth argument switches PMI on, and PMI is added to the total.
        assertEquals(base + 225000 / 12.0 * 0.0054, calculator.calculateTotalMonthly(250000, 10, 6, 30, 0, 0, 0, true, false), 1e-9);
    }

    @Test
    public void listingPaymentUsesItsTaxesDuesAndTheSavedLoan() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        HomeAnnotation condo = new HomeAnnotation(new JSONObject("{'listingId': 'LK1', 'price': 250000, 'annualTaxes': 3000,"
                + " 'hoaDues': 150.6}"), "Demo");
        // Yearly taxes of 3,000 on a 250,000 price are 1.2%. Dues of 150.6 come back rounded to
        // 151.
        assertEquals(1.2, LoanCalculator.getPropertyTaxPercent(condo), 1e-9);
        assertEquals(151, LoanCalculator.getHoaDues(condo));
        // no taxes given: the default 1.15%
        assertEquals(1.15, LoanCalculator.getPropertyTaxPercent(new HomeAnnotation(new JSONObject("{'price': 250000}"), "Demo")), 1e-9);

        // These setters store the loan settings. calculateMonthlyPayment must combine them with
        // the listing's price, 1.2% tax and 151 in dues, exactly as the spelled-out call does.
        LoanCalculator.setDownPayment(context, 10);
        LoanCalculator.setInterestRate(context, 5);
        LoanCalculator.setLoanTerm(context, 15);
        LoanCalculator.setHomeOwnersInsurance(context, 0.5);
        assertEquals(calculator.calculateTotalMonthly(250000, 10, 5, 15, 1.2, 0.5, 151, false, false),
                calculator.calculateMonthlyPayment(condo), 1e-9);
        // the current rate fetched at start applies until the user picks one
        context.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE).edit().remove("interestRate")
                .putFloat("currentInterestRate", 6.375f).commit();
        // With the user's own rate removed from "APP_PREFS", getInterestRate returns the stored
        // current rate. 6.375 is exact as a float.
        assertEquals(6.375, LoanCalculator.getInterestRate(context), 1e-6);
    }

    @Test
    public void sliderStepsMapBothWays()
    {
        int[][] prices = {{100000, 50}, {600000, 150}, {610000, 151}, {1000000, 190}, {2000000, 210}};
        for (int[] price : prices)
        {
            // Each pair is checked both ways, so every tabled price sits exactly on a step. The
            // pairs 600,000 at 150 and 610,000 at 151 show a step of 10,000 there.
            assertEquals(price[1], LoanCalculator.priceToSliderIndex(price[0]));
            assertEquals(price[0], LoanCalculator.sliderIndexToPrice(price[1]));
        }
        // A price above the highest tabled one still maps to 210, the index of 2,000,000.
        assertEquals(210, LoanCalculator.priceToSliderIndex(3500000));
        int[][] dues = {{1000, 40}, {1500, 45}, {10000, 66}};
        for (int[] due : dues)
        {
            assertEquals(due[1], LoanCalculator.hoaDuesToIndex(due[0]));
            assertEquals(due[0], LoanCalculator.hoaDuesFromIndex(due[1]));
        }
        assertEquals(45, LoanCalculator.downPaymentPercentToIndex(25));
        assertEquals(25, LoanCalculator.downPaymentPercentFromIndex(45), 0);
        assertEquals(20, LoanCalculator.downPaymentPercentFromIndex(40), 0);
        // 6.375 is 51 eighths of a percent.
        assertEquals(51, LoanCalculator.eighthPercentToIndex(6.375));
        assertEquals(5, LoanCalculator.interestRateFromIndex(LoanCalculator.interestRateToIndex(5)), 1e-9);
    }
}
