/*
 * Holds the crash-protection settings as static fields and provides static helpers used around
 * request handling. initializeCrashProtection reads the running configuration through FRAPI, turns
 * each enabled threshold into a field value with its survival strategy, picks the abort strategy
 * and data, and logs what is active; queueActive then answers from those fields. finish closes out
 * a request and counts it, and a thread-to-request map guarded by its own lock lets a running
 * request be found from its thread. The rest are logging wrappers over LogHandler's "reactor"
 * logger, thread-group walks, hex and MD5 encoding, and helpers that format values for log lines.
 */
package com.valbevan.fusionreactor.j2ee.core;

import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.j2ee.config.Configuration;
import com.valbevan.fusionreactor.j2ee.core.semanticlist.IncludeExcludeList;
import com.valbevan.fusionreactor.j2ee.filter.FusionReactorResponseWrapper;
import com.valbevan.fusionreactor.j2ee.logging.LogHandler;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;

public abstract class FusionReactor {

	/**
	 * Incremented only inside finish, under the FusionReactor.class lock.
	 */
	private static long totalRequestsFinished = 0;

	/**
	 * Overwritten from crashprotection.redirect_with_params (default true) when crash protection
	 * is initialized.
	 */
	public static boolean cpRedirectWithParameters = true;

	/**
	 * Free memory threshold (MB)
	 */
	public static long cpFreeMemory = 0;

	/**
	 * Requests (#)
	 */
	public static int cpRequestLimit = 0;

	/**
	 * Request Duration (s)
	 */
	public static int cpRequestTimeout = 0;

	/**
	 * Memory Usage - Survival strategy (Abort, Queue or Notify)
	 */
	public static int cpFreeMemory_SurvivalStrategy = 0;

	/**
	 * Requests - Survival strategy (Abort, Queue or Notify)
	 */
	public static int cpRequestLimit_SurvivalStrategy = 0;

	/**
	 * Request Duration - Survival strategy (Abort, Queue or Notify)
	 */
	public static int cpRequestTimeout_SurvivalStrategy = 0;

	/**
	 * The Crash Protection abort strategy
	 */
	public static int cpAbortStrategy = 1; // Display message by default.

	/**
	 * The abort data. This is either the (html) message body we would like to present to the user,
	 * or the URL we'd like the user to be redirected to, depending on the abort strategy.
	 */
	public static String cpAbortData = "Request aborted (FR Crash Protection)";

	/**
	 * The server and addresses are reloaded on every initialization; the active flag and inhibit
	 * delay are set only when at least one protection category is configured.
	 */
	public static boolean cpEmailActive = false;
	public static String cpEmailServer = null;
	public static String cpEmailFrom = null;
	public static String cpEmailTo = null;
	public static int cpEmailInhibitDelayMinutes = 0;

	/*
	 * The max time in seconds to hold the connection in a queue until returning an error
	 */
	public static int cpMaxQueueTime = 10;

	/*
	 * provided duration timeout values are respected - true / false
	 */
	public static boolean cpHonourTimeout = false;

	/*
	 * The time in minutes after which requests above the threshold will be terminated.
	 */
	public static int cpGracePeriod = 5;

	/*
	 * The constants representing the crash protection survival strategy (for each CP category).
	 */
	public static final int CP_SURVIVAL_ABORT = 0;
	/**
	 * These values are stored in the three cp..._SurvivalStrategy fields. Those fields start at 0,
	 * so a category that was never configured reads as CP_SURVIVAL_ABORT.
	 */
	public static final int CP_SURVIVAL_QUEUE = 1;
	public static final int CP_SURIVIVAL_NOTIFY = 2;

	/*
	 * The constants representing the crash protection abort strategy
	 */
	public static final int CP_ABORT_STRATEGY_REDIRECT = 0;
	/**
	 * Values for cpAbortStrategy; its initial value of 1 selects the message strategy.
	 */
	public static final int CP_ABORT_STRATEGY_MESSAGE = 1;

	/**
	 * Divisor that turns the byte count from Runtime.maxMemory into the megabytes kept in
	 * cpFreeMemory.
	 */
	public static final long BYTES_PER_MEGABYTE = 1048576L;
	public static final long BYTES_PER_KILOBYTE = 1024L;

