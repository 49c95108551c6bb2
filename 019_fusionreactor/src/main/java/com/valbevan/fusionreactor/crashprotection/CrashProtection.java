package com.valbevan.fusionreactor.crashprotection;

import com.valbevan.fusionreactor.core.FusionRequest;
import com.valbevan.fusionreactor.core.memory.MemorySnapshot;
import com.valbevan.fusionreactor.core.RequestLimiter;
import com.valbevan.fusionreactor.core.LogConfig;
import com.valbevan.fusionreactor.core.Configuration;
import com.valbevan.fusionreactor.instancemanager.StackTraceCapture;
import com.valbevan.fusionreactor.instancemanager.StackTraceDetector;
import com.valbevan.fusionreactor.instancemanager.monitor.MemoryMonitor;
import com.valbevan.fusionreactor.filter.FusionReactorFilter;
import com.valbevan.fusionreactor.html.HtmlUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Provide crash protection functionality.
 *
 */
public abstract class CrashProtection {

	public static long lastAlertTime = 0;
	/**
	 * Epoch milliseconds until which logProtectionState stays quiet; 0 means no quiet period is
	 * running. Only shouldSuppressLog sets it, and a forced dump ignores it.
	 */
	public static long quietUntil = 0;

	/**
	 * One shared controller for the whole process; resetProtection, getController and
	 * handleRunTimeout all act on this same instance.
	 */
	private static ProtectionController protection = new ProtectionController();

	/**
	 * Cached name of the host (used in e-mail alerts).  Only filled in when needed.
	 */
	public static String hostName = null;

	/*
	 * Handles a memory usage that has gone beyond the specified threshold.
	 */
	public static void handleMemoryShortage(HttpServletRequest req,
                                            HttpServletResponse res,
                                            MemorySnapshot info,
                                            long thresholdFreeKb,
                                            boolean silent,
                                            int action,
                                            FusionRequest fusionReq) {
		// The request list is read once, so the e-mail, the statistics line and the log dump all
		// describe the same set of requests, even while requests start and finish meanwhile.
		FusionRequest[] requests = CrashProtection.getRunningRequests();

		/* -- ACTIONS -- */
		if (!silent) {
			// The block counter and the e-mail share one try, so an exception in either is logged
			// and the mail may be skipped. The redirect below sits outside the try and is still
			// sent.
			try {
				/* Perform blocking action (redirect) */
				RequestLimiter.recordMemoryBlock();

				if (Configuration.mailEnabled) {
					String baseMessage = CrashProtection.buildMemoryAlertMessage(req, fusionReq, info, thresholdFreeKb, action, true);
					String message = baseMessage + "\n\n" +
									 CrashProtection.getActionDetail(action, fusionReq) +
									 CrashProtection.buildRunningRequestsSummary(requests);
					sendAlertEmail(message, CrashProtection.buildRunningRequestsDetails(requests));
				}
			} catch (Exception e) {
				Configuration.logError("CrashProtection Request Limit Email Notification error: " + e.toString() + ": " + Configuration.stackTraceOf(e));
			}
			// The redirect query carries thresholdFreeKb as both threshold_value and actual_value.
			CrashProtection.sendRedirect(res,
									     "freemem",
									     "" + thresholdFreeKb,
									     "" + thresholdFreeKb,
                                         fusionReq);
		} else {
			/* No blocking action - just send e-mail */
			try {
				if (Configuration.mailEnabled) {
					/* Perform non-blocking - just an e-mail */
					String baseMessage = CrashProtection.buildMemoryAlertMessage(req, fusionReq, info, thresholdFreeKb, action, true);
					String message = baseMessage + "\n\n" +
									 CrashProtection.getActionDetail(action, fusionReq) +
									 CrashProtection.buildRunningRequestsSummary(requests);
					sendAlertEmail(message, CrashProtection.buildRunningRequestsDetails(requests));
				}
			} catch (Exception e) {
				Configuration.logError("CrashProtection Request Limit Email Notification error: " + e.toString() + ": " + Configuration.stackTraceOf(e));
			}
		}

		/* Update our runtime statistics */
		try {
			// If the freemem setting cannot be read, the event is still logged, with -1 as the
			// limit.
			CrashProtection.logMemoryProtection(action, fusionReq, info.getPercentUsed(), Configuration.settings.getIntValue("crashprotection.freemem"));
		} catch (Exception e) {
			CrashProtection.logMemoryProtection(action, fusionReq, info.getPercentUsed(), -1);
			Configuration.logError("statusMonitor Exception: " + e.getMessage() + " " + Configuration.stackTraceOf(e));
		}

		/* Dump request list */
		CrashProtection.logProtectionState(requests, false);
	}

	/*
	 * Gets an array of requests currently running.
	 */
	public static FusionRequest[] getRunningRequests() {
        // The values are copied while the map's own monitor is held, and callers get a fixed array
        // they can walk without locking. The copy may be empty but is never null.
        synchronized(Configuration.runningRequests) {
        	return (FusionRequest[]) Configuration.runningRequests.values().toArray(new FusionRequest[0]);
        }
    }

