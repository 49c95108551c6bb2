package com.valbevan.fusionreactor.gcs.signal.api.responders;

import com.valbevan.fusionreactor.gcs.signal.api.ex.ImmediateCommandExcecutionException;

import java.util.Map;

/**
 * Response interface used to provide stream responses to the backend. An implementor implements a method
 * <code>respond</code> which will be provided with the name of the command to execute along with a
 * key value map of any parameters associated with the command.
 * @see com.valbevan.fusionreactor.gcs.signal.api.responders.IImmediateCommandResponder
 */
public interface IImmediateCommandStreamResponder extends IImmediateCommandResponderCommon
{
	/**
	 * This method will be invoked by the framework when the backend wishes to acquire one of many responses for a given
	 * command.
	 * @param commandName the name of the command the backend wishes to execute against
	 * @param params      a list of parameters that were specified when the backend sent this information request to the agent.
	 * @return an instance of {@link IImmediateCommandResponseStream} which holds the future responses to this command
	 * 		   request.
	 * @throws ImmediateCommandExcecutionException thrown if there was an issue executing the command to accumulate the 
	 * 											   desired information.
	 */
	IImmediateCommandResponseStream respond(String commandName, Map<String, Object> params)
			throws ImmediateCommandExcecutionException;
}