	private static Vector eventListeners = new Vector();

	/**
	 * Irrespective of user settings, this is the default.
	 */
	public static boolean persistHeadersStatus = true;

	/**
	 * The include / exclude list of URIs used by crash protection.
	 */
	public static IncludeExcludeList crashProtectionFilterList;

	private static final Locale en_US = new Locale("en", "US");

	/**
	 * Shutdown all monitoring.
	 * 
	 * This shuts down the log handler.
	 */
	public static void destroy() {
		/*
		 * Errors during shutdown are only printed when the _FR_DEBUG system property is set.
		 */
		final boolean debugDestroy = System.getProperty("_FR_DEBUG") != null;
		// Any Throwable is swallowed so shutdown carries on; the stack trace is printed only when
		// _FR_DEBUG is set.
		try {
			LogHandler.shutdown();
		} catch (final Throwable t) {
			if (debugDestroy) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Transform a double value into a percentage.
	 */
	public static String doubleAsPercentage(final double d) {
		// The formatter multiplies by 100 and uses the default locale, so 0.25 becomes "25%".
		final NumberFormat percentage = NumberFormat.getPercentInstance();
		return percentage.format(d);
	}

	/**
	 * This method is called by the filter to indicate the request is finished.
	 * 
	 * @param fusionRequest
	 * @param response
	 * @throws IOException
	 */
	public static void finish(FusionRequest fusionRequest, final FusionReactorResponseWrapper response, final boolean processPageMetrics) throws IOException {
		// response.finish runs first; the finally block still marks the request finished and
		// counts it when that call throws.
		try {
			if (response != null) {
				response.finish();
			}
		} finally {
			if (fusionRequest != null) {
				fusionRequest.finished(response, processPageMetrics);
				// The class lock keeps concurrent increments from request threads from being lost.
				synchronized (FusionReactor.class) {
					totalRequestsFinished++;
				}
			}
			// Clears only the local parameter; the caller's reference is not affected.
			fusionRequest = null;
		}
	}

	/**
	 * Return the total number of requests finished since start
	 */
	public static long getTotalRequestsFinished() {
		return totalRequestsFinished;
	}

	/**
	 * True only when the memory or active-request category has a positive threshold and the queue
	 * strategy; the request-duration category is not considered.
	 */
	public static final boolean queueActive() {
		return (cpFreeMemory_SurvivalStrategy == CP_SURVIVAL_QUEUE && cpFreeMemory > 0) || (cpRequestLimit_SurvivalStrategy == CP_SURVIVAL_QUEUE && cpRequestLimit > 0);
	}

	/**
	 * The three thresholds are reset to 0 (disabled) first, so a category no longer in the
	 * configuration is switched off; the strategy fields are not reset.
	 */
	private static void initializeCrashProtection() {
		// Initialize these with defaults.
		cpFreeMemory = 0;
		cpRequestTimeout = 0;
		cpRequestLimit = 0;

		cpRedirectWithParameters = FRAPI.getInstance().getRunningConfiguration().getBooleanValue("crashprotection.redirect_with_params", true);

		boolean anyActive = false;

		// Convert the configured percentage of the maximum memory into megabytes.
		final long max = Runtime.getRuntime().maxMemory();
		// The default of -1 makes a missing key behave like 0 or a negative value: the category
		// stays disabled.
		if (FRAPI.getInstance().getRunningConfiguration().getIntValue("crashprotection.freemem", -1) > 0) {
			final short pc = (short) FRAPI.getInstance().getRunningConfiguration().getIntValue("crashprotection.freemem");
			// The configured value is cast to short, then taken as a percentage of the maximum
			// heap. Example: a 1 GB heap (1073741824 bytes) at 10 gives 107374182 bytes, and
			// integer division by 1048576 gives 102 MB.
			cpFreeMemory = (long) (max * (pc / 100.0f)) / BYTES_PER_MEGABYTE;
			cpFreeMemory_SurvivalStrategy = encodeSurvivalStrategy(FRAPI.getInstance().getRunningConfiguration().getStringValue("crashprotection.freemem.survival_strategy", "NOTIFY"));
			log("FusionReactor Protection is monitoring JVM free memory (threshold value: " + FRAPI.getInstance().getRunningConfiguration().getIntValue("crashprotection.freemem") + "%, = " + cpFreeMemory + " MB), survival strategy: " + decodeSurvivalStrategy(cpFreeMemory_SurvivalStrategy));
			anyActive = true;
		}

		if (FRAPI.getInstance().getRunningConfiguration().getIntValue("crashprotection.requests", -1) > 0) {
			cpRequestLimit = FRAPI.getInstance().getRunningConfiguration().getIntValue("crashprotection.requests", -1);
			cpRequestLimit_SurvivalStrategy = encodeSurvivalStrategy(FRAPI.getInstance().getRunningConfiguration().getStringValue("crashprotection.requests.survival_strategy", "NOTIFY"));
			log("FusionReactor Protection is monitoring the number of active requests (threshold value: " + cpRequestLimit + " requests), survival strategy: " + decodeSurvivalStrategy(cpRequestLimit_SurvivalStrategy));
			anyActive = true;
		}

		if (FRAPI.getInstance().getRunningConfiguration().getIntValue("crashprotection.request_timeout", -1) > 0) {
			cpRequestTimeout = FRAPI.getInstance().getRunningConfiguration().getIntValue("crashprotection.request_timeout", -1);
			cpRequestTimeout_SurvivalStrategy = encodeSurvivalStrategy(FRAPI.getInstance().getRunningConfiguration().getStringValue("crashprotection.request_timeout.survival_strategy", "NOTIFY"));
			log("FusionReactor Protection is monitoring the running time of requests (threshold value: " + cpRequestTimeout + " seconds), survival strategy: " + decodeSurvivalStrategy(cpRequestTimeout_SurvivalStrategy));
			anyActive = true;
		}

		initializeCPEmailSettings();

		if (anyActive) {

			// Because strategy fields of unconfigured categories keep their value, this test also
			// sees the initial 0 of any category never set.
			if (cpFreeMemory_SurvivalStrategy == CP_SURVIVAL_ABORT || cpRequestLimit_SurvivalStrategy == CP_SURVIVAL_ABORT || cpRequestTimeout_SurvivalStrategy == CP_SURVIVAL_ABORT) {
				cpAbortData = FRAPI.getInstance().getRunningConfiguration().getStringValue("crashprotection.abort_data");
				// When the value is neither REDIRECT nor MESSAGE, cpAbortStrategy keeps its
				// previous value and nothing is logged. cpAbortData is read without a default.
				final String strat = FRAPI.getInstance().getRunningConfiguration().getStringValue("crashprotection.abort_strategy", "MESSAGE");
				if (strat.equalsIgnoreCase("REDIRECT")) {
					cpAbortStrategy = CP_ABORT_STRATEGY_REDIRECT;
					log("FusionReactor Protection will abort by sending an HTML redirect to " + cpAbortData + (cpRedirectWithParameters ? ", and add parameters to the URL." : ", but will not add parameters to the URL."));
				} else if (strat.equalsIgnoreCase("MESSAGE")) {
					cpAbortStrategy = CP_ABORT_STRATEGY_MESSAGE;
					log("FusionReactor Protection will abort by sending the following text message: " + cpAbortData);
				}
			}

			// Crash protection email initialization.
			cpEmailActive = FRAPI.getInstance().getRunningConfiguration().getBooleanValue("crashprotection.email.active", false);

			// A delay of 0 or less means an email goes out for every alert, as the log messages
			// below report.
			cpEmailInhibitDelayMinutes = FRAPI.getInstance().getRunningConfiguration().getIntValue("crashprotection.email.delay", 0);

			if (cpEmailActive) {
				log("FusionReactor Protection email notification is active.");
				log("FusionReactor Protection will send an email from " + cpEmailFrom + " to " + cpEmailTo + " via server " + cpEmailServer);
				if (cpEmailInhibitDelayMinutes > 0) {
					log("FusionReactor Protection will not send an alert more often than " + cpEmailInhibitDelayMinutes + " minute(s).");
				} else {
					log("FusionReactor Protection will send an email for every alert.");
				}
			} else {
				log("FusionReactor Protection email notification is not active.");
			}

		}
	}

	private static void initializeCPEmailSettings() {
		cpEmailServer = FRAPI.getInstance().getRunningConfiguration().getStringValue("crashprotection.email.server");
		cpEmailFrom = FRAPI.getInstance().getRunningConfiguration().getStringValue("crashprotection.email.address.from");
		cpEmailTo = FRAPI.getInstance().getRunningConfiguration().getStringValue("crashprotection.email.address.to");
	}

	/**
	 * Matching ignores case, and any unrecognised string falls back to abort.
	 */
	private static int encodeSurvivalStrategy(final String strategy) {
		if (strategy.equalsIgnoreCase("abort")) {
			return CP_SURVIVAL_ABORT;
		} else if (strategy.equalsIgnoreCase("queue")) {
			return CP_SURVIVAL_QUEUE;
		} else if (strategy.equalsIgnoreCase("notify")) {
			return CP_SURIVIVAL_NOTIFY;
		}
		return CP_SURVIVAL_ABORT;
	}

	/**
	 * Inverse of encodeSurvivalStrategy, used only to build log text; other integers give
	 * "unknown".
	 */
	private static String decodeSurvivalStrategy(final int strategy) {
		switch (strategy) {
		case CP_SURVIVAL_ABORT:
			return "abort incoming requests";
		case CP_SURVIVAL_QUEUE:
			return "queue incoming requests";
		case CP_SURIVIVAL_NOTIFY:
			return "notify only";
		}
		return "unknown";
	}

	public static void log(final Object message) {
		// isLoggable is checked first, so message.toString is not called when INFO is disabled.
		if (LogHandler.isLoggable("reactor", Level.INFO)) {
			LogHandler.log("reactor", Level.INFO, message.toString());
		}
	}

	public static void warn(final Object message) {
		if (LogHandler.isLoggable("reactor", Level.WARNING))
			LogHandler.log("reactor", Level.WARNING, message.toString());
	}

	/**
	 * Always passed to LogHandler at WARNING together with the throwable, with no level check.
	 */
	public static void log(final String message, final Throwable e) {
		LogHandler.log("reactor", Level.WARNING, message, e);
	}

	public static void debug(final Object message) {
		if (LogHandler.isLoggable("reactor", Level.FINEST)) {
			LogHandler.log("reactor", Level.FINEST, message.toString());
		}
	}

	public static String getStartedString() {
		// A new formatter is made on each call because SimpleDateFormat instances are not
		// thread-safe; it uses the default locale and time zone.
		final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd-MMM-yyyy");
		return sdf.format(new Date(getStartedAt()));
	}

	/**
	 * Writes the name of each thread directly in group, then recurses into each direct subgroup,
	 * so every descendant is visited once. level grows by one per nesting depth.
	 */
	static void visit(final ThreadGroup group, final int level, final PrintWriter sr) {
		// Get threads in `group'
		final int numThreads = group.activeCount();
		// activeCount is only an estimate and enumerate silently drops what doesn't fit, so the
		// array is made twice as large.
		final Thread[] threads = new Thread[numThreads * 2];
		final int numThreadsL = group.enumerate(threads, false);

		// Enumerate each thread in `group'
		for (int i = 0; i < numThreadsL; i++) {
			// Get thread
			final Thread thread = threads[i];
			write(sr, "Thread: " + thread.getName());
		}

		// Get thread subgroups of `group'
		final int numGroups = group.activeGroupCount();
		final ThreadGroup[] groups = new ThreadGroup[numGroups * 2];
		final int enumeratedGroups = group.enumerate(groups, false);

		// Recursively visit each subgroup
		for (int i = 0; i < enumeratedGroups; i++) {
			visit(groups[i], level + 1, sr);
		}
	}

	private static void write(final PrintWriter sr, final String message) {
		log(message);
		sr.write(message + "<BR>");
	}

	/**
	 * Same as the two-argument form, but the line reaches the PrintWriter only when informUser is
	 * true; it is always logged.
	 */
	private static void write(final PrintWriter sr, final String message, final boolean informUser) {
		log(message);
		if (informUser) {
			sr.write(message + "<BR>");
		}
	}

	/**
	 * Returns null for a null or empty array, otherwise two uppercase hex digits per byte, high
	 * nibble first.
	 */
	public static String byteArrayToHexString(final byte in[]) {

		byte ch = 0x00;
		int i = 0;

		if (in == null || in.length <= 0) {
			return null;
		}

		final String pseudo[] = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };

		final StringBuffer out = new StringBuffer(in.length * 2);

		while (i < in.length) {
			ch = (byte) (in[i] & 0xF0); // Strip off high nibble

			// The byte is promoted to a sign-extended int before the shift, so the mask is needed.
			// For 0xAB: 0xA0 is -96, the shift and byte cast give -6, and the mask gives 10, which
			// is "A"; the low nibble gives "B".
			ch = (byte) (ch >>> 4);
			ch = (byte) (ch & 0x0F); // shift the bits down

			out.append(pseudo[ch]); // convert the nibble to a String Character

			ch = (byte) (in[i] & 0x0F); // Strip off low nibble

			out.append(pseudo[ch]); // convert the nibble to a String Character

			i++;
		}

		return new String(out);

	}

	/**
	 * Walks every thread from the root group down, with enumerate set to recurse, and returns the
	 * first name match ignoring case, or null.
	 */
	public static Thread findThreadByName(final String name) {

		final ThreadGroup rootThreadGroup = findRootThreadGroup();
		final Thread[] allActiveThreads = new Thread[rootThreadGroup.activeCount() * 2];
		final int active = rootThreadGroup.enumerate(allActiveThreads, true);
		Thread found = null;

		for (int i = 0; i < active; i++) {
			if (allActiveThreads[i].getName().equalsIgnoreCase(name)) {
				return allActiveThreads[i];
			}
		}

		return null;
	}
	
	/**
	 * Follows getParent from the current thread's group until it returns null; that last group is
	 * the root.
	 */
	public static ThreadGroup findRootThreadGroup() {
		ThreadGroup rootThreadGroup = Thread.currentThread().getThreadGroup();
		ThreadGroup temporaryThreadGroup;

		while (true) {
			temporaryThreadGroup = rootThreadGroup.getParent();
			if (temporaryThreadGroup != null) {
				rootThreadGroup = temporaryThreadGroup;
			} else {
				break;
			}
		}
		return rootThreadGroup;
	}

	/**
	 * Captures the full printed stack trace, including causes, as one string.
	 */
	public static String getStackTrace(final Exception ex) {
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw);
		pw.close();
		return sw.toString();
	}

