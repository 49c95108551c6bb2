package com.valbevan.imported.httpclient;

import java.io.IOException;

/**
 * This interface describes the required methods for the different "modules"
 * that perform specific tasks like handling redirection or managing cookies.
 * The task undertaken here should be as general as possible. For more specific
 * tasks one should use a higher layer that builds on top of the HTTPClient
 * classes.
 */

public interface HTTPClientModule extends HTTPClientModuleConstants {
	/**
	 * #1 All modules are called here to see if they want to handle the request.
	 * This method is called before the connection is made to the server but after
	 * the ContentLength has been set and the default headers added.
	 *
	 * @param req
	 *            is the request that needs to be serviced.
	 * @param resp
	 *            is a spot where the responses generated internally by this
	 *            handleRequest get placed. Usually, only one slot of the array is
	 *            used. If this method wishes to "eat" the request, then it must
	 *            generate a dummy response here.
	 * @return a flag telling the operation of the module:
	 *         <UL>
	 *         <LI>REQ_CONTINUE Continue with processing of handlers.
	 *         <LI>REQ_RESTART Restart processing with the first handler.
	 *         <LI>REQ_SHORT_CIRC Start processing with the last response handler.
	 *         <LI>REQ_RETURN Return the last response to the caller.
	 *         <LI>REQ_RESPONSE Return the response in this handler (and resp[0].
	 *         which must be set to contain the response).
	 *         </UL>
	 *
	 * @exception IOException
	 *                when an exception occurs communicating to the server
	 * @exception ModuleException
	 *                when an exception happens inside this module.
	 */
	public int requestHandler(Request req, Response[] resp) throws IOException, ModuleException;


	/**
	 * This is called with a temporary response object before connecting out to the
	 * network. It gives a response handler a chance to set up it's state for
	 * reading the response. It should set up the input stream etc, but do no
	 * reading from it. It gets called in the same order as handleRequest; i.e right
	 * to left in the module list.
	 *
	 * @param resp
	 *            the sparsely populated response.
	 * @param req
	 *            the request that was sent.
	 * @exception IOException
	 *                when an exception occurs communicating to the server
	 * @exception ModuleException
	 *                when an exception happens inside this module.
	 */
	public void responsePhase1Handler(Response resp, RoRequest req) throws IOException, ModuleException;


	/**
	 * After all data has been read from a socket, this method is called for the
	 * modules in reverse looking for the first response handler that will take
	 * responsibility for handling the data (decode the input stream). Only one
	 * response handler at a time can do that. The request phase will then be called
	 * for all response handlers in the proper order, starting with the one that was
	 * first registered.
	 * <P>
	 * If a response handler does not find the response phase 2 handler acceptable,
	 * it can return another one insted.
	 * <P>
	 * If no response handler took responsibility for decoding the input stream,
	 * then this method will be called one final time with a null resp_hndlr. This
	 * is to signal the absence of any handler to the response phase 2 handlers of
	 * some installed modules so they can take action (e.g. for logging purposes).
	 * For these calls the return value of this method is always ignored.
	 *
	 * @param resp
	 *            the response that has been read in up to now.
	 * @param req
	 *            the request that was sent.
	 * @return a flag telling whether or not this handler will take responsibility
	 *         of decoding the input stream:
	 *         <UL>
	 *         <LI>RSP_CONTINUE Continue with processing next.
	 *         <LI>RSP_NEXT Continue with next.
	 *         <LI>RSP_REQUEST Strip away all other response handlers and start
	 *         over with a new request.
	 *         <LI>RSP_READ_DATA Read the response data.
	 *         <LI>RSP_RETURN Return the response as is.
	 *         </UL>
	 * @exception IOException
	 *                when an exception occurs communicating to the server
	 * @exception ModuleException
	 *                when an exception happens inside this module.
	 * @see #responsePhase1Handler
	 * @see #responsePhase3Handler
	 * @see #trailerHandler
	 */
	public int responsePhase2Handler(Response resp, Request req) throws IOException, ModuleException;


	/**
	 * This method is like <code>handleResponse</code> except that it is called
	 * from within the input decoding handler. It gets a Response object containing
	 * the fully read in headers and an InputStream that delivers the decoded data
	 * from the server.
	 * <P>
	 * If data is returned in segments, e.g. you unzip the data stream, and you have
	 * to read in a whole segment before you can return any data, then you should
	 * return the data in a writable byte buffer. In this case it is critical that
	 * the last read from <var>resp</var> be for a zero length buffer! I.e. the
	 * method must then read in the whole response, otherwise the connection will be
	 * in an undefined state.
	 * <P>
	 * Before reading data you should check to make sure that no handlers closer to
	 * the client want the request restarted or want to give a different response
	 * handler a try.
	 *
	 * @param resp
	 *            the actual response that has to be read.
	 * @param req
	 *            the request that was sent.
	 * @exception IOException
	 *                when an exception occurs communicating to the server
	 * @exception ModuleException
	 *                when an exception happens inside this module.
	 * @see #responsePhase1Handler
	 * @see #responsePhase2Handler
	 * @see #trailerHandler
	 */
	public void responsePhase3Handler(Response resp, RoRequest req) throws IOException, ModuleException;


	/**
	 * This method is called after the response data has been read. It's job is to
	 * parse the trailer headers that may follow the data. This method gets called
	 * in the same way as responsePhase3Handler does. This method gets called even if
	 * there is no trailer, but TE is "Trailer".
	 *
	 * @param resp
	 *            is the response after phase 3 has been run.
	 * @param req
	 *            the request that was sent.
	 * @exception IOException
	 *                when an exception occurs communicating to the server
	 * @exception ModuleException
	 *                when an exception happens inside this module.
	 */
	public void trailerHandler(Response resp, RoRequest req) throws IOException, ModuleException;
}
