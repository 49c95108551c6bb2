/*
 * Passes strings that begin with the given prefix; an empty prefix lets every string pass.
 */
package com.valbevan.fusionreactor.toolkit.rules;

public class StringStartsWithRule implements IRule<String> {

    private final String startWith;

    public StringStartsWithRule(String startWith) {
        this.startWith = startWith;
    }

    @Override
    public boolean passes(String className) {
        return className.startsWith(startWith);
    }
}
