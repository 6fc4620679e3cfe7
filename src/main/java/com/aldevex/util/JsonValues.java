package com.aldevex.util;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public final class JsonValues {
	/**
	 * JSON null, null and unparsable text all become 0, so 0 cannot be told apart from a missing
	 * value.
	 */
	public static double toDouble(Object rawValue) {
		if (rawValue == JSONObject.NULL || rawValue == null) {
			return 0;
		}
		if (rawValue instanceof Number) {
			return ((Number)rawValue).doubleValue();
		}
		else {
			try {
				return Double.parseDouble(rawValue.toString());
			}
			catch (NumberFormatException e) {
				return 0;
			}
		}
	}

	public static int toInt(Object rawValue) {
		if (rawValue == JSONObject.NULL || rawValue == null) {
			return 0;
		}
		if (rawValue instanceof Number) {
			// Numbers are truncated, e.g. 3.9 -> 3. Types other than Number or String give 0.
			return ((Number)rawValue).intValue();
		}
		else if (rawValue instanceof String) {
			String strValue = (String)rawValue;
			return parseIntLoose(strValue);
		}
		return 0;
	}

	/**
	 * Keeps only the digits, decimal point and minus sign, e.g. "$1,250" -> 1250. A null or empty string gives 0, and a number
	 * too long for parseInt also gives 0.
	 */
	public static int parseIntLoose(String value) {
		if (value == null || value.length() == 0) {
			return 0;
		}
		boolean usingDouble = value.contains(".");
		//try to scrub off any commas and currency symbols that might have snuck in there...

		//Only keep digits, decimal point and minus sign
		value = value.replaceAll("[^0-9.\\-]+", "");

		try {
			if (usingDouble) {
				return (int)Double.parseDouble(value);
			}
			return Integer.parseInt(value);
		}
		catch (NumberFormatException e) {
			//Something really weird has come up..
			return 0;
		}
	}

	public static String formatCurrency(int value) {
		return "$" + NumberFormat.getIntegerInstance().format(value);
	}

	public static Date toDate(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Date) {
			return (Date)value;
		}
		try {
			// A new formatter is made per call because SimpleDateFormat is not thread-safe. It
			// reads a leading yyyy-MM-dd, ignores trailing text, and returns null on failure.
			return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(value.toString());
		}
		catch (ParseException e) {
		}
		return null;
	}

	public static String toNullableString(Object rawValue) {
		if (rawValue == JSONObject.NULL || rawValue == null) {
			return null;
		}
		String tmp = rawValue.toString();
		// An empty string is treated as missing, the same as null.
		if (tmp.equals("")) {
			return null;
		}
		return tmp;
	}

	/**
	 * Accepts only numbers and integer strings, so "true" gives false.
	 */
	public static boolean toBoolean(Object rawValue) {
		if (rawValue == JSONObject.NULL || rawValue == null) {
			return false;
		}
		if (rawValue instanceof Number) {
			return ((Number)rawValue).intValue() != 0;
		}
		else {
			try {
				return Integer.parseInt(rawValue.toString()) != 0;
			}
			catch (NumberFormatException e) {
				return false;
			}
		}
	}
}
