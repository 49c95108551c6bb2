package com.valbevan.fusionreactor.core.semanticlist;

/**
 * Encapsulates details of the result of including or excluding a specific
 * HttpServletRequest from processing.
 */
public class IncludeExcludeListDecision {

	private boolean result;
	private IncludeExcludeRule rule;
	private int listMeaning;

	/**
	 * rule is null when no rule fired, which covers unconfigured lists, empty lists and no match.
	 */
	public IncludeExcludeListDecision(boolean result, IncludeExcludeRule rule, int listMeaning) {
		this.result = result;
		this.rule = rule;
		this.listMeaning = listMeaning;
	}

	/**
	 * Returns true if, according the to list's inclusion settings and rule
	 * results, this request should be included.
	 */
	public boolean getResult() {
		return result;
	}

	/**
	 * Return the IncludeExcludeRule if one was fired.
	 */
	public IncludeExcludeRule getRule() {
		return rule;
	}

	/**
	 * Return true if a rule fired.
	 */
	public boolean ruleFired() {
		return rule != null;
	}

	/**
	 * listMeaning is used only here, to name the list's mode in the text.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();

		buf.append("IncludeExcludeDecision { Meaning: " + IncludeExcludeList.decodeType(listMeaning) + ", Result: " + getResult() + ", Rule: ");
		if (ruleFired()) {
			buf.append(getRule().toString() + " }");
		} else {
			buf.append("None }");
		}

		return buf.toString();
	}
}