	public static long getStartedAt() {
		return Configuration.getConfiguration().getStartTime();
	}

	/**
	 * Maps each Thread to its running FusionRequest; every access synchronizes on the map itself.
	 */
	private static HashMap runningRequestsByThread = new HashMap();

	public static String logFileVersion = "4";

	/**
	 * Used by escapeQuotes: each double quote is written twice, CSV style.
	 */
	static final String doubleQuote = "\"";
	static final String escapedDoubleQuote = "\"\"";

	/**
	 * A thread missing from the map is only logged at INFO, not treated as an error.
	 */
	private static void removeRequestFromThreadMap(final FusionRequest request) {
		synchronized (runningRequestsByThread) {
			if (runningRequestsByThread.remove(request.getThread()) == null)
				LogHandler.log("reactor", Level.INFO, "Thread " + request.getThread().getName() + " not found in running requests map!");
		}
	}

	/**
	 * A second put for the same thread replaces the earlier request.
	 */
	private static void addRequestToThreadMap(final FusionRequest request) {
		synchronized (runningRequestsByThread) {
			runningRequestsByThread.put(request.getThread(), request);
		}
	}

	/**
	 * Returns null when the thread has no running request.
	 */
	public static FusionRequest getRequestByThread(final Thread thread) {
		synchronized (runningRequestsByThread) {
			return (FusionRequest) runningRequestsByThread.get(thread);
		}
	}

