/*
 * Static helpers for commute display: they map a CommuteType to its line and fill color resources,
 * turn a count of quarter-hour steps after 6:00 into 12-hour or 24-hour clock text, and label
 * minute counts. Both time formats use the same offset arithmetic, so one slot number gives the
 * same clock time in either form.
 */
package com.aldevex.commute;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.aldevex.R;
import com.aldevex.commute.constants.CommuteType;

import java.util.Locale;

public class CommuteFormatter {
    private static final String LOG_TAG = "e";

	/**
	 * Drive, Transit and Walk get the first, second and third color.
	 */
	public static int getTypeColor(Context context, CommuteType type) {
		switch (type) {
			case Drive:
				return ContextCompat.getColor(context, R.color.commute_type_one);
			case Transit:
				return ContextCompat.getColor(context, R.color.commute_type_two);
			case Walk:
			default:
				return ContextCompat.getColor(context, R.color.commute_type_three);
		}
	}

	/**
	 * Same mapping as getTypeColor but to the fill variants; any type other than Drive or Transit
	 * falls through to the third fill color.
	 */
	public static int getTypeFillColor(Context context, CommuteType type) {
		switch (type) {
			case Drive:
				return ContextCompat.getColor(context, R.color.commute_type_one_fill);
			case Transit:
				return ContextCompat.getColor(context, R.color.commute_type_two_fill);
			case Walk:
			default:
				return ContextCompat.getColor(context, R.color.commute_type_three_fill);
		}
	}

	/**
	 * Period follows the time on the same line, e.g. quarterHours = 0 gives "6:00 AM".
	 */
	public static String formatTime(int quarterHours) {
		return formatTimeWithPeriod(quarterHours, false);
	}

	/**
	 * quarterHours counts 15-minute steps from 6:00. For quarterHours = 30: (24 + 30) * 15 = 810 minutes, 13:30,
	 * shown as "1:30 PM". Hour 12 stays 12 because only hours above 12 are reduced.
	 */
	public static String formatTimeWithPeriod(int quarterHours, boolean useNewline) {
		int timeInt = (24 + quarterHours) * 15;
		int hrs = timeInt / 60;
		final int dispHrs;
		if (hrs < 13) {
			dispHrs = hrs;
		} else {
			dispHrs = hrs % 12;
		}
		int mins = timeInt % 60;
		// Only hours 0 to 11 count as AM; quarterHours = 24 gives 720 minutes, hour 12, and so
		// "12:00 PM".
		boolean am = hrs / 12 == 0;
		return String.format(Locale.getDefault(), "%d:%02d %s", dispHrs, mins, (useNewline ? "\n" : "") + (am ? "AM" : "PM"));
	}

	/**
	 * Uses the same 6:00 offset. quarterHours = 0 gives "06:00:00".
	 */
	public static String formatTime24Hour(int quarterHours) {
		int timeInt = (24 + quarterHours) * 15;
		int hrs = timeInt / 60;
		int mins = timeInt % 60;
		// Locale.US keeps the digits ASCII whatever the device locale; hours are not wrapped, so
		// quarterHours = 72 gives 1440 minutes and "24:00:00".
		return String.format(Locale.US, "%02d:%02d:00", hrs, mins);
	}

	public static String formatMinutes(int minutes) {
		return String.format(Locale.getDefault(), "%d min", minutes);
	}

	public static float getStrokeWidth() {
		return 3;
	}

}
