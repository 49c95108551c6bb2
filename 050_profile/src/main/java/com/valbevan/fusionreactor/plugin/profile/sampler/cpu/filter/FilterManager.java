package com.valbevan.fusionreactor.plugin.profile.sampler.cpu.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores and aggregates list of {@link IFiltering} which can be used together within the same
 * {@link IFilterableContext} context.
 *
 */
public class FilterManager {
	private List<IFiltering> filters = new ArrayList<IFiltering>();

	public FilterManager() {
	}

	/**
	 * Null filters passed here are skipped by attachFilter.
	 */
	public FilterManager(IFiltering... filtering) {
		super();
		for (IFiltering filter : filtering) {
			this.attachFilter(filter);
		}
	}

	public void attachFilter(IFiltering filter) {
		if (filter == null) {
			return;
		}
		filters.add(filter);
	}

	/**
	 * Tells whether any of the filters can be applied to the given filterable context.
	 *
	 * @param context
	 *            context
	 * @return <code>true</code> if filtering applies to the given context
	 */
	public boolean areFilterable(IFilterableContext context) {
		boolean shallFilter = false;
		for (IFiltering filter : filters) {
			// Uses |= rather than ||, so every filter is evaluated. This matters because filters
			// count their matches as a side effect.
			shallFilter |= filter.isFilterable(context);
		}
		return shallFilter;
	}

	public List<IFiltering> getFilters() {
		return filters;
	}

	public boolean isMissing() {
		return filters.isEmpty();
	}

}
