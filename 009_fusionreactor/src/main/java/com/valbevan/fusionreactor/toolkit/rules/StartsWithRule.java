/*
 * Passes strings that begin with the configured prefix, using String.startsWith.
 */
package com.valbevan.fusionreactor.toolkit.rules;

/****************************************************************************
 * Rule that passes strings starting with a specific string.
 ******************************************************************************/
public class StartsWithRule implements IRule<String> {

	private final String startWith;

	public StartsWithRule(String startWith) {
		this.startWith = startWith;
	}

	@Override
	public boolean passes(String className) {
		// An empty prefix passes every string; a null className throws NullPointerException.
		return className.startsWith(startWith);
	}
}
