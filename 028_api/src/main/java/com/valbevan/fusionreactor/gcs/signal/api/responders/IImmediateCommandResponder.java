package com.valbevan.fusionreactor.gcs.signal.api.responders;

import com.valbevan.fusionreactor.gcs.signal.api.ex.ImmediateCommandExcecutionException;

import java.util.Map;

/**
 * Response interface used to provide responses to the backend.
 *
 * <p>An implementor implements a method <code>respond</code> which will be provided with the name of
 * the command to execute along with a key value map of any parameters associated with the command.</p>
 */
public interface IImmediateCommandResponder extends IImmediateCommandResponderCommon {

	/**
	 * Key of the command property in the Map of parameters passed to {@link #respond(String, Map)}.
	 */
	String COMMAND_PROPERTY = "CommandProperty";

	/**
	 * This method will be invoked by the framework when the backend wishes to acquire information for a given command.
	 *
	 * @param commandName the name of the command the backend wishes to execute against
	 * @param params a list of parameters that were specified when the backend sent this information request to the agent
	 * @return the response properties that represent the relevant information the backend command wishes to send back.
	 * @throws ImmediateCommandExcecutionException thrown if there was an issue executing the command to accumulate the
	 * 			desired information.
	 */
	Map<String, Object> respond(String commandName, Map<String, Object> params)
			throws ImmediateCommandExcecutionException;
}