	/**
	 * fusionReq must not be null, since getDetails is called on it in both layouts.
	 * includeRequestDetail only chooses between the multi-line (e-mail) layout and the single-line
	 * layout.
	 */
	public static String buildMemoryAlertMessage(HttpServletRequest req,
                                                 FusionRequest fusionReq,
    		                                     MemorySnapshot pmInfo,
                                                 long thresholdFreeKb,
                                                 int action,
                                                 boolean includeRequestDetail) {
		String message;
		if(includeRequestDetail) {
			message = getActionTag(action) + " " +
					  "Crash Protection - Memory Shortage Alert: " +
					  describeMemoryUsage(pmInfo, thresholdFreeKb) +
					  "\n\n" +
					  "Current (Triggering) Request:\n\n" +
					  fusionReq.getDetails();
		} else {
			message = getActionTag(action) + " " +
					  "Crash Protection - Memory Shortage Alert: " +
					  describeMemoryUsage(pmInfo, thresholdFreeKb) +
					  "; Current (Triggering) Request: " + fusionReq.getDetails();
		}
		return message;
	}

	/**
	 * The percentage is taken against the JVM maximum heap (Runtime.maxMemory), not against a
	 * figure from the snapshot. For example, 512 MB used of a 2048 MB maximum reads "25% (512MB)".
	 */
	private static String describeMemoryUsage(MemorySnapshot pmInfo, long thresholdFree) {
		short threshold;
		long max = Runtime.getRuntime().maxMemory() / (1024 * 1024);
		int maxValue = 0;

		try {
			// A setting that cannot be read becomes -1, which is then shown as text instead of a
			// percentage.
			threshold = (short) Configuration.settings.getIntValue("crashprotection.freemem");
		} catch (Exception e) {
			threshold = -1;
		}

		long total = pmInfo.getUsedBytes() / (1024 * 1024);
		// Float division followed by truncation toward zero, so 1023 MB of 2048 MB gives 49.95,
		// shown as 49.
		short used = (short) (((float) total / max) * 100);

		// Locale gives us commas
		NumberFormat nf = NumberFormat.getInstance();

		return "Actual value: " + used + "% (" + nf.format(total) + "MB" +
			   "), Threshold value: " +
			   ((threshold < 0) ? "Was reset during the CP generation" : (threshold + "%")) +
			   " (" + nf.format(thresholdFree) + "MB)";
	}

	public static void handleRequestQuantity(HttpServletRequest req,
                                             HttpServletResponse res,
                                             int thresholdRequests,
                                             boolean silent,
                                             int action,
                                             FusionRequest fusionReq) {
		FusionRequest[] requests = CrashProtection.getRunningRequests();

		/* -- ACTIONS -- */
		if (!silent) {
			try {
				/* Perform blocking action (redirect) */
				RequestLimiter.recordRequestBlock();

				if (Configuration.mailEnabled) {
					/* Send an e-mail too */
					String baseMessage = buildRequestQuantityMessage(req, fusionReq, thresholdRequests, requests, action, true);
					String message = baseMessage + "\n\n" +
							     	 CrashProtection.getActionDetail(action, fusionReq) +
							     	 CrashProtection.buildRunningRequestsList(requests, thresholdRequests);
					String details = CrashProtection.buildRunningRequestsDetails(requests);
					sendAlertEmail(message, details);
				}
			} catch (Exception e) {
				Configuration.logError("CrashProtection Request Limit Email Notification error: " + e.toString() + ": " + Configuration.stackTraceOf(e));
			}

			// The actual value sent on the redirect is the length of the snapshot taken at entry.
			CrashProtection.sendRedirect(res,
										 "requests",
										 "" + thresholdRequests,
										 "" + requests.length,
                                         fusionReq);
		} else {
			/* Purely silent operation here */
			try {
				if (Configuration.mailEnabled) {
					/* Perform non-blocking - just an e-mail */
					String baseMessage = buildRequestQuantityMessage(req, fusionReq, thresholdRequests, requests, action, true);
					String message = baseMessage + "\n\n" +
									 CrashProtection.getActionDetail(action, fusionReq) +
									 CrashProtection.buildRunningRequestsList(requests, thresholdRequests);
					String details = CrashProtection.buildRunningRequestsDetails(requests);
					sendAlertEmail(message, details);
				}
			} catch (Exception e) {
				Configuration.logError("CrashProtection Request Limit Email Notification error: " + e.toString() + ": " + Configuration.stackTraceOf(e));
			}
		}

		/* Update our runtime statistics */
		logRequestProtection(action, fusionReq, requests.length, thresholdRequests);

		/* Dump request list */
		logProtectionState(requests, false);
	}

	public static String buildRequestQuantityMessage(HttpServletRequest req, FusionRequest fusionReq, int thresholdRequests, FusionRequest[] requests, int action, boolean includeRequestDetail) {
		String message;
		if(includeRequestDetail) {
			message = CrashProtection.getActionTag(action) + " " +
					"Crash Protection - Running Request Quantity Alert: Actual value: " +
					requests.length + " requests, threshold value: " +
					thresholdRequests + " requests" +
					"\n\n" +
					"Current (Triggering) Request:\n\n" +
					fusionReq.getDetails();
		} else {
			message = CrashProtection.getActionTag(action) + " " +
					"Crash Protection - Running Request Quantity Alert: Actual value: " +
					requests.length + " requests, threshold value: " +
					thresholdRequests + " requests" +
					"\n\n" +
					"Current (Triggering) Request:\n\n" +
					fusionReq.getDetails();
		}
		return message;
	}

