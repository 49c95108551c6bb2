/*
 * Passes strings that end with the given suffix; an empty suffix lets every string pass.
 */
package com.valbevan.fusionreactor.toolkit.rules;

public class StringEndsWithRule implements IRule<String> {

    private final String endWith;

    public StringEndsWithRule(String endWith) {
        this.endWith = endWith;
    }

    @Override
    public boolean passes(String className) {
        return className.endsWith(endWith);
    }
}
