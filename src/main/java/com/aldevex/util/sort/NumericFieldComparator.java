/*
 * Orders HomeAnnotations by their numeric field, ascending or descending according to the
 * constructor's SortOrder. Null annotations come first in ascending order and last in descending
 * order.
 */
package com.aldevex.util.sort;

import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.SortField.SortOrder;

import java.util.Comparator;

/**
 * NumericFieldComparator compares two HomeAnnotations based on their numeric field.
 * 
 * 
 */
public class NumericFieldComparator implements Comparator<HomeAnnotation> {

	@Override
	public int compare(HomeAnnotation ha1, HomeAnnotation ha2) {
		return compareByNumericField(ha1, ha2);
	}

	protected boolean descending;

	public NumericFieldComparator(SortOrder sortOrder) {
		descending = sortOrder == SortOrder.DESCENDING;
	}

	public int compareByNumericField(HomeAnnotation ha1, HomeAnnotation ha2) {
		if(ha1 == null && ha2 == null) return 0;
		if(ha1 == null) return descending ? 1 : -1;
		if(ha2 == null) return descending ? -1 : 1;


		// Any exception thrown while reading the fields is swallowed and the pair is treated as
		// equal, so the sort carries on. Equal values also return 0.
		try {
			int sortField1 = ha1.getNumericField();
			int sortField2 = ha2.getNumericField();

			if(sortField1 < sortField2) {
				return descending ? 1 : -1;
			} else if(sortField1 > sortField2) {
				return descending ? -1 : 1;
			}
		} catch(Exception ex) {
			//ignore
		}
		return 0;

	}

}
