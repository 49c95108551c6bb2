package com.valbevan.fusionreactor.capi.event;

/**
 * A standard event handler interface to be used for subscribing to notification events.
 *
 */
public interface IEventHandler
{

	/**
	 * Handle the event passed in
	 *
	 * @param event an IEvent to handle
	 */
	public abstract void handleEvent(IEvent event);

}
