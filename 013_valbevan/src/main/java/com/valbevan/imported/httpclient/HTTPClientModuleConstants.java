package com.valbevan.imported.httpclient;

/**
 * The values a {@link HTTPClientModule} handler returns to steer the processing of a request.
 */
public interface HTTPClientModuleConstants {

	// valid return codes for request handlers

	/** Continue with processing of handlers. */
	int REQ_CONTINUE = 0;

	/** Restart processing with the first handler. */
	int REQ_RESTART = 1;

	/** Start processing with the last response handler. */
	int REQ_SHORT_CIRC = 2;

	/** Return the response in this handler (in resp[0]). */
	int REQ_RESPONSE = 3;

	/** Return the last response to the caller. */
	int REQ_RETURN = 4;

	// valid return codes for the phase 2 response handlers

	/** Continue with processing next. */
	int RSP_CONTINUE = 10;

	/** Continue with next. */
	int RSP_NEXT = 11;

	/** Strip away all other response handlers and start over with a new request. */
	int RSP_REQUEST = 12;

	/** Read the response data. */
	int RSP_READ_DATA = 13;

	/** Return the response as is. */
	int RSP_RETURN = 14;
}
