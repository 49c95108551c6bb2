package com.valbevan.fusionreactor.plugin.profile.sampler.cpu.filter;

/**
 * Filtering that keeps contexts matching the search criteria and filters out the rest.
 *
 */
public class InvertedFilteringImpl extends FilteringImpl {
	private boolean regexMode = false;

	public InvertedFilteringImpl(String searchCriteria) {
		super(searchCriteria);
	}

	/**
	 * Tells whether filtering applies to the given filterable context. A filter applies when it is
	 * not found inside the context's threadName (or, in regex mode, does not match it). Empty filters
	 * are skipped, and filtering does not apply when any filter matches.
	 *
	 * @param context
	 *            context
	 * @return <code>true</code> if filtering applies to the given context
	 */
	@Override
	public boolean isFilterable(IFilterableContext context) {
		boolean shallFilter = false;
		boolean matched = false;
		for (String filter : filters) {
			if (filter.isEmpty()) {
				continue;
			}
			String threadName = context.getCriteria();
			// Substring mode ignores case. Regex mode uses String.matches, so the pattern must
			// match the whole name.
			if (regexMode && threadName.matches(filter) || !regexMode && threadName.toLowerCase().contains(filter.toLowerCase())) {
				matched = true;
			} else {
				// A single matching filter keeps the context, whatever order the filters are
				// evaluated in. The count grows by one for each filter that does not match.
				filteredCount++;
				shallFilter = true;
			}
		}
		return shallFilter && !matched;
	}

	@Override
	public String getTitle() {
		return "Searched";
	}

	public boolean isRegexMode() {
		return regexMode;
	}

	public void setRegexMode(boolean regexMode) {
		this.regexMode = regexMode;
	}

}
