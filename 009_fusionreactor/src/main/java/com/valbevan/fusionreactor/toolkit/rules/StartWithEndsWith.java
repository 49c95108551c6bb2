/*
 * Passes strings that both start with one given string and end with another.
 */
package com.valbevan.fusionreactor.toolkit.rules;

public class StartWithEndsWith implements IRule<String> {

    private final StartsWithRule startWith;
    private final EndWithRule endWith;

    public StartWithEndsWith(String startWith, String endWith) {
        this.startWith = new StartsWithRule(startWith);
        this.endWith = new EndWithRule(endWith);
    }

    @Override
    public boolean passes(String className) {
        // The suffix is checked only when the prefix matches.
        return startWith.passes(className) && endWith.passes(className);
    }
}