	/* Called to reset the crash protection timeout */
	public static void resetProtection() {
		CrashProtection.protection.reset();
	}
	
	public static ProtectionController getController() {
		return CrashProtection.protection;
	}

	/**
	 * Called when a request has been running longer than the run time threshold.
	 * @param req the HttpServletRequest
	 * @param res the HttpServletResponse
	 * @param fusionReq the FusionRequest for the invocation
	 * @param silent whether the request is left alone and only an e-mail is sent
	 * @param action the action type
	 */
	public static void handleRunTimeout(HttpServletRequest req,
			HttpServletResponse res,
			FusionRequest fusionReq,
			boolean silent,
			int action) {
		FusionRequest[] requests = CrashProtection.getRunningRequests();
		String message;
		// Elapsed run time in milliseconds, counted from the request start.
		long value = System.currentTimeMillis() - fusionReq.getStartTime();
		// The configured timeout in seconds times 1000, so 30 becomes 30000.
		int sec = Configuration.timeoutSeconds * 1000;
		// An override of -1 or below means none. When an override is set, it replaces the
		// threshold, and elapsed time is counted from the last timeout reset instead of from the
		// start.
		if (fusionReq.getTimeoutOverride() > -1) {
			sec = fusionReq.getTimeoutOverride();
			value = System.currentTimeMillis() - fusionReq.getTimeoutResetTime();

			message = CrashProtection.getActionTag(action) + " " +
					  "Crash Protection - Request Run Time Alert: " +
					  "Actual value at detection: " + value + "ms, " +
					  "threshold value (reset by FRAPI call): " + (sec * 1000) + "ms" +
					  "\n" +
					  "\n\nCurrent (Triggering) Request:\n\n" +
					  fusionReq.getDetails();

		} else {
			message = CrashProtection.getActionTag(action) + " " +
					  "Crash Protection - Request Run Time Alert: " +
					  "Actual value at detection: " + value + "ms, " +
					  "threshold value: " + (Configuration.timeoutSeconds * 1000) + "ms" +
					  "\n" +
					  "\n\nCurrent (Triggering) Request:\n\n" +
					  fusionReq.getDetails();
		}

		/* Cancel out the request. */
		protection.cancel();
		/* -- ACTIONS -- */
		if (silent == false) {
			try {
				if (Configuration.mailEnabled) {
					String message1 = message + "\n\n" +
									  CrashProtection.getActionDetail(action, fusionReq) +
									  CrashProtection.buildRunningRequestsSummary(requests);
					sendAlertEmail(message1, CrashProtection.buildRunningRequestsDetails(requests));
				}

				// These calls come after the e-mail inside the same try, so an exception while
				// building or sending the alert leaves the request unmarked. Only the non-silent
				// path marks the request as killed.
				fusionReq.setKilled(true);
				fusionReq.setAction(action);
			} catch (Exception e) {
				Configuration.logError("CrashProtection Request Limit Email Notification error: " + e.toString() + ": " + Configuration.stackTraceOf(e));
			}
		} else {
			/* Silent operation here - send an email */
			try {
				if (Configuration.mailEnabled) {
					String message1 = message + "\n\n" +
									  CrashProtection.getActionDetail(action, fusionReq) +
									  CrashProtection.buildRunningRequestsSummary(requests);
					sendAlertEmail(message1, CrashProtection.buildRunningRequestsDetails(requests));
				}
			} catch (Exception e) {
				Configuration.logError("CrashProtection Request Limit Email Notification error: " + e.toString() + ": " + Configuration.stackTraceOf(e));
			}
		}

		/* -- StatusMonitor Update -- */
		logTimeoutProtection(action, fusionReq, value, sec);

		/* Dump request list */
		logProtectionState(requests, false);
	}

	/*
	 * Builds an abbreviated summary of the running requests.
	 */
	private static String buildRunningRequestsSummary(FusionRequest[] requests) {
		return buildRunningRequestsList(requests, null);
	}

	/*
	 * Builds an abbreviated summary of the running requests with an extra little section indicating the amount of requests already completed.
	 */
	public static String buildRunningRequestsList(FusionRequest[] requests, Integer numberOfRequests) {
		// An empty array prints " None". A null numberOfRequests leaves out the completed line.
		// Otherwise the line appears only when fewer requests are running than the given number: 3
		// running against 10 gives "7 requests already completed."
		String message = "\n\nRunning Requests:\n\n";
		if (requests.length == 0) {
			message += " None\n";
		}
		for (int i = 0; i < requests.length; i++) {
			message += " " + requests[i].getSummary() + "\n";
		}
		if(null!=numberOfRequests && requests.length<numberOfRequests.intValue()) {
			message += (numberOfRequests.intValue()-requests.length)+ " requests already completed.";
		}

		message += "\n**Complete details for all running requests appear after the stack trace below.**";
		return message;
	}

