package com.valbevan.fusionreactor.j2ee.core;

import com.valbevan.fusionreactor.j2ee.filter.FusionReactorResponseWrapper;
import com.valbevan.fusionreactor.j2ee.logging.LogHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.http.HttpServletResponse;

/**
 * Aborts a request following a FR protection event (Memory, Request Duration or Active Request
 * Count).
 * 
 * Depending on the abort type, the request is aborted in one of two ways:
 * 
 * 1. Send a configurable message to the user with status 503. 2. Redirect to a configurable URL,
 * optionally adding parameters describing the event.
 */
public class AbortHandler {

	/**
	 * Returns true if any step threw and was swallowed; fr is marked aborting in every case, even
	 * when nothing could be written. abortType values other than "message" or "redirect" change
	 * only the content type.
	 */
	public static boolean abort(HttpServletResponse response, final String method, final String threshold,
			final String actual, final boolean manualQueueRemove, final FusionRequest fr, String abortType, String abortData, String abortWithParams) {
		boolean anyException = false;
		try {
			response.setContentType("text/html");
		} catch (final Exception e) {
			anyException = true;
		}

		// abortType and abortData must be non-null; a null abortType throws before
		// fr.setAborting() runs.
		if (abortType.equalsIgnoreCase("message")) {
			try {
				// Reset drops headers and buffered output so only the abort text and the 503
				// status reach the client; on a committed response it throws and the status is
				// left as it was.
				response.reset();
				response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			} catch (final Exception e) {
				anyException = true;
				// The response may already be committed and can't be reset.
				// Carry on and try to get the text on the response.
			}

			try
			{
				// Once committed, no body can be added, so the message is skipped but the request
				// is still marked aborting.
				if (!response.isCommitted())
				{
					// Appending to the parameter changes only the local copy of the abort text.
					abortData += "\n\n";
					response.setContentType("text/html; charset=UTF-8");
					response.getWriter().write(abortData);

					// The wrapper's buffer is flushed explicitly before closing, so buffered
					// output reaches the client.
					if (response instanceof FusionReactorResponseWrapper) {
						((FusionReactorResponseWrapper) response).cpFlushBuffer();
						response.getWriter().close();
					} else {
						response.getWriter().close();
					}
				}
			} catch (final IOException ioe) {
				anyException = true;
			}
		} else if (abortType.equalsIgnoreCase("redirect")) {
			try {
				if (!response.isCommitted())
				{
					// Only the body buffer is cleared here; headers set earlier stay, unlike the
					// reset on the message path.
					response.resetBuffer();
	
					// Any value other than a case-insensitive "true", including null, redirects to
					// the bare URL.
					if (Boolean.parseBoolean(abortWithParams)) {
						response.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
	
						// Add a few parameters to the url
						response.setHeader("Location", response.encodeRedirectURL(abortData + "?" + generateRedirectParams(fr, method, threshold, actual)));
	
						if (response instanceof FusionReactorResponseWrapper) {
							((FusionReactorResponseWrapper) response).cpFlushBuffer();
						}
	
						response.getOutputStream().close();
					} else {
						response.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
						response.setHeader("Location", response.encodeRedirectURL(abortData));
	
						if (response instanceof FusionReactorResponseWrapper) {
							((FusionReactorResponseWrapper) response).cpFlushBuffer();
						}
	
						response.getOutputStream().close();
					}
				}
			} catch (final IOException ioe) {
				anyException = true;
			} catch (final IllegalStateException ise) {
				// The writer was already obtained, so the output stream can't be.
				anyException = true;
			}
		}

		fr.setAborting();
		return anyException;
	}

	/**
	 * Builds the query string for the redirect. method, threshold and value are appended
	 * unencoded, so they must already be URL-safe; the source URL and its parameters are each
	 * encoded as one value.
	 */
	private static String generateRedirectParams(final FusionRequest fr, final String method, final String threshold, final String value) {
		final StringBuffer sb = new StringBuffer();
		if (method != null) {
			sb.append("detection_method=").append(method).append("&");
		}
		if (threshold != null) {
			sb.append("threshold_value=").append(threshold).append("&");
		}
		if (value != null) {
			sb.append("actual_value=").append(value).append("&");
		}

		try {
			if (fr.getUrl() != null) {
				sb.append("source_url=").append(URLEncoder.encode(fr.getUrl().toString(), "UTF-8")).append("&");
			}

			final StringBuffer params = new StringBuffer();
			final Map m = fr.getServletRequest().getParameterMap();
			final Iterator i = m.keySet().iterator();
			boolean found = false;
			while (i.hasNext()) {
				found = true;
				final String key = (String) i.next();
				final String[] values = (String[]) m.get(key);
				for (int j = 0; j < values.length; j++) {
					// Keys and values are joined raw here, then encoded as a whole below, so
					// "a=1&b=2" becomes "a%3D1%26b%3D2".
					params.append(key).append("=").append(values[j]).append("&");
				}
			}
			if (found) {
				// Drops the trailing '&'; with no parameters the buffer is empty and is left
				// alone.
				params.deleteCharAt(params.length() - 1);
			}
			sb.append("source_url_params=").append(URLEncoder.encode(params.toString(), "UTF-8")).append("&");
			sb.append("source_method=").append(fr.getMethod()).append("&");
			sb.append("start_time=").append(fr.getStartedMillis());

		} catch (final UnsupportedEncodingException e) {
			// If encoding fails, the fields appended so far are still returned, which can end with
			// a dangling '&'.
			LogHandler.log("reactor", Level.WARNING, "While encoding a redirection parameter: " + e);
		}

		return sb.toString();
	}

}
