/*
 * Treats a comma-separated list as class-name prefixes: filter converts the class name to display
 * form with NamingUtils and returns true if it starts with any prefix. Entries are not trimmed, so
 * "a, b" yields the prefix " b".
 */
package com.valbevan.fusionreactor.plugin.jvmti.heap;

import com.valbevan.fusionreactor.plugin.jvmti.impl.NamingUtils;

public class HeapHistogramPackageFilter implements IHeapHistogramClassnameFilter {

	private final String[] filters;

	public HeapHistogramPackageFilter(String filterString) {
		filters = filterString.split(",");
	}

	public boolean filter(String classname) {
		for (String filter : filters) {
			String display = NamingUtils.internalToDisplay(classname);
			if(display.startsWith(filter)) {
				return true;
			}
		}
		return false;
	}
}