	/*
	 * Builds a detailed summary of the running requests.
	 */
	public static final String buildRunningRequestsDetails(FusionRequest[] requests) {
		// Each request gets its full details followed by a blank line; an empty array prints "
		// None".
		String details = "\n\nRunning Requests (Full Details)\n-------------------------------\n\n";

		if (requests.length == 0) {
			details += " None";
		} else {
			/* Running Requests (Full Details) */
			for (int i = 0; i < requests.length; i++) {
				details += requests[i].getDetails() + "\n\n";
			}
		}
		return details;
	}

	/**
	 * Sends a blocking response for the detected condition.
	 * @param res the HttpServletResponse
	 * @param label the detection method, e.g. "freemem", "requests" etc.
	 * @param threshold the threshold value
	 * @param actual the actual value at the time of detection
	 * @param fusionReq the triggering request
	 */
	public static void sendRedirect(HttpServletResponse res,
			String label,
			String threshold,
			String actual,
            FusionRequest fusionReq) {
		respondWithBlock(res, label, threshold, actual, false, fusionReq);
	}

	/**
	 * Blocks the page with a specified page, or using a crash protection message to give a 503.
	 * @param res the HttpServletResponse
	 * @param label the detection method (e.g. "freemem" or "requests")
	 * @param threshold the threshold that was breached
	 * @param actual the actual value which breached the threshold
	 * @param isTest forces the 503 block response
	 * @param fusionReq the triggering request, whose details are put on the redirect query string
	 */
	public static void respondWithBlock(HttpServletResponse res,
			String label,
			String threshold,
			String actual,
            boolean isTest,
            FusionRequest fusionReq)
    {
        // Set the content type in advance.
		try {
			// The content type is set first, and any failure is ignored, since the response may
			// already be committed.
			res.setContentType("text/html");
		} catch (Exception err) {}

		// blockMode 1, or a test, gives a 503 with blockTarget as the body. blockMode 0 gives a
		// 302 to blockTarget. Any other mode sets only the content type.
		if ((Configuration.blockMode == 1) || isTest) {
			/* Block the page with an informative message. */
			try {
				// reset() throws once the response is committed. That is swallowed here, and the
				// isCommitted check below then skips the body.
				res.reset();
				res.setStatus(java.net.HttpURLConnection.HTTP_UNAVAILABLE);
			} catch (Exception err) {}
			try {
				if (!res.isCommitted()) {
					/* Block the page. */
					final String SP = "\n\n"; /* String separator */
					String message = Configuration.blockTarget + SP;
					// The body is encoded with getBytes(), which uses the platform default
					// charset.
					res.getOutputStream().write(message.getBytes());
					res.flushBuffer();
					// Closing the stream ends the response, so nothing further down the chain can
					// add to the block page.
					res.getOutputStream().close();
				}
			} catch (IOException ioe) {
				FusionReactorFilter.log(ioe);
			}
		} else if (Configuration.blockMode == 0) {
			/* Redirect the page. */
			try {
				if (!res.isCommitted()) {
					// resetBuffer drops any buffered body but keeps the headers already set.
					res.resetBuffer();
					if (Configuration.redirectWithParams) {
						// Put variables on the queryString.
						res.setStatus(java.net.HttpURLConnection.HTTP_MOVED_TEMP);
						// encodeRedirectURL may add a session id to the target before it goes into
						// Location.
						res.setHeader("Location", res.encodeRedirectURL(Configuration.blockTarget + "?" + buildRedirectQuery(fusionReq, label, threshold, actual)));
						res.flushBuffer();
						res.getOutputStream().flush();
						res.getOutputStream().close();
					} else {
						/* Clear the outputstream */
						res.setStatus(java.net.HttpURLConnection.HTTP_MOVED_TEMP);
						res.setHeader("Location", res.encodeRedirectURL(Configuration.blockTarget));
						res.flushBuffer();
						res.getOutputStream().flush();
						res.getOutputStream().close();
					}
				}
			} catch (IOException ioe) {
				FusionReactorFilter.log(ioe);
			}
		}
	}

