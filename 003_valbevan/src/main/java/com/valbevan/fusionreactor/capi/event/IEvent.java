package com.valbevan.fusionreactor.capi.event;

import java.util.Map;

/**
 * IEvent class used to contain event information
 * 
 */
public interface IEvent
{

	/**
	 * Get the payload of this IEvent
	 * 
	 * @return the payload
	 */
	public abstract Map getPayload();

	/**
	 * get the topic of this IEvent
	 * 
	 * @return the topic
	 */
	public abstract String getTopic();

}
