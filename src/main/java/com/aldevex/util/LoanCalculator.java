/*
 * Turns a home price, down payment, interest rate, term, property tax, insurance, HOA dues and
 * optional PMI into a monthly payment, and keeps the user's calculator inputs in the private
 * "APP_PREFS" preferences. Paired static helpers map each input to and from a slider position,
 * mostly in piecewise bands of different step sizes. A lazily created single instance holds a
 * test-mode flag, read once at construction, which changes the payment periods per year, the
 * default term, a loan surcharge and whether PMI is counted. fetchCurrentInterestRate caches a
 * market rate under "currentInterestRate", and getInterestRate falls back to a value under that
 * key when the user has set none.
 */
package com.aldevex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Looper;

import com.aldevex.BaseApplication;
import com.aldevex.apis.mra.MraApiService;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.search.HomeAnnotation;

import java.io.IOException;
import java.text.DecimalFormat;

public final class LoanCalculator {
	/**
	 * 12 normally and 2 in test mode; calculateTotalMonthly uses it to turn the annual rate into a
	 * monthly-equivalent rate.
	 */
	private final int paymentsPerYear;
	private boolean testMode = false;

	/**
	 * Example: 1250 formats as "$1,250"; fractions are rounded away.
	 */
	public static final DecimalFormat currencyFormat = new DecimalFormat("$###,##0");
	public static final DecimalFormat percentFormatOneDecimal = new DecimalFormat("##0.0'%'");
	public static final DecimalFormat percentFormatTwoDecimals = new DecimalFormat("##0.00'%'");
	public static final DecimalFormat percentFormatThreeDecimals = new DecimalFormat("##0.000'%'");

	private static LoanCalculator instance;

	/**
	 * Static helpers that depend on test mode reach the flag through this instance, so it is
	 * created on their first call.
	 */
	public static LoanCalculator getInstance() {
		if (instance == null) {
			instance = new LoanCalculator();
		}
		return instance;
	}

	private LoanCalculator() {
		testMode = TestModeFlags.isEnabled();
		if (testMode) {
			paymentsPerYear = 2;
		} else {
			paymentsPerYear = 12;
		}
	}

	public boolean isTestMode() {
		return testMode;
	}

	/**
	 * Four bands: $2,000 steps up to $100k (index 0–50), $5,000 steps to $600k (50–150), $10,000
	 * steps to $1M (150–190), then $50,000 steps capped at 210 ($2M). Prices between steps round
	 * down, e.g. 352,000 -> 50 + 252000/5000 = 100.
	 */
	public static int priceToSliderIndex(int price) {
		if (price < 0)
			price = 0;
		if (price <= 100000) {
			return price / 2000;
		}
		else if (price <= 600000) {
			return 50 + (price - 100000) / 5000;
		}
		else if (price <= 1000000) {
			return 150 + (price - 600000) / 10000;
		}
		else {
			return Math.min(210, 190 + (price - 1000000) / 50000);
		}
	}

	/**
	 * Lets callers check whether a stored value still falls on the slider's current step after the
	 * same rounding.
	 */
	public static boolean matchesPriceSliderIndex(int price, int index) {
		return index == priceToSliderIndex(price);
	}

	/**
	 * 0.5% steps up to 20% (index 40), then 1% steps capped at 70 (50%). Example: 12.3 ->
	 * round(24.6) = 25; 25 -> round(45) = 45.
	 */
	public static int downPaymentPercentToIndex(double percent) {
		if (percent < 0)
			percent = 0;
		if (percent <= 20) {
			return (int)Math.round(percent / 0.5);
		}
		else {
			return (int)Math.min(70L, Math.round(40 + (percent - 20)));
		}
	}

	public static boolean matchesDownPaymentPercentIndex(double percent, int index) {
		return index == downPaymentPercentToIndex(percent);
	}