	/**
	 * The configured instance name is lowercased, so names that differ only in case give the same
	 * cookie name.
	 */
	public static final String getCookieName() {
		return "FusionReactorAuthorization." + FRAPI.getInstance().getRunningConfiguration().getStringValue("name", "").toLowerCase();
	}

	/**
	 * Letters are rotated by 13 within their case and digits by 5, and anything else is kept, so
	 * applying it twice returns the input. Example: "a1" becomes "n6".
	 */
	public static String writelog(final String message) {
		// rot13 for letters, rot5 for digits
		final StringBuffer ret = new StringBuffer(message.length());
		for (int i = 0; i < message.length(); i++) {
			char c = message.charAt(i);
			if (c >= 'a' && c <= 'm')
				c += 13;
			else if (c >= 'n' && c <= 'z')
				c -= 13;
			else if (c >= 'A' && c <= 'M')
				c += 13;
			else if (c >= 'N' && c <= 'Z')
				c -= 13;
			else if (c >= '0' && c <= '4')
				c += 5;
			else if (c >= '5' && c <= '9')
				c -= 5;
			ret.append(c);
		}
		return ret.toString();
	}

	/**
	 * Each int is integer-divided by 7 and truncated to a byte, then the bytes are decoded with
	 * the platform default charset. Example: 700 gives byte 100.
	 */
	public static String decode(final int[] v) {
		final byte[] b = new byte[v.length];
		for (int n = 0; n < b.length; n++)
			b[n] = (byte) (v[n] / 7);
		return new String(b);
	}