	/**
	 * Null label, threshold or actual values are left out, and those three are appended as given.
	 * Only source_url and the user parameters are URL-encoded. fusionReq and its servlet request
	 * must not be null.
	 */
	private static String buildRedirectQuery(FusionRequest fusionReq, String label, String threshold, String actual) {
		StringBuffer sb = new StringBuffer();

		/* Add the FusionReactor headers */
		if (label != null) {
			sb.append("detection_method=").append(label).append("&");
		}
		if (threshold != null) {
			sb.append("threshold_value=").append(threshold).append("&");
		}
		if (actual != null) {
			sb.append("actual_value=").append(actual).append("&");
		}

		try {
			if (fusionReq.getUrl() != null) {
				sb.append("source_url=").append(URLEncoder.encode(fusionReq.getUrl().toString(),
                        "UTF-8"))
                    .append("&");
			}

			/*  Add the user's parameters */
			StringBuffer params = new StringBuffer();
			Map<String,String[]> parameters = fusionReq.getServletRequest().getParameterMap();
			Iterator<String> it = parameters.keySet().iterator();
			boolean hasParams = false;
			while (it.hasNext()) {
				hasParams = true;
				String param = it.next();
				String[] values = parameters.get(param);
				for (int i = 0; i < values.length; i++) {
					// User parameters are joined as name=value& pairs, and the whole string is
					// encoded once below. It therefore arrives as a single source_url_params
					// value: a=1&b=2 becomes a%3D1%26b%3D2.
					params.append(param).append("=").append(values[i]).append("&");
				}
			}
			if (hasParams) {
				// Drops the trailing '&' after the last pair.
				params.deleteCharAt(params.length() - 1);
			}
			// source_url_params is always present, with an empty value when the request has no
			// parameters.
			sb.append("source_url_params=").append(URLEncoder.encode(params.toString(), "UTF-8")).append("&");

			sb.append("source_method=").append(fusionReq.getMethod()).append("&");
			sb.append("start_time=").append(fusionReq.getStartTime());

		} catch (java.io.UnsupportedEncodingException e) {
			// UTF-8 is always available on the platform. Still, if an encoding exception occurred,
			// the query would end at the part being built.
			LogConfig.logger.log(Level.WARNING, "While encoding a redirection parameter.", e);
		}

		return sb.toString();
	}

	/*
	 * Checks whether logging is suppressed by the quiet period, starting a new quiet period if not.
	 */
	public static boolean shouldSuppressLog() {
		long now = System.currentTimeMillis();
		Configuration.debug("CrashProt/LRR Enter");
		// A quietUntil of 0 never suppresses. Otherwise, calls up to and including quietUntil are
		// suppressed.
		if (CrashProtection.quietUntil != 0 && now <= CrashProtection.quietUntil) {
			// Exit
			return true;
		}

		/* Update the flags for next time. */
		Configuration.debug("CrashProt/LRR valid to log.");

		// The amount of time to quiet until (if the value is positive).
		long quietTime;

		// Only start a quiet period if the configured minutes are positive.
		if (Configuration.logQuietMinutes > 0) {
			// Minutes to milliseconds: 5 minutes gives 300000 ms. Each call that is allowed to log
			// starts a new window.
			quietTime = Configuration.logQuietMinutes * 60 * 1000;
			CrashProtection.quietUntil = System.currentTimeMillis() + quietTime;
		} else {
			// Non-positive minutes clear the window, so every call logs.
			CrashProtection.quietUntil = 0;
		}

		return false;
	}

	public static void logProtectionState(FusionRequest[] requests, boolean force) {
		long now = System.currentTimeMillis();

		Configuration.debug("CrashProt/LRR Enter");
		// force short-circuits the check, so a forced dump neither waits for the quiet window nor
		// starts a new one.
		if (force || !shouldSuppressLog()) {
			for (int i = 0; i < requests.length; i++) {
				logRequestStatus(requests[i]);
			}

			// Encode the stack trace in suitable format for FusionReactor
			String threadTrace = buildThreadDump(false);

			// Log the thread trace.
			if (StackTraceDetector.tracingMode == StackTraceDetector.JAVA) {
				FusionReactorFilter.log("Thread trace follows:\n" + threadTrace);
			}
			if (CrashProtection.quietUntil > 0) {
			}
		}
	}

	private static void logRequestStatus(FusionRequest fusionReq) {
		logProtectionEvent("RunningRequestsStatus", "NONE", null, null, null, null,
                null, null, null, null, fusionReq);
	}

	private static void logTimeoutProtection(int action, FusionRequest fusionReq, long value, int sec) {
		// Each log helper fills a fixed slot of logProtectionEvent. Memory figures go in slots
		// 1–2, request counts in 3–4, and timeout figures in 5–6.
		logProtectionEvent("TimeoutProtection", getActionCode(action), null, null, null, null, new Long(value), new Integer(sec), null, null, fusionReq);
	}

	public static void logRequestProtection(int action, FusionRequest fusionReq, int actual, int limit) {
		/* Triggering thread information */
		logProtectionEvent("RequestProtection", getActionCode(action), null, null, new Integer(actual),
				new Integer(limit), null, null, null, null, fusionReq);
	}

	public static void logMemoryProtection(int action, FusionRequest fusionReq, int actual, int limit) {
		logProtectionEvent("MemoryProtection", getActionCode(action), new Integer(actual), new Integer(limit),
				null, null, null, null, null, null, fusionReq);
	}

	public static void logStatus(MemoryMonitor pmInfo, String kind, String event, String sampleID) {
		logProtectionEvent(kind, event, null, null, null, null, null,
				null, pmInfo.getStatus(), sampleID, null);
	}
	
	/* ----------- E-MAIL HANDLING  ------------ */
	/**
	 * Sends an e-mail asynchronously to the necessary persons.
	 * @param baseMessage the alert message
	 * @param threadTrace the running request details to append to the e-mail
	 */
	public static final void sendAlertEmail(String baseMessage, String threadTrace) {
        /* No e-mail is sent while the mailer is disabled. */
    	if(AlertMailer.isDisabled()!=false) {
    		return;
    	}
    	
		if (CrashProtection.hostName == null) {
    		// The host name is looked up once and cached. A failed lookup caches "unknown", so it
    		// is never retried.
    		synchronized (CrashProtection.class) {
                try {
                    hostName = InetAddress.getLocalHost().getCanonicalHostName();
                } catch (UnknownHostException ex) {
                    hostName = "unknown";
                }
    		}
    	}
		// Mail is sent only when the mailer is not disabled; the check at the top of this method
		// returns early otherwise.
		AlertMailer alertMailer = new AlertMailer(baseMessage, hostName, threadTrace);
		alertMailer.send();
	}

