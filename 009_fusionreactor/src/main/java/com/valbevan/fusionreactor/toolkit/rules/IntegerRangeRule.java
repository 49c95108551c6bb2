/*
 * Passes integers between low and high, bounds included or excluded by the inclusive flag.
 */
package com.valbevan.fusionreactor.toolkit.rules;

public class IntegerRangeRule implements IRule<Integer> {

    private final int low;
    private final int high;
    private final boolean inclusive;

    public IntegerRangeRule(int low, int high, boolean inclusive) {
        this.low = low;
        this.high = high;
        this.inclusive = inclusive;
    }

    @Override
    public boolean passes(Integer integer) {
        if (inclusive) {
            // Example: low 1, high 3 passes 1, 2 and 3 here, but only 2 when exclusive.
            return integer >= low && integer <= high;
        } else {
            return integer > low && integer < high;
        }
    }
}
