package com.valbevan.fusionreactor.agent.advice;

import java.lang.reflect.Method;

public abstract class AbstractAdvice implements IAdvice {

    /*
     * Dispatches to finish or error depending on the string passed as proxy.
     */
    @Override
    public Object invoke(Object proxy, Method met, Object[] args) throws Throwable {
        // The proxy must be a String; any other type throws ClassCastException, and strings other
        // than "finish" or "error" are ignored.
        if (((String) proxy).equals("finish")) {
            finish(args);
        } else if (((String) proxy).equals("error")) {
            error(args);
        }
        return null;
    }

    public void start(Object[] args) {
        // NOOP - Override as required
    }


    @Override
    public void finish(Object[] args) {
        // NOOP - Override as required
    }

    @Override
    public void error(Object[] args) {
        // NOOP - Override as required
    }

    /**
     * start runs from the super constructor, before any subclass field initializers, so an
     * override must not rely on subclass fields being set yet.
     */
    public AbstractAdvice(Object[] args) {
        start(args);
    }
}
