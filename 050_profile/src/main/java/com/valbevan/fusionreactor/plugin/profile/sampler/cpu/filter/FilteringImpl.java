package com.valbevan.fusionreactor.plugin.profile.sampler.cpu.filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Offers filtering where filters are represented by plain text parts.
 *
 */
public class FilteringImpl implements IFiltering {
	protected Set<String> filters = new HashSet<String>();
	protected int filteredCount;

	public FilteringImpl() {
	}

	public FilteringImpl(String filterString) {
		super();
		setFilters(filterString);
	}

	/**
	 * Tells whether filtering applies to the given filterable context. A filter applies when it is
	 * found inside some context's threadName. Empty filters are skipped.
	 *
	 * @param context
	 *            context
	 * @return <code>true</code> if filtering applies to the given context
	 */
	@Override
	public boolean isFilterable(IFilterableContext context) {
		boolean shallFilter = false;
		for (String filter : filters) {
			if (filter.isEmpty()) {
				continue;
			}
			// Case-sensitive substring match against the context's criteria.
			if (context.getCriteria().contains(filter)) {
				// Counted once per matching filter, so a context that matches two filters adds 2.
				filteredCount++;
				shallFilter = true;
			}
		}
		return shallFilter;
	}

	@Override
	public Set<String> getFilters() {
		return filters;
	}

	/**
	 * Filters are parsed from the input string. A comma is used as separator in order to parse
	 * filters from input.
	 */
	@Override
	public void setFilters(String filterString) {
		// An empty string adds nothing. Otherwise the parsed filters are added to the existing
		// ones, not swapped in.
		if (filterString.isEmpty()) {
			return;
		}
		// Parts are not trimmed. For example, "a, b" yields "a" and " b".
		Collections.addAll(filters, filterString.split(","));
	}

	/**
	 * Replaces the current filters with the given strings. Useful for bulk filtering.
	 *
	 * @param filters
	 *            filters
	 */
	@Override
	public void setFilters(Collection<String> filters) {
		this.filters.clear();
		this.filters.addAll(filters);
	}

	@Override
	public int getFilteredCount() {
		return filteredCount;
	}

	@Override
	public String getTitle() {
		return "Filtered";
	}

	/**
	 * Returns a list of {@link IFilterableContext} instances that get filtered by the given set of
	 * filters.
	 *
	 * @param criteria
	 *            filtering criteria
	 * @param unfiltered
	 *            a list of threads to be filtered
	 * @return filtered set of threads that apply to the criteria (filters list)
	 */
	public static <T extends IFilterableContext> List<T> getFiltered(IFiltering criteria, List<T> unfiltered) {
		List<T> result = new ArrayList<T>();
		for (T context : unfiltered) {
			if (criteria.isFilterable(context)) {
				result.add(context);
			}
		}
		return result;
	}

}
