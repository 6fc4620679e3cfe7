/*
 * Validates, formats and normalizes North American phone numbers and opens the dialer or SMS app
 * for them. dialPhone and sendSms first check that the device has telephony and show an alert when
 * it has none. showCallOrTextDialog joins the two behind Call and Text buttons and then tells an
 * optional listener which was chosen.
 */
package com.aldevex.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.aldevex.AppResources;
import com.aldevex.BaseApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility functions Phone calls
 */
public class PhoneUtils {
	private static final String TAG = PhoneUtils.class.getSimpleName();


	public static boolean isValidPhoneNumber(String phone, boolean rejectTollFree) {
		if (phone == null) return false;
		//strip out non-digit chars
		phone = phone.replaceAll("\\D+", "");
		// Valid means 10 digits, or 11 digits starting with 1. So "1234567890" fails, because a
		// leading 1 requires 11 digits.
		boolean valid = !TextUtils.isEmpty(phone) && (phone.startsWith("1") ? phone.length() == 11 : phone.length() == 10);
		// Toll-free prefixes are checked with an optional leading 1; "(800) 555-1234" ->
		// "8005551234" is valid but rejected when rejectTollFree is set.
		return valid && (!rejectTollFree || !phone.matches("1?(800|888|877|866|855|844).*"));
	}


	public static boolean isTestAccount(String phone, String email) {
		// email must be non-null, since it is lower-cased before the check.
		return "1234567890".equals(phone) && email.toLowerCase().contains("@mailinator.com");
	}

	/**
	 * Returns true if it appears that the device has a phone
	 */
	public static boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)BaseApplication.getAppSystemService(Context.TELEPHONY_SERVICE);
		// Same test as checkPhoneAvailable, but with no dialog.
		return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}


	public static String formatPhoneNumber(String phoneNumber) {
		if (TextUtils.isEmpty(phoneNumber)) {
			return phoneNumber;
		}
		else {
			//strip out non-digit chars and spaces
			phoneNumber = phoneNumber.replaceAll("\\D+", "");
			// Drops the first digit whatever it is, e.g. "1-555-123-4567" -> "(555) 123-4567".
			// Twelve or more digits leave more than 10 and come back as bare digits.
			if (phoneNumber.length() > 10) {
				//Strip out the leading 1 in case there is one.
				phoneNumber = phoneNumber.substring(1);
			}
			if (phoneNumber.length() == 10) {
				String area = phoneNumber.substring(0, 3);
				String exchange = phoneNumber.substring(3, 6);
				String number = phoneNumber.substring(6, 10);
				return "(" + area + ") " + exchange + "-" + number;
			}
			else {
				//we won't format this
				return phoneNumber;
			}
		}
	}


	public static String normalizePhoneNumber(String rawPhone) {
		String digits = rawPhone.replaceAll("[^0-9]", "");
		// Group 2 is a 5–6 digit short code; groups 3–5 are area, exchange and line after an
		// optional 1. Example: "(555) 123-4567" -> "+15551234567", "12345" -> "12345"; anything
		// else returns the raw input unchanged. rawPhone must be non-null.
		Pattern phonePattern = Pattern.compile("^(([0-9]{5,6})|1?([0-9]{3})([0-9]{3})([0-9]{4}))$");
		Matcher matcher = phonePattern.matcher(digits);
		if (matcher.find()) {
			String shortCode = matcher.group(2);
			String areaCode = matcher.group(3);
			String exchangeCode = matcher.group(4);
			String number = matcher.group(5);
			if (shortCode != null) {
				//Short code special case no prefixing
				return shortCode;
			} else if (areaCode != null && exchangeCode != null && number != null) {
				//Standard 10 digit US phone number - prefix a 1
				return "+1" + areaCode + exchangeCode + number;
			}
		}

		return rawPhone;
	}


	public static void dialPhone(Context context, String rawPhoneNumber) {
		if (context == null || rawPhoneNumber == null || !checkPhoneAvailable(context, true)) {
			return;
		}
		String phoneNumber = normalizePhoneNumber(rawPhoneNumber);
		// ACTION_DIAL only fills in the dialer and does not place the call.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null));
		context.startActivity(intent);
	}


	public static void sendSms(Context context, String rawPhoneNumber) {
		if (context == null || rawPhoneNumber == null || !checkPhoneAvailable(context, false)) {
			return;
		}
		String phoneNumber;
		// A missing SMS app is printed and otherwise ignored.
		try {
			phoneNumber = normalizePhoneNumber(rawPhoneNumber);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", phoneNumber, null));
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Prompt the user if they want to call or text
	 */
	public static void promptCallOrText(Context context, String phoneNumber, CallOrTextListener callback) {
		String title = context.getString(AppResources.StringResources.call_or_text_title);
		showCallOrTextDialog(context, title, phoneNumber, callback);
	}


	public interface CallOrTextListener {
		void onCall(String phoneNumber);

		void onText(String phoneNumber);
	}


	/**
	 * Produces a dialog with Call and Text buttons
	 */
	public static void showCallOrTextDialog(final Context context, String title, final String phoneNumber, final CallOrTextListener callback) {
		// Nothing is shown and the listener never fires for a null context or number.
		if (context == null || phoneNumber == null) {
			return;
		}
		Resources resources = context.getResources();
		String msg = resources.getString(AppResources.StringResources.call_or_text_messsage);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setMessage(msg)
				.setPositiveButton(AppResources.StringResources.call_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int id) {
						//button pressed
						PhoneUtils.dialPhone(context, phoneNumber);
						if (callback != null) {
							callback.onCall(phoneNumber);
						}
					}
				}).setNegativeButton(AppResources.StringResources.sms_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int id) {
						//button pressed
						PhoneUtils.sendSms(context, phoneNumber);
						if (callback != null) {
							callback.onText(phoneNumber);
						}
					}
				});
		builder.show();
	}


	/**
	 * Pop up an alert if there is no phone
	 */
	static boolean checkPhoneAvailable(Context context, boolean callMode) {
		boolean phoneAvailable;
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// The callMode flag only picks the alert's wording, calling versus texting.
		if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			new AlertDialog.Builder(context)
					.setTitle(AppResources.StringResources.no_phone_available_title)
					.setMessage(callMode ? AppResources.StringResources.no_phone_available_message : AppResources.StringResources.no_sms_available_message)
					.setNeutralButton(AppResources.StringResources.ok, null)
					.show();
			phoneAvailable = false;
		}
		else {
			phoneAvailable = true;
		}
		return phoneAvailable;
	}
}
