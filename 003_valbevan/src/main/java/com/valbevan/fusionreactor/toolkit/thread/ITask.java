package com.valbevan.fusionreactor.toolkit.thread;

/**
 * Represents an object that can be executed by FusionReactorScheduler 
 * @see FusionReactorScheduler
 * 
 */
public interface ITask {

	/**
	 * Cancel execution of this task.
	 * Once this method has been invoked the runnable object will not execute regardless
	 * of how many times it had run previously
	 */
	public void cancel();
	
}