	/**
	 * Builds a suitably formatted thread trace from those available, for sending
	 * @param cpCommand whether to add full header information for each thread
	 */
	 public static String buildThreadDump(boolean cpCommand)
    {
        StringBuffer retValue = new StringBuffer();

        ThreadGroup currentThreadGroup = Configuration.getThreadGroup();
        Thread[] threadMap;
        Thread currentThread;
        int count;
        int i;

        /* Allocate suitably bounded array */
        count = currentThreadGroup.activeCount();
        // The array is sized at twice the active count to leave room for threads started before
        // enumerate runs. enumerate drops any threads beyond the array length and returns the
        // number it actually stored.
        threadMap = new Thread[count * 2];

        /* Enumerate threads */
        count = currentThreadGroup.enumerate(threadMap, true);

        /* Java or Native traces? */
        if (StackTraceDetector.tracingMode == StackTraceDetector.JAVA)
        {
            for (i = 0; i < count; i++)
            {
                currentThread = threadMap[i];

                // cpCommand adds a header block and a dashed separator for each thread. Without
                // it, each trace is the quoted thread name followed by a blank line.
                if (cpCommand == true)
                {
                    /* Add header information */
                    retValue.append("JVM ID:       ").append(currentThread.getId()).append("\n");
                    retValue.append("Thread ID:    ").append(currentThread.getName()).append("\n");
                    retValue.append("Priority:     ").append(currentThread.getPriority()).append("\n");
                    retValue.append("Hashcode:     ").append(currentThread.hashCode()).append("\n\n");
                }
                else
                {
                    /* Classic Java: thread name only */
                    retValue.append("\"").append(currentThread.getName()).append("\"\n");
                }

                /* Get Stack Trace */
                StackTraceElement[] elements = currentThread.getStackTrace();

                for (int j = 0; j < elements.length; j++)
                {
                    // Without a line number this gives "???".
                    int line = elements[j].getLineNumber();

                    retValue.append(elements[j].getClassName()).append(".").append(elements[j].getMethodName()).append("(").append(elements[j].getFileName()).append(":").append((line > 0 ? line + "" : "???")).append(")");

                    if (elements[j].isNativeMethod())
                    {
                        retValue.append("[Native Method]");
                    }

                    retValue.append("\n");
                }
                if (cpCommand == true)
                {
                    retValue.append("\n-------------------------------------------------------------------------------\n\n");
                }
                else
                {
                    retValue.append("\n"); /* Trace separation */
                }
            }

            /* All threads have dumped states */
            return retValue.toString();
        }
        else if (StackTraceDetector.tracingMode == StackTraceDetector.NATIVE)
        {
            /* -- Call native trace -- */
            StackTraceCapture capture = new StackTraceCapture();
            // This first capture is a probe. Only its failed flag is used, and it decides whether
            // native traces are collected at all.
            capture.capture(threadMap[0]);
            if (capture.failed == false)
            {

                for (i = 0; i < count; i++)
                {
                    currentThread = threadMap[i];

                    /* Add header information */
                    retValue.append("Thread ID:    ").append(currentThread.getName()).append("\n");
                    retValue.append("Priority:     ").append(currentThread.getPriority()).append("\n");
                    retValue.append("Hashcode:     ").append(currentThread.hashCode()).append("\n\n");

                    retValue.append(capture.capture(currentThread));
                    retValue.append("\n-------------------------------------------------------------------------------\n\n");
                }
            }
            else
            {
                retValue.append("FusionReactor was unable to show you the stack trace but an attempt has been made to send\n");
                retValue.append("the stack trace to the console or your runtime log file. Please check there.\n\n");
                retValue.append("This problem may occur for the following reasons:\n\n");
                retValue.append("    1. FusionReactor was unable to capture the stack trace output.\n");
                retValue.append("       Please check your console or runtime logs for the stack trace.\n");
                retValue.append("    2. Your server has been started from the console and not as a service.\n");
                retValue.append("       Please check your console or runtime logs for the stack trace.\n");
                retValue.append("    3. The FusionReactor native library has not loaded correctly.\n");
                retValue.append("       Please check your console or runtime logs for error messages.\n\n\n");
            }

            return retValue.toString();
        }
        else if (StackTraceDetector.tracingMode == StackTraceDetector.UNAVAILABLE)
        {
            return "Stack trace is not supported on this platform (" + StackTraceDetector.vmVendor + ", " + StackTraceDetector.specVersionString + ")";
        }
        else
        {
            return "JVM Native Library state unknown: " + StackTraceDetector.tracingMode;
        }
    }

