/*
 * Sorts a list of listings by a SortField, choosing one comparator for each supported field name.
 * getInstance lets an app supply its own subclass through reflection and otherwise returns this
 * default.
 */
package com.aldevex.util;

import com.aldevex.config.AppConfig;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.PropertyField;
import com.aldevex.search.SortField;
import com.aldevex.util.sort.DateComparator;
import com.aldevex.util.sort.ListOrderComparator;
import com.aldevex.util.sort.NumericFieldComparator;
import com.aldevex.util.sort.SentinelComparator;
import com.aldevex.util.sort.VersionComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ListingSorter {
	/**
	 * Protected so that an app-specific subclass can be created by getInstance.
	 */
	protected ListingSorter() { }

	public static ListingSorter getInstance() {
		ListingSorter sorter = null;

		try {
			String className = AppConfig.getInstance().getAppPackage();
			// For app package com.aldevex this loads com.aldevex.util.HomeAnnotationSorter through
			// its public no-argument constructor.
			Class<?> customSorterClass = Class.forName(String.format("%s.util.HomeAnnotationSorter", className));
			// A missing class, a missing public constructor, or a class that is not a
			// ListingSorter all throw here; the exception is swallowed and sorter stays null.
			sorter = (ListingSorter) customSorterClass.getConstructor().newInstance();
		} catch (Exception e) { }

		//Fall back to the default listing sorter implementation if there is no custom sorting class or if it does not extend ListingSorter
		if(sorter == null) {
			sorter = new ListingSorter();
		}
		// Each call repeats the lookup and returns a new instance.
		return sorter;
	}

	public List<HomeAnnotation> sortListings(List<HomeAnnotation> listings, SortField sortingField) {
		if(listings == null || sortingField == null) {
			// Null input comes back as the same reference, unsorted.
			return listings;
		}

		// Sorting a copy leaves the caller's list untouched; an unmatched field name returns this
		// copy in input order.
		List<HomeAnnotation> sortedList = new ArrayList<HomeAnnotation>(listings);
		Comparator<HomeAnnotation> homeAnnotationComparator = null;

		if(sortingField.fieldName.equals(PropertyField.PRICE.getName())) {
			homeAnnotationComparator = new VersionComparator(sortingField.ascending);
		} else if(sortingField.fieldName.equals(PropertyField.SQR_FOOTAGE.getName())) {
			homeAnnotationComparator = new NumericFieldComparator(sortingField.ascending);
		} else if(sortingField.fieldName.equals(PropertyField.MLS_ID.getName())) {
			homeAnnotationComparator = new SentinelComparator(sortingField.ascending);
		} else if(sortingField.fieldName.equals(PropertyField.LISTING_DATE.getName())) {
			homeAnnotationComparator = new DateComparator(sortingField.ascending);
		} else if(sortingField.fieldName.equals(PropertyField.PROPERTY_STATUS.getName())) {
			// The status order comes from config. Without that list no comparator is set, and the
			// copy stays in input order.
			List<String> orderList = AppConfig.getInstance().getStringList("mraPropertyStatusSortOrderList");
			if(orderList != null) {
				homeAnnotationComparator = new ListOrderComparator(orderList);
			}
		}

		if(homeAnnotationComparator != null) {
			// Collections.sort is stable, so listings that compare equal keep their input order.
			Collections.sort(sortedList, homeAnnotationComparator);
		}
		return sortedList;
	}
}