	/**
	 * The bytes come from the platform default charset, so the digest can differ between platforms
	 * for non-ASCII input. Any failure, including a null input, returns null; otherwise 32
	 * uppercase hex characters.
	 */
	public static String md5(final String in) {
		try {
			final MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(in.getBytes());
			return byteArrayToHexString(md5.digest());
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Null or empty gives two double-quote characters; otherwise spaces become '+', so "a b" is
	 * logged as "a+b".
	 */
	public static String toLogString(final String string) {
		if (string != null && string.length() > 0) {
			if (string.indexOf(" ") >= 0)
				return string.replace(' ', '+');
			return string;
		}
		return "\"\"";
	}

	/**
	 * The first pass only counts quotes so an unchanged string can be returned as is; the second
	 * pass sizes the buffer exactly, one extra character per quote.
	 */
	public static String escapeQuotes(final String s) {
		if(s == null) {
			return null;
		}
		final int sLength = s.length();
		StringBuffer sb = null;	// null only if no embedded quotes

		// First pass: let's see if we need to do any work.
		int c = 0;
		int i = 0;
		int x = 0;
		while( (i = s.indexOf(doubleQuote, i)) > -1 ) {
			i++;
			c++;
		}
		if(c == 0) {
			return s;	// Nothing to escape, avoid string buffer creation.
		}

		// Second pass (the real one)...
		sb = new StringBuffer(sLength + c);
		int j;
		// Copies the text up to each quote and writes the quote doubled, so a"b becomes a""b; the
		// remaining tail is appended after the loop.
		for (j = 0 ; (x = s.indexOf(doubleQuote, j)) > -1 ; j = x+1) {
			sb.append(s.substring(j, x));
			sb.append(escapedDoubleQuote); // Escaped double quote
		}
		sb.append(s.substring(j));
		return sb.toString();
	}

	/**
	 * Strings with a quote are wrapped in quotes with inner quotes doubled and keep their spaces,
	 * so say "x" becomes "say ""x"""; other strings go through toLogString.
	 */
	public static String toLogQuotedString(final String string) {
		if (string != null && string.length() > 0) {
			if(string.indexOf('"') != -1) {
				return '"'+escapeQuotes(string)+'"';
			} else {
				return toLogString(string);
			}
		}
		return "\"\"";
	}

	/**
	 * Null gives two double-quote characters, matching the String form.
	 */
	public static String toLogString(final Integer value) {
		if (value != null)
			return value.toString();
		return "\"\"";
	}

	public static String toLogString(final Long value) {
		if (value != null)
			return value.toString();
		return "\"\"";
	}

}
