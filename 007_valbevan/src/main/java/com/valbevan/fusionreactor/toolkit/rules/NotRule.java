/*
 * Inverts another rule, so an object passes exactly when the wrapped rule rejects it.
 */
package com.valbevan.fusionreactor.toolkit.rules;

public class NotRule<T> implements IRule<T> {

    protected IRule<T> inner;

    public NotRule(IRule<T> inner) {
        this.inner = inner;
    }

    @Override
    public boolean passes(T obj) {
        return !inner.passes(obj);
    }

}
