/*
 * Orders HomeAnnotations by the position of their list key in a caller-supplied list, falling back
 * to a case-insensitive comparison of the keys. Null annotations sort after non-null ones.
 */
package com.aldevex.util.sort;

import com.aldevex.search.HomeAnnotation;

import java.util.Comparator;
import java.util.List;

/**
 * ListOrderComparator compares two HomeAnnotations based on the order of their list key.
 * 
 * 
 */
public class ListOrderComparator implements Comparator<HomeAnnotation> {

	@Override
	public int compare(HomeAnnotation ha1, HomeAnnotation ha2) {
		return compareByListOrder(ha1, ha2);
	}

	/**
	 * The list is stored by reference, so later changes to the caller's list affect ordering.
	 */
	List<String> order;

	public ListOrderComparator(List<String> listOrder) {
		order = listOrder;
	}

	public int compareByListOrder(HomeAnnotation ha1, HomeAnnotation ha2) {
		if(ha1 == null && ha2 == null) return 0;
		if(ha1 == null) return 1;
		if(ha2 == null) return -1;

		String listKey1 = ha1.getListKey();
		String listKey2 = ha2.getListKey();

		if(order != null) {				
			int index1 = order.indexOf(listKey1);
			int index2 = order.indexOf(listKey2);

			// Both keys must appear in the list. If either is missing, or the list is null, the
			// keys are compared alphabetically instead. For example, an order of [b, a] puts b
			// before a.
			if(index1 >= 0 && index2 >= 0) {
				if(index1 > index2) {
					return 1;
				} else if(index1 < index2) {
					return -1;
				}
				return 0;
			}
		}

		// fall back on sorting alphabetically on list key
		return listKey1.compareToIgnoreCase(listKey2);
	}

}
