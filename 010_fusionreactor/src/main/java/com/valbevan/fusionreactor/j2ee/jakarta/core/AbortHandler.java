/*
 * Ends a monitored request early, either by writing a 503 message page or by sending a 302
 * redirect whose query can carry the tripped limit and details of the original request. abort
 * keeps going when response calls fail, records only whether any failed, and always marks the
 * FusionRequest as aborting. generateRedirectParams builds the query string that the redirect
 * appends.
 */
package com.valbevan.fusionreactor.j2ee.jakarta.core;

import com.valbevan.fusionreactor.j2ee.common.logging.LogHandler;
import com.valbevan.fusionreactor.j2ee.jakarta.filter.FusionReactorResponseWrapper;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

public class AbortHandler {

	/**
	 * Returns true if any response call failed. An abortType other than "message" or "redirect"
	 * only sets the content type before marking the request aborting.
	 */
	public static boolean abort(HttpServletResponse response, String method, String threshold, String actual, boolean manualQueueRemove, FusionRequest fr, String abortType, String abortData, String abortWithParams) {
		boolean anyException = false;
		try {
			response.setContentType("text/html");
		} catch (Exception e) {
			anyException = true;
		}

		if (abortType.equalsIgnoreCase("message")) {
			try {
				//we have nothing to finish, so reset buffers, headers, etc
				response.reset();
				response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			} catch (Exception e) {
				anyException = true;
			}

			try {
				// The body is written only before commit, because a committed response can no
				// longer take it.
				if (!response.isCommitted()) {
					abortData = abortData + "\n\n";
					response.setContentType("text/html; charset=UTF-8");
					response.getWriter().write(abortData);
					if (response instanceof FusionReactorResponseWrapper) {
						((FusionReactorResponseWrapper) response).cpFlushBuffer();
						response.getWriter().close();
					} else {
						response.getWriter().close();
					}
				}
			} catch (IOException ioe) {
				anyException = true;
			}

		} else if (abortType.equalsIgnoreCase("redirect")) {
			try {
				if (!response.isCommitted()) {
					// resetBuffer drops buffered body bytes but keeps headers, unlike reset in the
					// message branch.
					response.resetBuffer();

					if (Boolean.parseBoolean(abortWithParams)) {
						response.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
						// Example: abortData "/busy.html" with method "cpu", threshold "90" and
						// actual "95" gives
						// "/busy.html?detection_method=cpu&threshold_value=90&actual_value=95&source_url=...".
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
			} catch (IOException ioe) {
				anyException = true;
			} catch (IllegalStateException ise) {
				// The writer was already obtained, so the output stream can't be.
				anyException = true;
			}

		}
		// Runs whichever branch was taken and whether or not any step failed.
		fr.setAborting();
		return anyException;
	}

	/**
	 * Only the source URL and the joined parameter string are URL-encoded. The method, threshold
	 * and value are appended as given.
	 */
	private static String generateRedirectParams(FusionRequest fr, String method, String threshold, String value) {
		StringBuffer sb = new StringBuffer();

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

			StringBuffer params = new StringBuffer();
			Map m = fr.getServletRequest().getParameterMap();
			Iterator i = m.keySet().iterator();

			boolean found = false;
			while (i.hasNext()) {
				found = true;
				String key = (String) i.next();
				String[] values = (String[]) m.get(key);
				for (int j = 0; j < values.length; j++) {
					// Each value of a multi-valued parameter gets its own pair, for example
					// a=1&a=2.
					params.append(key).append("=").append(values[j]).append("&");
				}

			}

			if (found) {
				// Drops the trailing '&'. With no parameters, params stays empty and
				// source_url_params= is still appended.
				params.deleteCharAt(params.length() - 1);
			}

			sb.append("source_url_params=").append(URLEncoder.encode(params.toString(), "UTF-8")).append("&");

			sb.append("source_method=").append(fr.getMethod()).append("&");

			// The last pair has no trailing '&'.
			sb.append("start_time=").append(fr.getStartedMillis());

		} catch (UnsupportedEncodingException e) {
			LogHandler.log("reactor", Level.WARNING, "While encoding a redirection parameter: " + e);
		}

		return sb.toString();
	}
}