    /**
     * Gets the FusionReactor status page so that the logs can show where to go.
     */
    public static String getStatusUrl() {
    	// If building the URL fails, url stays null and the result is the string "null".
    	URL url = null;
    	try {
    		if (Configuration.settings.getBoolean("webserver.active", true)) {
    			// With the defaults, the path is "/fusionreactor/" + "fhtml" + "cfm", which gives
    			// /fusionreactor/fhtmlcfm?mode=main on port 8088.
    			url = new URL("http", InetAddress.getLocalHost().getCanonicalHostName(), Configuration.settings.getInt("webserver.port", 8088),
        				Configuration.settings.getString("j2ee.path", "/fusionreactor/") + "fhtml" + Configuration.settings.getString("j2ee.command_suffix", "cfm") + "?mode=main");
    		} else {
        		url = new URL("http", InetAddress.getLocalHost().getCanonicalHostName(),
        				HtmlUtil.buildHtmlUrl("main"));
        	}

        } catch (MalformedURLException e) {
        	FusionReactorFilter.log(e);
			Configuration.logError(e.getMessage());
        } catch (UnknownHostException e) {
        	FusionReactorFilter.log(e);
			Configuration.logError(e.getMessage());
        }
        return String.valueOf(url);
    }

	/*
	 * Triggers a memory shortage without executing a request.
	 */
	public static void triggerMemoryShortage(MemorySnapshot pmInfo, long free) {
		// This alert has no action tag prefix and no triggering request. It always uses action 5,
		// and the event is logged with a null request.
		String base = "Crash Protection - Memory Shortage Alert: " +
			describeMemoryUsage(pmInfo, free);
		FusionRequest[] requests = getRunningRequests();

		/* -- ACTIONS -- */
		if (Configuration.mailEnabled) {
			/* Send the alert email */
			String message =
				base + "\n\n" +
				CrashProtection.getActionDescription(5) +
				CrashProtection.buildRunningRequestsList(requests, Configuration.requestLimit);
			String details = CrashProtection.buildRunningRequestsDetails(requests);

			sendAlertEmail(message, details);
		}

		/* Update our runtime statistics */
		logMemoryProtection(5, null, pmInfo.getPercentUsed(), Configuration.settings.getIntValue("crashprotection.freemem"));

		/* Dump request list */
		logProtectionState(requests, false);
	}

	/**
	 * Logs the message using the FusionReactor info logger, set to the correct level if necessary.
	 * @param message The message to log.
	 */
	public static void logMessage(Level level, String message) {
		// Ensure we can log it.
		if (LogConfig.infoLogger.isLoggable(level)) {
			if (LogConfig.infoLogger!= null) {
				if (LogConfig.infoLogger.getHandlers()== null) {
					LogConfig.infoLogger.addHandler(LogConfig.infoHandler);
				}
			}

			LogConfig.infoLogger.info(message);
		}
	}

	/**
	 * Logs the message using the FusionReactor info logger, set to level INFO.
	 * @param message The message to log.
	 */
	public static void logInfo(String message) {
		logMessage(Level.INFO, message);
	}

	/*
	 * Logs a crash protection event line through the info logger.
	 */
	public static void logProtectionEvent(String kind, String event,
			Integer optional1, Integer optional2, Integer optional3,
			Integer optional4, Long optional5, Integer optional6,
			String msg, String msg2, FusionRequest fusionReq) {
		// A null request is allowed here and is written through formatString in place of the
		// request field.
		String reqAsStr = (fusionReq != null)? fusionReq.toString(): Configuration.formatString("");
		String iID = Configuration.instanceId;

		/* Log the output */
		logInfo(System.currentTimeMillis() + " " + iID + " " + Configuration.getServerId() + " " +
				Configuration.formatString(kind) + " " + Configuration.formatString(event) + " " +
				Configuration.formatInteger(optional1) + " " + Configuration.formatInteger(optional2) + " " +
				Configuration.formatInteger(optional3) + " " + Configuration.formatInteger(optional4) + " " +
				Configuration.formatLong(optional5) + " " +
				Configuration.formatInteger(optional6) + " " + Configuration.formatString(msg) + " " +
				Configuration.formatText(msg2) + " " + reqAsStr);
	}

	/**
	 * Returns a suitable response for an HTTP client (displayed in an HTML message).
	 * This is based on the specified action.
	 * @param action the action (0, 1, 2, 3 etc).
	 * @return a non-null, non-empty string describing this action.
	 */
	public static String getActionDescription(int action) {
		// Action 4 reads the request's run time, and this overload passes a null request. It is
		// therefore rejected here with an explicit message.
		if(action == 4) {
			throw new NullPointerException("You must call the (int, FusionRequest) overload.");
		}
		return getActionDetail(action, null);
	}