	/**
	 * 0.125% steps capped at 80 (10%). Example: 6.3 -> round(50.4) = 50, which
	 * eighthPercentFromIndex turns back into 6.25.
	 */
	public static int eighthPercentToIndex(double percent) {
		if (percent < 0)
			percent = 0.0;
		return (int)Math.min(80L, Math.round(percent / 0.125));
	}

	public static boolean matchesEighthPercentIndex(double percent, int index) {
		return index == eighthPercentToIndex(percent);
	}

	/**
	 * 0.05% steps capped at 100 (5%).
	 */
	public static int twentiethPercentToIndex(double percent) {
		if (percent < 0)
			percent = 0;
		return (int)Math.min(100L, Math.round(percent / 0.05));
	}

	public static boolean matchesTwentiethPercentIndex(double percent, int index) {
		return index == twentiethPercentToIndex(percent);
	}

	/**
	 * Uses the same 0.05 step with a cap of 200 (10%), the top of the interest rate slider.
	 */
	public static int interestRateToIndex(double percent) {
		if (percent < 0)
			percent = 0;
		return (int)Math.min(200L, Math.round(percent / 0.05));
	}

	public static boolean matchesInterestRateIndex(double percent,
	    int index) {
		return index == interestRateToIndex(percent);
	}

	/**
	 * $25 steps up to $1,000 (index 0–40), $100 steps to $2,000 (40–50), then $500 steps capped at
	 * 66 ($10,000). Example: 1450 -> 40 + 450/100 = 44, which hoaDuesFromIndex maps back to 1400.
	 */
	public static int hoaDuesToIndex(int amount) {
		if (amount < 0)
			amount = 0;
		if (amount <= 1000) {
			return amount / 25;
		}
		else if (amount <= 2000) {
			return 40 + (amount - 1000) / 100;
		}
		else {
			return Math.min(66, 50 + (amount - 2000) / 500);
		}
	}

	public static boolean matchesHoaDuesIndex(int price, int index) {
		return index == hoaDuesToIndex(price);
	}

	public static void setPropertyPrice(Context context, int price) {
		Editor ed = getPreferences(context).edit();
		ed.putInt("propertyPrice", price);
		ed.apply();
	}

	public static int getPropertyPrice(Context context) {
		return getPreferences(context).getInt("propertyPrice", getDefaultPrice());
	}

	/**
	 * Storing a dollar amount removes the stored percent, and setDownPayment does the reverse, so
	 * only one form is kept at a time; getDownPaymentAmount returns -1 when no amount is stored.
	 */
	public static void setDownPaymentAmount(Context context, float amount) {
		Editor ed = getPreferences(context).edit();
		ed.putFloat("downPaymentAmount", amount);
		ed.remove("downPayment");
		ed.apply();
	}

	public static double getDownPaymentAmount(Context context) {
		return getPreferences(context).getFloat("downPaymentAmount", -1);
	}

	public static void setDownPayment(Context context, float percent) {
		Editor ed = getPreferences(context).edit();
		ed.putFloat("downPayment", percent);
		ed.remove("downPaymentAmount");
		ed.apply();
	}

	public static double getDownPayment(Context context) {
		// Falls back to 20% when no percent is stored, including after setDownPaymentAmount
		// removed it.
		return getPreferences(context).getFloat("downPayment", (float)getDefaultDownPaymentPercent());
	}

	public static void setInterestRate(Context context, double rate) {
		Editor ed = getPreferences(context).edit();
		ed.putFloat("interestRate", (float)rate);
		ed.apply();
	}

	public static double getInterestRate(Context context) {
		// Falls back to the cached "currentInterestRate", and to 5.0 when that is absent too.
		return getPreferences(context).getFloat("interestRate", (float)getCachedInterestRate(context));
	}

	public static void setLoanTerm(Context context, int term) {
		Editor ed = getPreferences(context).edit();
		ed.putInt("loanTerm", term);
		ed.apply();
	}

