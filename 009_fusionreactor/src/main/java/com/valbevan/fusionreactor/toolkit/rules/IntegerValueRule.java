/*
 * Passes an Integer equal to the configured int; a null argument throws on unboxing.
 */
package com.valbevan.fusionreactor.toolkit.rules;

public class IntegerValueRule implements IRule<Integer> {

    private final int value;

    public IntegerValueRule(int value) {
        this.value = value;
    }

    @Override
    public boolean passes(Integer integer) {
        return value == integer;
    }
}
