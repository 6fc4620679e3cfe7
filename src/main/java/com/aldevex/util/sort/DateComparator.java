/*
 * Orders HomeAnnotations by date, ascending or descending according to the SortOrder given to the
 * constructor. A null annotation or null date sorts before non-null values in ascending order and
 * after them in descending order.
 */
package com.aldevex.util.sort;

import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.SortField.SortOrder;

import java.util.Comparator;
import java.util.Date;

/**
 * DateComparator compares two HomeAnnotations based on their date
 * 
 * 
 */
public class DateComparator implements Comparator<HomeAnnotation> {
	
	@Override
	public int compare(HomeAnnotation ha1, HomeAnnotation ha2) {
		return compareByDate(ha1, ha2);
	}

	protected boolean descending;

	public DateComparator(SortOrder sortOrder) {
		descending = sortOrder == SortOrder.DESCENDING;
	}

	/**
	 * Descending flips the sign of each result, and equal dates return 0. For example, an earlier
	 * date1 gives -1 ascending and 1 descending.
	 */
	public int compareByDate(HomeAnnotation ha1, HomeAnnotation ha2) {
		if(ha1 == null && ha2 == null) return 0;
		if(ha1 == null) return descending ? 1 : -1;
		if(ha2 == null) return descending ? -1 : 1;

		Date date1 = ha1.getDate();
		Date date2 = ha2.getDate();
		
		if(date1 == null && date2 == null) return 0;
		if(date1 == null) return descending ? 1 : -1;
		if(date2 == null) return descending ? -1 : 1;
		
		if(date1.before(date2)) {
			return descending ? 1 : -1;
		} else if(date1.after(date2)) {
			return descending ? -1 : 1;
		}
		return 0;
	}

}
