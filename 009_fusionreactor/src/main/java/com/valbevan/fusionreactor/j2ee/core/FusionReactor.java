/*
 * Keeps crash-protection settings, log helpers and request bookkeeping as static state shared
 * across the whole process. initializeCrashProtection reads thresholds and strategies from the
 * running configuration into the public cp fields, and queueActive derives its answer from them.
 * finish closes a request: it counts it and passes it the response. A lock-guarded map from
 * threads to their running requests lets callers look up a request by its thread. The other
 * helpers walk thread groups and turn values into log-file fields. Those fields use hex, MD5,
 * ROT13/ROT5 and quote doubling, and every empty value becomes a pair of double quotes.
 */
package com.valbevan.fusionreactor.j2ee.core;

import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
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
	 * Read without the lock in getTotalRequestsFinished but only incremented inside it, in finish.
	 */
	private static long totalRequestsFinished = 0L;
	public static boolean cpRedirectWithParameters = true;

	/**
	 * A value of 0 means the check is off. initializeCrashProtection resets each threshold to 0
	 * before it reads the settings.
	 */
	public static long cpFreeMemory = 0L;
	public static int cpRequestLimit = 0;
	public static int cpRequestTimeout = 0;

	/**
	 * Each holds one of the CP_SURVIVAL_* codes produced by encodeSurvivalStrategy.
	 */
	public static int cpFreeMemory_SurvivalStrategy = 0;
	public static int cpRequestLimit_SurvivalStrategy = 0;
	public static int cpRequestTimeout_SurvivalStrategy = 0;

	public static int cpAbortStrategy = 1;
	public static String cpAbortData = "Request aborted (FR Crash Protection)";
	public static boolean cpEmailActive = false;
	public static String cpEmailServer = null;
	public static String cpEmailFrom = null;
	public static String cpEmailTo = null;
	public static int cpEmailInhibitDelayMinutes = 0;

	public static int cpMaxQueueTime = 10;
	public static boolean cpHonourTimeout = false;
	public static int cpGracePeriod = 5;

	public static final int CP_SURVIVAL_ABORT = 0;
	public static final int CP_SURVIVAL_QUEUE = 1;
	public static final int CP_SURIVIVAL_NOTIFY = 2;

	public static final int CP_ABORT_STRATEGY_REDIRECT = 0;
	public static final int CP_ABORT_STRATEGY_MESSAGE = 1;

	public static final long BYTES_PER_MEGABYTE = 1024L * 1024L;
	public static final long BYTES_PER_KILOBYTE = 1024L;

	private static Vector eventListeners = new Vector();

	public static boolean persistHeadersStatus = true;

	public static IncludeExcludeList crashProtectionFilterList;

	private static final Locale en_US = new Locale("en", "US");

	public static void destroy() {
		// A failed logging shutdown is printed only in debug mode and never thrown, so destroy
		// always returns normally.
		boolean debugDestroy = FusionLoggerServiceHook.FR_DEBUG;

		try {
			// Shut down logging
			LogHandler.shutdown();
		} catch (Throwable t) {
			if (debugDestroy)
				t.printStackTrace();
		}
	}

	public static String doubleAsPercentage(double d) {
		// Uses the default locale, so for example 0.25 is formatted as "25%".
		NumberFormat percentage = NumberFormat.getPercentInstance();

		return percentage.format(d);
	}

	public static void finish(FusionRequest fusionRequest, FusionReactorResponseWrapper response, boolean processPageMetrics) throws IOException {
		// The finally block closes the request even when response.finish throws. The IOException
		// still reaches the caller once the request is closed. Only a non-null request is counted.
		try
		{
			if ( response != null )
				response.finish();
		}
		finally
		{
			if ( fusionRequest != null )
			{
				fusionRequest.finished(response, processPageMetrics);
				synchronized (FusionReactor.class) {
					totalRequestsFinished++;
				}
			}
			fusionRequest = null;
		}
	}

	public static long getTotalRequestsFinished() {
		return totalRequestsFinished;
	}

	public static final boolean queueActive() {
		// Only the free-memory and request-count checks can queue, and each needs a positive
		// threshold. The timeout check is not consulted here.
		return ((cpFreeMemory_SurvivalStrategy == CP_SURVIVAL_QUEUE) && (cpFreeMemory > 0))
				|| ((cpRequestLimit_SurvivalStrategy == CP_SURVIVAL_QUEUE) && (cpRequestLimit > 0));
	}

	private static void initializeCrashProtection() {
		// Resetting first keeps a check that is now unset from keeping its old threshold. Each
		// setting counts only when it is above 0; the default of -1 means off.
		cpFreeMemory = 0L;
		cpRequestTimeout = 0;
		cpRequestLimit = 0;

		cpRedirectWithParameters = FRAPI.getInstance().getRunningConfiguration().getBooleanValue("crashprotection.redirect_with_params", true);

		boolean anyActive = false;
		long max = Runtime.getRuntime().maxMemory();

		if (FRAPI.getInstance().getRunningConfiguration().getIntValue("crashprotection.freemem", -1) > 0) {
			// freemem is set, crash protection active
			short pc = (short) FRAPI.getInstance().getRunningConfiguration().getIntValue("crashprotection.freemem");

			// Converts the percentage of the maximum heap into megabytes. For example, with a 1024
			// MB maximum and 10%, this gives 107374182 bytes, and dividing by 1048576 truncates
			// that to 102 MB.
			cpFreeMemory = (long)(max * ((float)pc / 100)) / BYTES_PER_MEGABYTE; // convert to megabytes
			cpFreeMemory_SurvivalStrategy = encodeSurvivalStrategy(FRAPI.getInstance().getRunningConfiguration().getStringValue("crashprotection.freemem.survival_strategy", "NOTIFY"));

			log("FusionReactor Protection is monitoring JVM free memory (threshold value: " + FRAPI.getInstance().getRunningConfiguration().getIntValue("crashprotection.freemem") + "%, = " + cpFreeMemory + " MB), survival strategy: " + decodeSurvivalStrategy(cpFreeMemory_SurvivalStrategy));
			anyActive = true;
		}

		if (FRAPI.getInstance().getRunningConfiguration().getIntValue("crashprotection.requests", -1) > 0) {
			// requests is set, crash protection active
			cpRequestLimit = FRAPI.getInstance().getRunningConfiguration().getIntValue("crashprotection.requests", -1);
			cpRequestLimit_SurvivalStrategy = encodeSurvivalStrategy(FRAPI.getInstance().getRunningConfiguration().getStringValue("crashprotection.requests.survival_strategy", "NOTIFY"));

			log("FusionReactor Protection is monitoring the number of active requests (threshold value: " + cpRequestLimit + " requests), survival strategy: " + decodeSurvivalStrategy(cpRequestLimit_SurvivalStrategy));
			anyActive = true;
		}

		if (FRAPI.getInstance().getRunningConfiguration().getIntValue("crashprotection.request_timeout", -1) > 0) {
			// request timeout is set, crash protection active
			cpRequestTimeout = FRAPI.getInstance().getRunningConfiguration().getIntValue("crashprotection.request_timeout", -1);
			cpRequestTimeout_SurvivalStrategy = encodeSurvivalStrategy(FRAPI.getInstance().getRunningConfiguration().getStringValue("crashprotection.request_timeout.survival_strategy", "NOTIFY"));

			log("FusionReactor Protection is monitoring the running time of requests (threshold value: " + cpRequestTimeout + " seconds), survival strategy: " + decodeSurvivalStrategy(cpRequestTimeout_SurvivalStrategy));
			anyActive = true;
		}

		// Email settings are read even when no check is active. The active flag and the delay
		// below are read only when at least one check is active.
		initializeCPEmailSettings();

		if (anyActive) {
			// read abort strategy and notification strategy
			if ((cpFreeMemory_SurvivalStrategy == CP_SURVIVAL_ABORT) || (cpRequestLimit_SurvivalStrategy == CP_SURVIVAL_ABORT) || (cpRequestTimeout_SurvivalStrategy == CP_SURVIVAL_ABORT)) {
				cpAbortData = FRAPI.getInstance().getRunningConfiguration().getStringValue("crashprotection.abort_data");

				String strat = FRAPI.getInstance().getRunningConfiguration().getStringValue("crashprotection.abort_strategy", "MESSAGE");
				if (strat.equalsIgnoreCase("REDIRECT")) {
					cpAbortStrategy = CP_ABORT_STRATEGY_REDIRECT;
					log("FusionReactor Protection will abort by sending an HTML redirect to " + cpAbortData + (cpRedirectWithParameters ? ", and add parameters to the URL." : ", but will not add parameters to the URL."));
				} else if (strat.equalsIgnoreCase("MESSAGE")) {
					cpAbortStrategy = CP_ABORT_STRATEGY_MESSAGE;
					log("FusionReactor Protection will abort by sending the following text message: " + cpAbortData);
				}
			}

			cpEmailActive = FRAPI.getInstance().getRunningConfiguration().getBooleanValue("crashprotection.email.active", false);

			cpEmailInhibitDelayMinutes = FRAPI.getInstance().getRunningConfiguration().getIntValue("crashprotection.email.delay", 0);

			if (cpEmailActive) {
				log("FusionReactor Protection email notification is active.");
				log("FusionReactor Protection will send an email from " + cpEmailFrom + " to " + cpEmailTo + " via server " + cpEmailServer);

				if (cpEmailInhibitDelayMinutes > 0)
					log("FusionReactor Protection will not send an alert more often than " + cpEmailInhibitDelayMinutes + " minute(s).");
				else
					log("FusionReactor Protection will send an email for every alert.");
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

	private static int encodeSurvivalStrategy(String strategy) {
		// Matching ignores case. Any other string falls through to abort.
		if (strategy.equalsIgnoreCase("abort"))
			return CP_SURVIVAL_ABORT;
		else if (strategy.equalsIgnoreCase("queue"))
			return CP_SURVIVAL_QUEUE;
		else if (strategy.equalsIgnoreCase("notify"))
			return CP_SURIVIVAL_NOTIFY;

		return CP_SURVIVAL_ABORT;
	}

	private static String decodeSurvivalStrategy(int strategy) {
		// Turns a survival code into text for the startup log. A code outside the three constants
		// gives "unknown".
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

	public static void log(Object message) {
		// The level is checked before message.toString() is called, so a message that is filtered
		// out is never converted.
		if (LogHandler.isLoggable("reactor", Level.INFO))
			LogHandler.log("reactor", Level.INFO, message.toString());
	}

	public static void warn(Object message) {
		if (LogHandler.isLoggable("reactor", Level.WARNING))
			LogHandler.log("reactor", Level.WARNING, message.toString());
	}

	public static void log(String message, Throwable e) {
		// Unlike the other helpers, this always passes the call to LogHandler at WARNING, with the
		// throwable, and does not check whether the level is loggable first.
		LogHandler.log("reactor", Level.WARNING, message, e);
	}

	public static void debug(Object message) {
		if (LogHandler.isLoggable("reactor", Level.FINEST))
			LogHandler.log("reactor", Level.FINEST, message.toString());
	}

	public static String getStartedString() {
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
		// time is shown in the default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd-MMM-yyyy");
		return sdf.format(new Date(getStartedAt()));
	}

	static void visit(ThreadGroup group, int level, PrintWriter sr) {
		// Get threads in 'group'
		int numThreads = group.activeCount();
		// activeCount is only an estimate, so the array is doubled to leave room for threads that
		// start before enumerate runs. The non-recursive enumerate is used because subgroups are
		// handled by the recursion below.
		Thread threads[] = new Thread[numThreads * 2];
		numThreads = group.enumerate(threads, false);

		// Enumerate each thread in 'group'
		for (int i = 0; i < numThreads; i++) {
			// Get thread
			Thread thread = threads[i];
			write(sr, "Thread: " + thread.getName());
		}

		// Get thread subgroups of 'group'
		int numGroups = group.activeGroupCount();
		ThreadGroup groups[] = new ThreadGroup[numGroups * 2];
		numGroups = group.enumerate(groups, false);

		// Recursively visit each subgroup
		for (int i = 0; i < numGroups; i++) {
			visit(groups[i], level + 1, sr);
		}
	}

	private static void write(PrintWriter sr, String string) {
		// Every line goes to the reactor log and into the writer as HTML, ended by a <BR>.
		log(string);
		sr.write(string + "<BR>");
	}

	private static void write(PrintWriter sr, String string, boolean b) {
		// Logs every line but copies it to the writer only when the flag is set.
		log(string);

		if (b)
			sr.write(string + "<BR>");
	}

	public static String byteArrayToHexString(byte[] in) {
		byte ch = 0x00;
		int i = 0;

		// Returns null rather than an empty string for a null or empty array.
		if (in == null || in.length <= 0) {
			return null;
		}

		String pseudo[] = {"0", "1", "2", "3",
				"4", "5", "6", "7", "8",
				"9", "A", "B", "C", "D",
				"E", "F"};

		StringBuffer out = new StringBuffer(in.length * 2);

		while (i < in.length) {
			ch = (byte) (in[i] & 0xF0); // Strip off high nibble
			// The byte is sign-extended before the shift, so the mask is needed. For 0xA0, the
			// shift yields 0xFA as a byte, and the mask reduces it to 0x0A, which gives "A". So
			// {0x1F, 0xA0} becomes "1FA0".
			ch = (byte) (ch >>> 4);
			// shift the bits down
			ch = (byte) (ch & 0x0F);
			// must do this is high order bit is on!
			out.append(pseudo[(int) ch]);
			// convert the nibble to a String Character
			ch = (byte) (in[i] & 0x0F); // Strip off low nibble
			out.append(pseudo[(int) ch]);
			// convert the nibble to a String Character

			i++;
		}
		String rslt = new String(out);

		return rslt;
	}

	public static Thread findThreadByName(String name) {
		ThreadGroup rootThreadGroup = findRootThreadGroup();

		// The array is doubled for the same reason as in visit. The enumeration is recursive, so
		// it covers every thread under the root. The first thread whose name matches, ignoring
		// case, is returned; if none matches, the result is null.
		Thread allActiveThreads[] = new Thread[rootThreadGroup.activeCount() * 2];

		int active = rootThreadGroup.enumerate(allActiveThreads, true);

		Thread found = null;

		for (int i = 0; i < active; i++)
		{
			if ( allActiveThreads[i].getName().equalsIgnoreCase(name) )
			{
				return allActiveThreads[i];
			}
		}

		return null;
	}

	public static ThreadGroup findRootThreadGroup() {
		// Climbs getParent from the current thread's group until it reaches the group that has no
		// parent.
		ThreadGroup rootThreadGroup = Thread.currentThread().getThreadGroup();

		while (true) {
			ThreadGroup temporaryThreadGroup = rootThreadGroup.getParent();
			if (temporaryThreadGroup == null)
				return rootThreadGroup;
			else
				rootThreadGroup = temporaryThreadGroup;
		}
	}
	public static String getStackTrace(Exception ex) {

		StringWriter sw = new StringWriter();
		// Closing the PrintWriter flushes it, so the StringWriter holds the full trace before it
		// is read.
		PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw);
		pw.close();
		return sw.toString();
	}

	public static long getStartedAt() {
		return Configuration.getConfiguration().getStartTime();
	}

	/**
	 * Maps each thread to the FusionRequest it is running. The map itself is the lock for every
	 * read and write.
	 */
	private static HashMap runningRequestsByThread = new HashMap();

	/**
	 * Version of the logfile
	 */
	public static String logFileVersion = "4";

	//Handle Quotes
	static final String doubleQuote = "\"";
	static final String escapedDoubleQuote = "\"\"";

	private static void removeRequestFromThreadMap(FusionRequest request) {
		synchronized (runningRequestsByThread) {
			// A null from remove means the thread had no entry. This is logged because an entry
			// that is never removed stays in the map for good.
			if (runningRequestsByThread.remove(request.getThread()) == null) {
				//Report this as it could lead to a memory leak if a FusionRequest is not removed from the threadmap
				LogHandler.log("reactor", Level.INFO, "Thread " + request.getThread().getName() + " not found in running requests map!");
			}
		}
	}

	private static void addRequestToThreadMap(FusionRequest request) {
		synchronized (runningRequestsByThread) {
			// A thread can hold only one entry, so a second put for the same thread replaces the
			// first.
			runningRequestsByThread.put(request.getThread(), request);
		}
	}
	public static FusionRequest getRequestByThread(Thread thread) {
		synchronized (runningRequestsByThread) {
			return (FusionRequest) runningRequestsByThread.get(thread);
		}
	}

	public static final String getCookieName() {
		// The configured name is lowercased and appended to a fixed prefix.
		return "FusionReactorAuthorization." + FRAPI.getInstance().getRunningConfiguration().getStringValue("name", "").toLowerCase();
	}
	
	/*
	 * Obscure the log text with ROT13 for letters and ROT5 for digits
	 */
	public static String writelog(String message) {
		// Letters rotate by 13 and digits by 5, and every other character is left as it is. For
		// example "a7" becomes "n2", and applying the method twice gives back the original text.
		StringBuffer ret = new StringBuffer(message.length());
		for (int i = 0; i < message.length(); i++) {
			char c = message.charAt(i);
			if (c >= 'a' && c <= 'm') c += 13;
			else if (c >= 'n' && c <= 'z') c -= 13;
			else if (c >= 'A' && c <= 'M') c += 13;
			else if (c >= 'N' && c <= 'Z') c -= 13;
            else if (c >= '0' && c <= '4') c += 5;
            else if (c >= '5' && c <= '9') c -= 5;
			ret.append(c);
		}
		return ret.toString();
	}
	
	public static String decode(int[] v) {
		byte[] b = new byte[v.length];
		// Each value is divided by 7, with the result truncated, and then cut to one byte. The
		// string is built from those bytes with the platform default charset.
		for (int n=0; n<b.length; ++n) b[n] = (byte)(v[n]/7);
		return new String(b);
	}
	
	public static String md5(String in) {
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
			// The text is turned into bytes with the platform default charset. Any failure makes
			// the method return null instead of a hash; otherwise the result is 32 uppercase hex
			// digits.
			md5.update(in.getBytes());
			return byteArrayToHexString(md5.digest());
		} catch (Exception e) {
			return null;
		}
	}

	public static String toLogString(String string) {
		// A null or empty value becomes a pair of double quotes, so the field is never empty in
		// the log line.
		if (string != null && string.length() > 0 )
		{
			if ( string.indexOf(" ") > 0 )
			{
				return string.replace(' ', '+');
			}
			else
			{
				return string;
			}
		}
		else
		{
			return escapedDoubleQuote;
		}
	}
	
	public static String escapeQuotes(String s) {
		if (s == null) {
			return null;
		}

		int sLength = s.length();
		StringBuffer sb = null;
		int c = 0; // Used by both i and x
		int i = 0; // Used by indexOf()
		int x = 0;
		// Just quickly count how many quotes exist
		while ((i = s.indexOf(doubleQuote, i)) > -1) {
			i++;
			c++;
		}
		if (c == 0) { // No quotes
			return s;
		}
		sb = new StringBuffer(sLength + c);
		i = 0;
		while ((i < sLength)
				&& ((x = s.indexOf(doubleQuote, i)) > -1)) {
			sb.append(s.substring(i, x));
			sb.append(escapedDoubleQuote);
			// Copies the text up to each quote, then writes two quotes in its place. For example,
			// a"b becomes a""b.
			i = x + 1;
		}
		sb.append(s.substring(i));
		return sb.toString();
	}

	/**
	 * This method surrounds a String containing quotes with quotes and doubles
	 * the inner quotes; otherwise spaces are replaced by "+"
	 *
	 *@param string
	 *@return String
	 */
	public static String toLogQuotedString(String string) {
		// Text containing a quote is wrapped in quotes with its inner quotes doubled. For example,
		// say "hi" becomes "say ""hi""". Other text goes to toLogString instead.
		if (string != null && string.length() > 0 )
		{
			if ( string.indexOf('"') != -1 )
			{
				return doubleQuote + escapeQuotes(string) + doubleQuote;
			}
			else
			{
				return toLogString(string);
			}

		}
		else
		{
			return escapedDoubleQuote;
		}
	}
	
	/**
	 * convert an int for the log
	 */
	 public static String toLogString(Integer value) {
		 // A null becomes a pair of double quotes, the same placeholder the string overloads use.
		 if ( value != null )
		 {
			 return value.toString();
		 }
		 else
		 {
			 return escapedDoubleQuote;
		 }
	 }
	 
	 /**
	 * convert a long for the log
	 */
	 public static String toLogString(Long value) {
		 // A null becomes a pair of double quotes, the same placeholder the other overloads use.
		 if ( value != null )
		 {
			 return value.toString();
		 }
		 else
		 {
			 return escapedDoubleQuote;
		 }
	 }
}
