/*
 * Combines two rules so that an object passes only when both of them pass.
 */
package com.valbevan.fusionreactor.toolkit.rules;

public class AndRule<T> implements IRule<T> {

    protected IRule<T> left;
    protected IRule<T> right;

    public AndRule(IRule<T> left, IRule<T> right) {
        this.left = left;
        this.right = right;
    }

    @Override
    public boolean passes(T obj) {
        // Short-circuits, so right is never asked when left already fails.
        return left.passes(obj) && right.passes(obj);
    }

}
