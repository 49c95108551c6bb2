package com.valbevan.fusionreactor.toolkit.rules;

/**
 * The interface for rules
 *
 * @param <T> the type to check
 */
public interface IRule<T> {

    /**
     * <p>
     * Does the object pass the rule
     * </p>
     *
     * @param obj the object to test
     * @return <code>true</code> the object passed the rule
     */
    boolean passes(T obj);
}