	public static void setPropertyTax(Context context, double tax) {
		Editor ed = getPreferences(context).edit();
		ed.putFloat("propertyTax", (float)tax);
		ed.apply();
	}

	public static void setHomeOwnersInsurance(Context context, double insurance) {
		Editor ed = getPreferences(context).edit();
		ed.putFloat("homeOwnersInsurance", (float)insurance);
		ed.apply();
	}

	public static void setHoaDues(Context context, int hoaDues) {
		Editor ed = getPreferences(context).edit();
		ed.putInt("hoaDues", hoaDues);
		ed.apply();
	}

	public static double getPercentMonthFactor() {
		// Divides an annual percent of price down to monthly dollars: 1.15 * 250000 / 1200 =
		// 239.58.
		return 100.0 * 12;
	}

	public static double getMaxPaymentRatio() {
		return 0.35;
	}

	public static double insuranceRateFromIndex(int i) {
		return 0.05 * i;
	}

	public static double interestRateFromIndex(int i) {
		return 0.05 * i;
	}

	/**
	 * Inverse of downPaymentPercentToIndex; both branches give 20 at index 40, and index 45 gives
	 * 25.
	 */
	public static double downPaymentPercentFromIndex(int i) {
		if (i < 41) {
			return 0.5 * i;
		}
		else {
			return 20 + (i - 40);
		}
	}

	public static double eighthPercentFromIndex(int i) {
		return 0.125 * i;
	}

	/**
	 * Inverse of priceToSliderIndex. Example: index 100 -> 100000 + 50 * 5000 = 350000; index 200
	 * -> 1000000 + 10 * 50000 = 1500000.
	 */
	public static int sliderIndexToPrice(int sliderPosition) {
		if (sliderPosition < 51) {
			return sliderPosition * 2000;
		}
		else if (sliderPosition < 151) {
			return 100000 + (sliderPosition - 50) * 5000;
		}
		else if (sliderPosition < 191) {
			return 600000 + (sliderPosition - 150) * 10000;
		}
		else {
			return 1000000 + (sliderPosition - 190) * 50000;
		}
	}

	public static int hoaDuesFromIndex(int i) {
		if (i < 41) {
			return i * 25;
		}
		else if (i < 51) {
			return 1000 + (i - 40) * 100;
		}
		else {
			return 2000 + (i - 50) * 500;
		}
	}

	/**
	 * Always 12 per year, even when paymentsPerYear is 2 in test mode.
	 */
	public static int yearsToPayments(int years) {
		return years * 12;
	}

	// loan amount after the down payment, with a surcharge for small down payments in test mode
	private static double discountedPrice(double price, double downPaymentPercent, boolean includeDiscount) {
		// Tiers only apply in test mode with includeDiscount set: under 10% down adds 3.6%, under
		// 15% adds 2.4%, under 20% adds 1.8%. Example: 300000 at 10% down -> 270000 * 1.024 =
		// 276480.
		double discountPercent = 0;
		if (getInstance().isTestMode() && includeDiscount) {
			if (downPaymentPercent < 10) {
				discountPercent = 3.6;
			}
			else if (downPaymentPercent < 15) {
				discountPercent = 2.4;
			}
			else if (downPaymentPercent < 20) {
				discountPercent = 1.8;
			}
			else {
				discountPercent = 0;
			}
		}
		return price * (1 - downPaymentPercent / 100) * (1 + discountPercent / 100);
	}

	private static SharedPreferences getPreferences(Context context) {
		// Every stored calculator input lives in this private preferences file.
		return context.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
	}

	private static double getCachedInterestRate(Context context) {
		return getPreferences(context).getFloat("currentInterestRate", 5.0f);
	}

