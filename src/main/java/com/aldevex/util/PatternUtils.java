/*
 * Checks a zipcode or MLS number against regex lists read from app config under
 * "mraZipcodePatternList" and "mraMlsPatternList". It returns true when any pattern matches the
 * whole string, and false when the list is absent or nothing matches.
 */
package com.aldevex.util;

import com.aldevex.config.AppConfig;

import java.util.List;
import java.util.regex.Pattern;

public class PatternUtils {
	private static final String TAG = PatternUtils.class.getSimpleName();

	public static boolean matchesZipcodePattern(String zipcode) {
		List<String> patterns = AppConfig.getInstance().getList("mraZipcodePatternList");
		if (patterns != null) {
			for (String pattern : patterns) {
				if (Pattern.matches(pattern, zipcode)) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean matchesMlsPattern(String mlsnum) {
		List<String> patterns = AppConfig.getInstance().getList("mraMlsPatternList");
		if (patterns != null) {
			for (String pattern : patterns) {
				if (Pattern.matches(pattern, mlsnum)) {
					return true;
				}
			}
		}
		return false;
	}
}
