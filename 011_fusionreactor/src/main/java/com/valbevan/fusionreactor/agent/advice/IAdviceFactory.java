package com.valbevan.fusionreactor.agent.advice;

/**
 * A factory in charge of creating advice objects.
 */
public interface IAdviceFactory {

    /**
     * Used to return an instance of an advice object.
     *
     * @param proxyObj the arguments describing the advised call
     * @return the advice object
     */
    public IAdvice getAdvice(Object[] proxyObj);

}