	// loanTerm is the number of monthly payments
	public static double calculateMonthlyPmi(double price, double downPaymentPercent, int loanTerm) {
		int pmiBasisPoints = 0;
		// The 0.800001 threshold treats exactly 20% down as no PMI even with floating-point error.
		// Terms over 300 payments use the higher tier. Basis points / 10000 give an annual rate,
		// split over 12 months of the loan without surcharge. Example: 250000 at 12% down over 360
		// payments: LTV 0.88 -> 54 bp -> 220000 / 12 * 0.0054 = 99.00.
		double ltv = calculateLtv(price, downPaymentPercent);

		if (ltv < 0.800001) {
			return 0;
		}

		if (loanTerm > 300) {
			if (ltv <= .85) {
				pmiBasisPoints = 35;
			} else if (ltv <= .90) {
				pmiBasisPoints = 54;
			} else if (ltv <= .95) {
				pmiBasisPoints = 72;
			} else {
				pmiBasisPoints = 115;
			}
		}
		else {
			if (ltv <= .85) {
				pmiBasisPoints = 30;
			} else if (ltv <= .90) {
				pmiBasisPoints = 49;
			} else if (ltv <= .95) {
				pmiBasisPoints = 67;
			} else {
				pmiBasisPoints = 110;
			}
		}
		double pmiPercent = (pmiBasisPoints) / 10000.0;
		double monthlyPmi = discountedPrice(price, downPaymentPercent, false) / 12 * pmiPercent;
		return monthlyPmi;
	}

	public static double getDefaultPropertyTaxPercent() {
		return 1.15;
	}

	/**
	 * Mixes the listing's price, tax rate and HOA dues with the stored down payment, rate, term
	 * and insurance, leaving out PMI and the test-mode surcharge.
	 */
	public double calculateMonthlyPayment(HomeAnnotation home) {
		return calculateTotalMonthly(
				home.getPrice(),
				getDownPayment(BaseApplication.getInstance()),
				getInterestRate(BaseApplication.getInstance()),
				getLoanTerm(BaseApplication.getInstance()),
				getPropertyTaxPercent(home),
				getHomeOwnersInsurance(BaseApplication.getInstance()),
				getHoaDues(home),
				false,/* exclude the PMI right now */
			    false);/* exlude the discount, just the raw payment */
	}

	/**
	 * loanTerm is in years here and becomes a payment count before it reaches calculateMonthlyPmi.
	 */
	public double calculateTotalMonthly(double price, double downPaymentPercent,
	    double interestRate, int loanTerm, double propertyTaxPercent,
	    double insurancePercent, int hoaDues, boolean isPmiEnabled, boolean includeDiscount) {
		double loanAmount = discountedPrice(price, downPaymentPercent, includeDiscount);

		double pI;
		double monthRate = interestRate / 100 / paymentsPerYear;
		// With 12 payments per year the exponent is 1 and the rate stays rate/12. In test mode 6%
		// becomes (1.03)^(1/6) - 1 ≈ 0.004939.
		monthRate = Math.pow((1+monthRate), paymentsPerYear/12.0)-1;

		int paymentCount = yearsToPayments(loanTerm);
		// Standard annuity formula. Example: 200000 at 0.005 over 360 payments: 1.005^360 ≈
		// 6.0226, so 1000 * 6.0226 / 5.0226 ≈ 1199.10.
		if (monthRate > 0) {
			// I = monthRate, n = paymentCount
			// V = debt size (mortgage amount)
			double denominator = Math.pow((1 + monthRate), paymentCount) - 1;
			pI = (loanAmount * monthRate * Math.pow((1 + monthRate), paymentCount))
			    / (denominator);
		}
		else {
			// At a zero rate the annuity denominator would be 0, so the principal is split evenly.
			pI = loanAmount / paymentCount;
		}

		// No PMI in test mode
		double pmi = calculateMonthlyPmi(price, downPaymentPercent, paymentCount);
		// PMI is always computed but only added when enabled and outside test mode.
		double pmiAmount = isPmiEnabled && !testMode ? pmi : 0;
		// Taxes and insurance are charged on the full price, not the loan amount.
		double propertyTaxes = (propertyTaxPercent * price) / getPercentMonthFactor();
		double homeOwnersInsurance = (price * insurancePercent)
		    / getPercentMonthFactor();

		// hoaDues are already monthly dollars and are added unchanged.
		return pI + propertyTaxes + homeOwnersInsurance + hoaDues + pmiAmount;
	}

