/*
 * Maps each filter object to its configuration in a HashMap owned by this instance; adding the
 * same filter again replaces its earlier configuration.
 */
package com.valbevan.fusionreactor.agent.service;

import java.util.HashMap;
import java.util.Map;

public class FilterService {

	private Map<Object, Object> filters;
	
	public FilterService(){
		filters = new HashMap<Object, Object>();
	}
	
	/**
	 * Returns null when the filter was never added or has been removed.
	 */
	public Object getFilterConfig(Object filter ){
		return filters.get(filter);
	}

	public void addFilterConfig(Object filterInstance, Object filterConfig) {
		filters.put(filterInstance, filterConfig);
	}

	public void removeFilterConfig(Object filterInstance) {
		filters.remove(filterInstance);
	}

}
