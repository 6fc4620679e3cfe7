/*
 * Orders HomeAnnotations by their integer version, ascending or descending according to the
 * constructor's SortOrder. A null annotation sorts before a non-null one when ascending and after
 * it when descending.
 */
package com.aldevex.util.sort;

import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.SortField.SortOrder;

import java.util.Comparator;

/**
 * VersionComparator compares two HomeAnnotations based on their version.
 * 
 * 
 */
public class VersionComparator implements Comparator<HomeAnnotation> {

	@Override
	public int compare(HomeAnnotation ha1, HomeAnnotation ha2) {
		return compareByVersion(ha1, ha2);
	}

	protected boolean descending;

	public VersionComparator(SortOrder sortOrder) {
		descending = sortOrder == SortOrder.DESCENDING;
	}

	public int compareByVersion(HomeAnnotation ha1, HomeAnnotation ha2) {
		if(ha1 == null && ha2 == null) return 0;
		if(ha1 == null) return descending ? 1 : -1;
		if(ha2 == null) return descending ? -1 : 1;

		int version1 = ha1.getVersion();
		int version2 = ha2.getVersion();
		
		// For example, versions 2 and 5 give -1 ascending and 1 descending, and equal versions
		// give 0.
		if(version1 < version2) {
			return descending ? 1 : -1;
		} else if(version1 > version2) {
			return descending ? -1 : 1;
		}
		return 0;

	}

}