	public static int getLoanTerm(Context context) {
		return getPreferences(context).getInt("loanTerm", getDefaultLoanTerm());
	}

	public static int getTestModeOffset() {
		int offset;
		if (getInstance().isTestMode()) {
			offset = 5;
		}
		else {
			offset = 0;
		}
		return offset;
	}

	/**
	 * Used by getLoanTerm when no term is stored.
	 */
	private static int getDefaultLoanTerm() {
		int defaultLoanTerm;
		if (getInstance().isTestMode()) {
			defaultLoanTerm = 25;
		}
		else {
			defaultLoanTerm = 30;
		}
		return defaultLoanTerm;
	}

	private static int getDefaultPrice() {
		return 250000;
	}

	private static int getDefaultDownPaymentPercent() {
		return 20;
	}

	/**
	 * Reads the user's stored dues (default 0); the overload below reads the listing's dues
	 * instead.
	 */
	public static int getHoaDues(Context context) {
		return getPreferences(context).getInt("hoaDues", 0);
	}

	/**
	 * The listing's monthly HOA dues, rounded to whole dollars.
	 */
	public static int getHoaDues(HomeAnnotation home) {
		return (int)Math.round(home.getHoaDues());
	}

	/**
	 * The listing's annual taxes as a percent of its price, or the default rate (1.15%) when
	 * the listing gives no taxes. Example: 3,000 on 250,000 -> 1.2.
	 */
	public static double getPropertyTaxPercent(HomeAnnotation home) {
		double taxPercent;
		double annualTaxes = home.getAnnualTaxes();
		// The price check keeps a zero or missing price from dividing by zero.
		if (annualTaxes != 0 && home.getPrice() > 0) {
			taxPercent = annualTaxes / home.getPrice() * 100;
		}
		else {
			taxPercent = getDefaultPropertyTaxPercent();
		}
		return taxPercent;
	}

	public static double getHomeOwnersInsurance(Context context) {
		return getPreferences(context).getFloat("homeOwnersInsurance", 0);
	}

	public static double getPropertyTax(Context context) {
		return getPreferences(context).getFloat("propertyTax", 0);
	}

	/**
	 * Makes a network request, so calling it on the main thread throws instead. It fetches only
	 * while the key is absent; a zero or negative rate or a caught error leaves the key unset, so
	 * a later call tries again.
	 */
	public static void fetchCurrentInterestRate() {
		boolean onUiThread = Thread.currentThread() == Looper.getMainLooper().getThread();
		if (onUiThread) {
			throw new RuntimeException("getCurrentInterestRate must be called from a background thread");
		}
		SharedPreferences appPrefs = BaseApplication.getAppPrefs();
		if (appPrefs.contains("currentInterestRate")) {
			return;
		}
		try {
			double mortgageRate = MraApiService.getInstance().getMortgageRate();
			if (mortgageRate > 0) {
				SharedPreferences.Editor editor = appPrefs.edit();
				// The service gives a fraction, stored as a percent: 0.0625 becomes 6.25.
				editor.putFloat("currentInterestRate", (float)(mortgageRate * 100));
				editor.apply();
			}
		}
		catch (AldeVexException e) {
		}
		catch (IOException e) {
		}
		catch (IllegalStateException e) {
		}
	}

	/**
	 * Equals 1 - downPaymentPercent/100. A zero price gives NaN, which misses the 0.800001 test
	 * and lands in the top PMI tier, but the PMI is still 0 because the loan base is 0.
	 */
	private static double calculateLtv(double price, double downPaymentPercent) {
		double downPayment = (downPaymentPercent/100)*price;
		return (price - downPayment)/price;
	}

}
