package com.valbevan.fusionreactor.osgi.fwh.common;

/**
 * This is the default interface that FusionReactor will employ if it finds a class that implements this interface
 * as part of it's start-up process.
 */
public interface IPluginStarter {

	/**
	 * The argument is typed Object, so implementations must cast to whatever instance type they
	 * expect.
	 */
	void start(Object fusionReactorInstance);

}
