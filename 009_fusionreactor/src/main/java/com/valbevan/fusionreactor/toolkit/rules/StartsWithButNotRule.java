package com.valbevan.fusionreactor.toolkit.rules;

/****************************************************************************
 * Rule that starts with a specific string but not with a string.
 ******************************************************************************/
public class StartsWithButNotRule implements IRule<String> {

	private final String startWith;
	private final String not;

	public StartsWithButNotRule(String startWith, String not) {
		this.startWith = startWith;
		this.not = not;
	}

	@Override
	public boolean passes(String obj) {
		// The exclusion wins. Start "com.a" with not "com.a.b" rejects "com.a.b.C". An empty not
		// rejects everything.
		return !obj.startsWith(not) && obj.startsWith(startWith);
	}
}
