package com.aldevex.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.aldevex.StubServerRule;
import com.aldevex.activities.ListingDetailsActionActivity;
import com.aldevex.activities.ListingDetailsActivity;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.LoanCalculator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * With the current rate the app fetched at start, the details screen estimates the monthly
 * payment from the listing's price, taxes and HOA dues, and its mortgage calculator recomputes it
 * for another down payment, PMI included.
 */
@RunWith(RobolectricTestRunner.class)
public class MortgageTest
{
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void paymentFromCurrentRate() throws Exception
    {
        // as the startup service does, off the main thread
        Thread fetch = new Thread(LoanCalculator::fetchCurrentInterestRate);
        fetch.start();
        fetch.join();
        HomeAnnotation listing = DetailsScreen.searchListing(home -> home.getHoaDues() > 0 && home.getAnnualTaxes() > 0);
        ListingDetailsActivity details = DetailsScreen.openLoaded(listing);

        double rate = 6.375;
        double monthly = payment(listing.getPrice() * 0.8, rate) + listing.getAnnualTaxes() / 12 + listing.getHoaDues();
        assertNotNull(DetailsScreen.findText(details, LoanCalculator.currencyFormat.format(monthly) + "/mo"));
        assertNotNull(DetailsScreen.findText(details, "30-year loan at 6.375%, 20.0% down"));

        DetailsScreen.tap(details, "Mortgage calculator");
        Intent intent = shadowOf(details).getNextStartedActivity();
        ListingDetailsActionActivity calculator = Robolectric.buildActivity(ListingDetailsActionActivity.class, intent).setup().get();
        DetailsScreen.layout(calculator);
        assertNotNull(DetailsScreen.findText(calculator, LoanCalculator.currencyFormat.format(monthly) + " per month"));

        // 10% down: a larger loan, and PMI of 0.54% a year on it
        View label = DetailsScreen.findText(calculator, "Down payment");
        ViewGroup row = (ViewGroup) label.getParent();
        ViewGroup content = (ViewGroup) row.getParent();
        SeekBar downPayment = (SeekBar) content.getChildAt(content.indexOfChild(row) + 1);
        shadowOf(downPayment).getOnSeekBarChangeListener().onProgressChanged(downPayment, 20, true);
        double loan = listing.getPrice() * 0.9;
        double withPmi = payment(loan, rate) + loan / 12 * 0.0054 + listing.getAnnualTaxes() / 12 + listing.getHoaDues();
        assertNotNull(DetailsScreen.findText(calculator, LoanCalculator.currencyFormat.format(withPmi) + " per month"));
        assertTrue(DetailsScreen.findText(calculator, "10.0% (" + LoanCalculator.currencyFormat.format(listing.getPrice() * 0.1) + ")") != null);
    }

    /** Principal and interest of a 30-year loan at a yearly rate, paid monthly. */
    static double payment(double loan, double ratePercent)
    {
        double r = ratePercent / 100 / 12;
        double growth = Math.pow(1 + r, 360);
        return loan * r * growth / (growth - 1);
    }
}
