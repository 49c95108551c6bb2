/*
 * Combines two rules so that an object passes when either one of them passes.
 */
package com.valbevan.fusionreactor.toolkit.rules;

public class OrRule<T> implements IRule<T> {

    protected IRule<T> left;
    protected IRule<T> right;

    public OrRule(IRule<T> left, IRule<T> right) {
        this.left = left;
        this.right = right;
    }

    @Override
    public boolean passes(T obj) {
        // Short-circuits, so right is never asked once left passes.
        return left.passes(obj) || right.passes(obj);
    }

}
