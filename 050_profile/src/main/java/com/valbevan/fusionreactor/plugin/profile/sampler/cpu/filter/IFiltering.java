package com.valbevan.fusionreactor.plugin.profile.sampler.cpu.filter;

import java.util.Collection;
import java.util.Set;

/**
 * Contract for filters applied to {@link IFilterableContext} objects.
 *
 */
public interface IFiltering {

	/**
	 * Tells whether filtering applies to the given filterable context.
	 *
	 * @param context
	 *            context
	 * @return <code>true</code> if filtering applies to the given context
	 */
	boolean isFilterable(IFilterableContext context);

	Set<String> getFilters();

	void setFilters(String filterString);

	void setFilters(Collection<String> filters);

	/**
	 * Number of filter matches recorded by isFilterable calls so far.
	 */
	int getFilteredCount();

	String getTitle();

}
