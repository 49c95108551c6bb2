package com.valbevan.fusionreactor.plugin.jvmti.cf;

import java.util.Collection;

/**
 * The CFML context of a paused frame: its scopes, and expression evaluation in it.
 */
public interface IPageContext {

    /**
     * Evaluates a CFML expression in the page; returns an error text for an empty expression and
     * null when the engine cannot evaluate it.
     */
    Object evaluate(String expression);

    /**
     * The scopes of the page, in display order.
     */
    Collection<IScope> getScopes();
}
