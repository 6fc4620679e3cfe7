/*
 * Moves HomeAnnotations whose rank equals a sentinel value to the front of a sort. The sentinel is
 * read once from AppPreferences when the comparator is built, so a later change to the preference
 * needs a new comparator.
 */
package com.aldevex.util.sort;

import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.SortField.SortOrder;
import com.aldevex.util.AppPreferences;

import java.util.Comparator;

/**
 * SentinelComparator compares two HomeAnnotations based on their sentinel status
 * 
 * 
 */
public class SentinelComparator implements Comparator<HomeAnnotation> {

	@Override
	public int compare(HomeAnnotation ha1, HomeAnnotation ha2) {
		return compareBySentinel(ha1, ha2);
	}

	protected int sentinel;
	protected boolean descending;

	public SentinelComparator(SortOrder sortOrder) {
		descending = sortOrder == SortOrder.DESCENDING;
		AppPreferences prefs = AppPreferences.getInstance();
		sentinel = prefs.getSentinelValue();
	}

	public int compareBySentinel(HomeAnnotation ha1, HomeAnnotation ha2) {
		if(ha1 == null && ha2 == null) return 0;
		if(ha1 == null) return descending ? 1 : -1;
		if(ha2 == null) return descending ? -1 : 1;

		int sortField1 = ha1.getRank();
		int sortField2 = ha2.getRank();
		
		// Sort order affects only null annotations. Annotations holding the sentinel come first in
		// both orders, and all other pairs compare equal, so a stable sort keeps their existing
		// order.
		if(sortField1 == sentinel && sortField2 == sentinel) return 0;
		if(sortField1 == sentinel) return -1;
		if(sortField2 == sentinel) return 1;
		return 0;
	}

}
