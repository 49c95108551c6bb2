/*
 * Passes strings that end with the configured suffix; an empty suffix passes every string.
 */
package com.valbevan.fusionreactor.toolkit.rules;

public class EndWithRule implements IRule<String> {

    private final String endWith;

    public EndWithRule(String endWith) {
        this.endWith = endWith;
    }

    @Override
    public boolean passes(String className) {
        return className.endsWith(endWith);
    }
}
