package com.valbevan.fusionreactor.agent.advice;

import java.lang.reflect.InvocationHandler;

/**
 * Extends InvocationHandler so an advice can also be called reflectively through invoke.
 */
public interface IAdvice extends InvocationHandler {
	/**
	 * Start an advice.
	 */
	public void start(Object[] arguments);

	/**
	 * Used to close the advice.
	 */
	public void finish(Object[] arguments);

	/**
	 * Called when the advised method has ended with an exception being thrown.
	 */
	public void error(Object[] arguments);
}