	/**
	 * Returns a suitable response for an HTTP client (displayed in an HTML message).
	 * This is based on the specified action.
	 * @param action the action (0, 1, 2, 3 etc).
	 * @param fusionReq the FusionRequest (so that we can find out how long it ran for)
	 * @return a non-null, non-empty string describing this action.
	 */
	public static String getActionDetail(int action, FusionRequest fusionReq) {
		String actionDetail;

		// Action numbers 0–9 must match across getActionDetail, getActionTag, getActionName,
		// getActionCode and isValidAction. Unknown values produce text instead of an exception.
		switch (action) {
			case 0:
				actionDetail = "This request was immediately rejected and did not run.";
				break;

			case 1:
				actionDetail = "This request was queued for " + Configuration.settings.getInt("crashprotection.queue_timeout", 10) + " seconds, but did not run.";
				break;

			case 3:
				actionDetail = "This request has been queued.";
				break;

			case 4:
				// fusionReq must not be null for action 4.
				if(!fusionReq.isAborted()) {
					actionDetail = "This request ran for approximately "+fusionReq.getRunTime()+"ms, and has not yet aborted. "+
								   "Note that if the request is currently waiting within a native system call (such as file access "+
								   "or socket activity) then it will not be possible to kill it.";
				} else {
					actionDetail = "This request ran for approximately "+fusionReq.getRunTime()+"ms, and has been aborted.";
				}
				break;

			case 2:
				actionDetail = "This is for notification only.  No special action was taken on the request.";
				break;

			case 5:
				actionDetail = "This alert indicates a memory shortage and was not triggered by a specific request.";
				break;
				
			case 6:
				actionDetail = "This alert indicates a request which has been killed as a result of a FRAPI call.";
				break;
				
			case 7:
				actionDetail = "This alert indicates a request which has been killed manually.";
				break;
			
			case 8:
				actionDetail = "This alert indicates a request which would not abort after a manual kill was attempted. "+
							   "Note that if the request is currently waiting within a native system call (such as file access "+
							   "or socket activity) then it will not be possible to kill it.";
				break;
		
			case 9:
				actionDetail = "This alert indicates a request which was manually cancelled from the queue.";
				break;
				
			default:
				actionDetail = "Action type " + action + " unknown!";
		}

		return actionDetail;
	}

	/**
	 * Gets a tag which can be used at the start of the email e.g. "[Rejected]", which indicates what the e-mail is about.
	 * @param action the action (0, 1, 2, 3 etc).
	 * @return a non-null, non-empty string describing this action.
	 */
	public static String getActionTag(int action) {
		String actionDetail;

		switch (action) {
			case 0:
				actionDetail = "[Rejected]";
				break;
			case 1:
				actionDetail = "[Queue/Expired]";
				break;
			case 3:
				actionDetail = "[Queued]";
				break;
			case 4:
				actionDetail = "[Timeout/Aborted]";
				break;
			case 2:
				actionDetail = "[Notify]";
				break;
			case 5:
				actionDetail = "[Memory/Shortage]";
				break;
			case 6:
				actionDetail = "[FRAPI/Killed]";
				break;
			case 7:
				actionDetail = "[Manual Kill]";
				break;
			case 8:
				actionDetail = "[Manual Kill Failed]";
				break;
			case 9:
				actionDetail = "[Cancelled]";
				break;

			default:
				actionDetail = "Action type " + action + " unknown!";
		}

		return actionDetail;
	}

	/** Returns a non-localised (hopefully) name for the specified action */
	public static String getActionName(int action) {
		String actionName;
		switch(action) {
			case 0:
				actionName = "Rejected";
				break;
			case 1:
				actionName = "Expired";
				break;
			case 2:
				actionName = "Notify";
				break;
			case 3:
				actionName = "Queued";
				break;
			case 4:
				actionName = "Timeout";
				break;
			case 5:
				actionName = "MemShortage";
				break;
			case 6:
				actionName = "FRAPI Killed";
				break;
			case 7:
				actionName = "Killed Manually";
				break;
			case 8:
				actionName = "Manual Kill Failed";
				break;
			case 9:
				actionName = "Cancelled";
				break;
			default:
				actionName = "Action type "+action+" unknown!";
				break;
		}
		return actionName;
	}

	/**
	 * Gets a simple code for the current action.
	 * @param action the action (0, 1, 2, 3, 4 etc).
	 * @return a non-null, non-empty string with the action code.
	 */
	public static String getActionCode(int action) {
		String actionCode;

		switch (action) {
			case 0:
				actionCode = "REJECTED";
				break;
			case 1:
				actionCode = "EXPIRED";
				break;
			case 3:
				actionCode = "QUEUED";
				break;
			case 4:
				actionCode = "ABORT";
				break;
			// Actions 5 and 2 both log as NOTIFY, so only the event kind ("MemoryProtection")
			// separates a memory shortage from a plain notify in the log.
			case 5:
				actionCode = "NOTIFY";
				break;
			case 2:
				actionCode = "NOTIFY";
				break;
			case 6:
				actionCode = "FRAPIKILLED";
				break;
			case 7:
				actionCode = "MANUALLYKILLED";
				break;
			case 8:
				actionCode = "MANUALKILLFAILED";
				break;
			case 9:
				actionCode = "CANCELLED";
				break;
			default:
				actionCode = "ACTIONTYPE:" + action;
				break;
		}
		return actionCode;
	}
	
	/**
	 * Returns <code>true</code> if the specified action is a valid action in the CrashProtection model.
	 * @param action the action to check.
	 * @return true if the action is in the correct range of action values.
	 */
	public static boolean isValidAction(int action) {
		// The actions go from 0 to 9 inclusive.
		return (action >= 0) && (action <= 9);
	}
}
// vim: ts=4
