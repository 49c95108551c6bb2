/*
 * Immutable result of one list evaluation: the pass or fail outcome, the rule that matched and the
 * list's include or exclude meaning, which toString combines for logging.
 */
package com.valbevan.fusionreactor.j2ee.common.core.semanticlist;

public class IncludeExcludeListDecision {
	
	/**
	 * The pass/fail result
	 */
	private boolean result;
	private IncludeExcludeRule rule;
	private IncludeExcludeType listMeaning;
	
	/**
	 * Create a Decision
	 * @param result the pass/fail decision
	 */
	public IncludeExcludeListDecision(boolean result, IncludeExcludeRule rule,
			IncludeExcludeType listMeaning) {
		this.result = result;
		this.rule = rule;
		this.listMeaning = listMeaning;
	}
	
	public boolean getResult() {
		return result;
	}
	
	public IncludeExcludeRule getRule() {
		return rule;
	}
	
	/**
	 * The rule is null when nothing matched, and also for an unconfigured list or one with no
	 * rules.
	 */
	public boolean ruleFired() {
		return rule != null;
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("IncludeExcludeDecision { Meaning: " + listMeaning + ", Result: " + getResult() + ", Rule: ");
		if(ruleFired()) {
			buf.append(getRule().toString() + " }");
		} else {
			buf.append("None }");
		}
		return buf.toString();
	}

}
