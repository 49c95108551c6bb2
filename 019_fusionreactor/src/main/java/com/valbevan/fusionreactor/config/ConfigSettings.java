/*
 * Wraps a private Properties copy of the product configuration and checks it against a static
 * schema built once in the static initializer. keyTypes maps each known key, or a template where
 * {x} stands for an entry index, to a type code or an OptionList of allowed values; mandatoryKeys
 * lists keys that must be present. Typed getters parse the stored strings on each call. validate()
 * first creates missing directories and then runs a fixed sequence of section checkers, all of
 * which funnel into checkValue or checkOption. The first failure surfaces as a
 * ConfigurationInvalidException that createException builds with a numeric error code, and
 * validate() only sees the properties as they stand at the time of the call.
 */
package com.valbevan.fusionreactor.config;

import com.valbevan.fusionreactor.filter.FusionReactorCoreFilter;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Instances are independent copies of their source properties, while the schema maps below are
 * static and shared by every instance.
 */
public class ConfigSettings {

	/**
	 * Own table, filled by putAll in both constructors, so later changes to the caller's
	 * Properties object do not reach this instance; getProperties hands out this same table, so
	 * edits made through it are seen here.
	 */
	private Properties properties = new Properties();
	private HashMap keyCache = new HashMap();
	private static HashMap mandatoryKeys = new HashMap(); // Key is key name, value is Integer representing type.
	private static HashMap keyTypes = new HashMap(); // Key is key name, value is Integer type or OptionList.
	private static int sequence = 1;
	/**
	 * Human-readable text for each type code, used by describeType when building type-3 error
	 * messages; TYPE_UNKNOWN is registered so that a null key type still yields text.
	 */
	private static HashMap typeDescriptions = new HashMap();
	/**
	 * Location the configuration came from; the copy constructor calls getPath on it, so it must
	 * be non-null for clone to work.
	 */
	private File file = null;

	/**
	 * The int value of each type code must equal the matching case label in checkValue's switch,
	 * which compares intValue() against literal numbers; renumbering a constant without updating
	 * that switch would skip or misapply the check.
	 */
	private final static Integer TYPE_BOOLEAN = new Integer(0);
	private final static Integer TYPE_STRING = new Integer(1);
	private final static Integer TYPE_IP_ADDRESS = new Integer(2);
	private final static Integer TYPE_INTEGER = new Integer(3);
	private final static Integer TYPE_FOLDER = new Integer(4);
	private final static Integer TYPE_SPECIAL_VALUES = new Integer(5);
	private final static Integer TYPE_FILE = new Integer(6);
	private final static Integer TYPE_URL = new Integer(7);
	private final static Integer TYPE_INTEGER_LIST = new Integer(8);
	private final static Integer TYPE_FLOAT = new Integer(9);
	private final static Integer TYPE_EMAIL_LIST = new Integer(10);
	private final static Integer TYPE_PERCENTAGE = new Integer(11);
	private final static Integer TYPE_POSITIVE_INTEGER = new Integer(12);
	private final static Integer TYPE_INTEGER_MIN_100 = new Integer(13);
	private final static Integer TYPE_SLASHED_PATH = new Integer(14);
	private final static Integer TYPE_NON_NEGATIVE_INTEGER = new Integer(15);

	// Constant that represents type unknown.
	private final static Integer TYPE_UNKNOWN = new Integer(-1);

	static {
		// Descriptions are keyed by the Integer constants, and Integer equality is by value, so
		// describeType can look them up with any Integer of the same value, such as new
		// Integer(-1).
		typeDescriptions
				.put(TYPE_BOOLEAN, "a string boolean value - true or false");
		typeDescriptions
				.put(
						TYPE_SPECIAL_VALUES,
						"one or more special constant values (refer to Reactor - Configuration Keys Reference manual)");
		typeDescriptions.put(TYPE_FOLDER,
				"a folder specification pointing to a writable "
						+ "folder existing in the file system");
		typeDescriptions.put(TYPE_INTEGER, "an integer value");
		typeDescriptions.put(TYPE_IP_ADDRESS,
				"an IP numeric address in dotted " + "quad notation (i.e. www.xxx.yyy.zzz)");
		typeDescriptions.put(TYPE_STRING, "a string value");
		typeDescriptions.put(TYPE_FILE,
				"a (possibly currently non-existant) file specification "
						+ "which can be written to by Reactor");
		typeDescriptions.put(TYPE_URL, "a Uniform Resource Locator "
				+ "as defined by RFC1738");
		typeDescriptions.put(TYPE_INTEGER_LIST,
				"a comma-separted list of integers");
		typeDescriptions.put(TYPE_FLOAT, "a floating-point number");
		typeDescriptions.put(TYPE_UNKNOWN, "unknown type");
		typeDescriptions.put(TYPE_EMAIL_LIST,
				"an email address or comma-separated list thereof");
		typeDescriptions.put(TYPE_PERCENTAGE, "a percentage value of the range 0 - 100");
		typeDescriptions.put(TYPE_POSITIVE_INTEGER, "a positive non-zero integer");
		typeDescriptions.put(TYPE_INTEGER_MIN_100, "an integer whose value is 100 or greater");
		typeDescriptions.put(TYPE_SLASHED_PATH, "a string which begins and ends with /");
		typeDescriptions.put(TYPE_NON_NEGATIVE_INTEGER, "an integer with value zero or greater");

		// Every mandatory key is also registered in keyTypes below, so checkMandatoryKeys proves
		// presence and validateTypes then checks the value's format.
		mandatoryKeys.put("active", TYPE_BOOLEAN);
		mandatoryKeys.put("version", TYPE_INTEGER);
		mandatoryKeys.put("text", TYPE_STRING);
		mandatoryKeys.put("html_path", TYPE_FOLDER);

		keyTypes.put("active", TYPE_BOOLEAN);
		keyTypes.put("version", TYPE_INTEGER);
		keyTypes.put("text", TYPE_STRING);
		keyTypes.put("html_path", TYPE_FOLDER);
		keyTypes.put("name", TYPE_STRING);
		keyTypes.put("install_location", TYPE_FOLDER);
		keyTypes.put("logfile", TYPE_FILE);
		keyTypes.put("html_path", TYPE_FOLDER);

		// String filters
		keyTypes.put("stringfilter.active", TYPE_BOOLEAN);
		keyTypes.put("stringfilter.count", TYPE_INTEGER);
		// Keys containing {x} are templates, not real keys. validateTypes looks keys up by exact
		// name, so a real key such as stringfilter.0.string never matches one; only the section
		// validators build the indexed name and fetch the template's type.
		keyTypes.put("stringfilter.{x}.string", TYPE_STRING);
		// OptionList holds the allowed values as one comma-separated string; checkOption splits it
		// and requires an exact, case-sensitive match, so 'once' is rejected where 'ONCE' is
		// accepted.
		keyTypes.put("stringfilter.{x}.match_strategy", new OptionList(
				"ONCE,ALL"));
		keyTypes.put("stringfilter.{x}.regex", TYPE_BOOLEAN);

		// Probing
		keyTypes.put("probe.initial_delay", TYPE_INTEGER);
		// Values below 100 fail; for example 99 is rejected and 100 passes.
		keyTypes.put("probe.interval", TYPE_INTEGER_MIN_100);
		keyTypes.put("probe.history", TYPE_INTEGER);

		// Builtin webserver
		keyTypes.put("webserver.active", TYPE_BOOLEAN);
		keyTypes.put("webserver.port", TYPE_INTEGER);
		keyTypes.put("webserver.address", TYPE_IP_ADDRESS);

		// J2ee agent
		keyTypes.put("j2ee.active", TYPE_BOOLEAN);
		// Only the leading and trailing slash is checked, so '/' alone passes, as does '/agent/'.
		keyTypes.put("j2ee.path", TYPE_SLASHED_PATH);
		keyTypes.put("j2ee.command_suffix", TYPE_STRING);

		// GZip filter
		keyTypes.put("gzip.request.active", TYPE_BOOLEAN);
		keyTypes.put("gzip.response.active", TYPE_BOOLEAN);

		// Serializer
		keyTypes.put("serializer.active", new OptionList("OFF,REQUEST,ALL"));
		keyTypes.put("serializer.path", TYPE_FOLDER);

		// Crash protection
		keyTypes.put("crashprotection.freemem", TYPE_PERCENTAGE);
		keyTypes.put("crashprotection.requests", TYPE_INTEGER);
		keyTypes.put("crashprotection.request_timeout", TYPE_INTEGER);
		keyTypes.put("crashprotection.freemem.survival_strategy",
				new OptionList("ABORT,QUEUE,NOTIFY"));
		keyTypes.put("crashprotection.requests.survival_strategy",
				new OptionList("ABORT,QUEUE,NOTIFY"));
		keyTypes.put("crashprotection.request_timeout.survival_strategy",
				new OptionList("ABORT,NOTIFY"));
		keyTypes.put("crashprotection.abort_strategy", new OptionList(
				"REDIRECT,MESSAGE"));
		keyTypes.put("crashprotection.abort_data", TYPE_STRING);

		// Zero and negative values fail here, as in the positive-integer case of checkValue.
		keyTypes.put("crashprotection.queue_timeout", TYPE_POSITIVE_INTEGER);

		
		
		// Metrics section
		keyTypes.put("metrics.active", TYPE_BOOLEAN);
		keyTypes.put("request.history", TYPE_INTEGER);
		keyTypes.put("request.show_full_url", TYPE_BOOLEAN);
		keyTypes.put("request.persist_headers", TYPE_BOOLEAN);
		keyTypes.put("metrics.longest_queue_size", TYPE_INTEGER);
		keyTypes.put("metrics.slow_threshold", TYPE_INTEGER);
		
		// Crashprotection Email details
		keyTypes.put("crashprotection.email.active", TYPE_BOOLEAN);
		keyTypes.put("crashprotection.email.server", TYPE_STRING);
		// Either address key may hold several comma-separated addresses, and each one is matched
		// separately.
		keyTypes.put("crashprotection.email.address.from", TYPE_EMAIL_LIST);
		keyTypes.put("crashprotection.email.address.to", TYPE_EMAIL_LIST);
		keyTypes.put("crashprotection.email.delay", TYPE_POSITIVE_INTEGER);
		
		keyTypes.put("secret", TYPE_STRING);
		
		keyTypes.put("logfile.dumpsize", TYPE_INTEGER);
		
		keyTypes.put("crashprotection.redirect_with_params", TYPE_BOOLEAN);
		
		keyTypes.put("logging.level", new OptionList("DEBUG,INFO,OFF"));
		
		keyTypes.put("logfile.count", TYPE_INTEGER);
		keyTypes.put("logfile.size", TYPE_INTEGER);
		
		// Keys to validate remoting section
		keyTypes.put("remoting.server.{x}.url", TYPE_URL);
		keyTypes.put("remoting.server.{x}.suffix", TYPE_STRING);
		keyTypes.put("remoting.server.{x}.password", TYPE_STRING);
		keyTypes.put("remoting.server.{x}.id", TYPE_INTEGER);
		keyTypes.put("remoting.server.{x}.name", TYPE_STRING);
		keyTypes.put("remoting.server.{x}.poll_interval", TYPE_INTEGER);
		keyTypes.put("remoting.server.{x}.poll_timeout", TYPE_INTEGER);
		keyTypes.put("remoting.server.{x}.online", TYPE_INTEGER);
		keyTypes.put("remoting.group.{x}.name", TYPE_STRING);
		// Holds the server IDs in a group; validateRemoting later requires every ID listed here to
		// belong to a defined server.
		keyTypes.put("remoting.group.{x}.servers", TYPE_INTEGER_LIST);
		keyTypes.put("remoting.group.{x}.id", TYPE_INTEGER);
		keyTypes.put("remoting.server.poll_interval", TYPE_POSITIVE_INTEGER);
		keyTypes.put("remoting.server.poll_timeout", TYPE_INTEGER);
		
		// Metric status
		keyTypes.put("metric.memoryprobe.freemem.statusthreshold.ok2w", TYPE_PERCENTAGE);
		keyTypes.put("metric.memoryprobe.freemem.statusthreshold.w2c", TYPE_PERCENTAGE);
		keyTypes.put("metric.running_requests.scaling", TYPE_INTEGER);
		keyTypes.put("metric.recent_request_mean_runtime_millis.statusthreshold.ok2w", TYPE_INTEGER);
		keyTypes.put("metric.recent_request_mean_runtime_millis.statusthreshold.w2c", TYPE_INTEGER);
		keyTypes.put("metric.recent_request_mean_runtime_millis.scaling", TYPE_FLOAT);
		
		keyTypes.put("metric.jdbc.statusthreshold.ok2w", TYPE_INTEGER);
		keyTypes.put("metric.jdbc.statusthreshold.w2c", TYPE_INTEGER);
		keyTypes.put("metric.jdbc.scaling", TYPE_FLOAT);

		keyTypes.put("metric.crashprotection.periods", TYPE_INTEGER_LIST);
		keyTypes.put("metric.crashprotection.statusthreshold.ok2w", TYPE_INTEGER);
		keyTypes.put("metric.crashprotection.statusthreshold.w2c", TYPE_INTEGER);
		keyTypes.put("metric.crashprotection.statusperiod", TYPE_INTEGER);

		keyTypes.put("metric.recent_slow_pages.statusthreshold.ok2w", TYPE_INTEGER);
		keyTypes.put("metric.recent_slow_pages.statusthreshold.w2c", TYPE_INTEGER);
		
		
		// Exception crash protection
		keyTypes.put("crashprotection.exception.active", TYPE_BOOLEAN);
		keyTypes.put("crashprotection.exception.count", TYPE_INTEGER);
		keyTypes.put("crashprotection.exception.{x}.regex", TYPE_BOOLEAN);
		keyTypes.put("crashprotection.exception.{x}.prepend_hostname", TYPE_BOOLEAN);
		keyTypes.put("crashprotection.exception.{x}.append_parameters", TYPE_BOOLEAN);
		keyTypes.put("crashprotection.exception.{x}.string", TYPE_STRING);
		keyTypes.put("crashprotection.exception.{x}.scope", new OptionList("TIMEOUT,ALL")); 
		keyTypes.put("crashprotection.exception.honour_timeout", TYPE_BOOLEAN);

		keyTypes.put("crashprotection.honour_timeout", TYPE_BOOLEAN);
		keyTypes.put("crashprotection.grace_period", TYPE_INTEGER);
		
		// JDBC stack recorder
		keyTypes.put("jdbc.stack_recorder.active", TYPE_BOOLEAN);
		keyTypes.put("jdbc.stack_recorder.target.count", TYPE_INTEGER);
		keyTypes.put("jdbc.stack_recorder.target.{x}.pattern", TYPE_STRING);

		// GZIP response filter
		keyTypes.put("gzip.response.typelist.meaning", new OptionList("INCLUDE,EXCLUDE"));
		keyTypes.put("gzip.response.typelist.count", TYPE_INTEGER);
		keyTypes.put("gzip.response.typelist.type.{x}.regex", TYPE_BOOLEAN);
		keyTypes.put("gzip.response.typelist.type.{x}.string", TYPE_STRING);
		keyTypes.put("gzip.response.urllist.count", TYPE_INTEGER);
		keyTypes.put("gzip.response.urllist.url.{x}.regex", TYPE_BOOLEAN);
		keyTypes.put("gzip.response.urllist.url.{x}.string", TYPE_STRING);
		keyTypes.put("gzip.response.urllist.url.{x}.append_parameters", TYPE_BOOLEAN);
		keyTypes.put("gzip.response.urllist.url.{x}.prepend_hostname", TYPE_BOOLEAN);

		// Watchlist
		keyTypes.put("reactor.watchlist.meaning", new OptionList("INCLUDE,EXCLUDE"));
		keyTypes.put("reactor.watchlist.count", TYPE_INTEGER);
		keyTypes.put("reactor.watchlist.{x}.regex", TYPE_BOOLEAN);
		keyTypes.put("reactor.watchlist.{x}.string", TYPE_STRING);
		keyTypes.put("reactor.watchlist.{x}.append_parameters", TYPE_BOOLEAN);
		keyTypes.put("reactor.watchlist.{x}.prepend_hostname", TYPE_BOOLEAN);

		// Page list for string filter
		keyTypes.put("stringfilter.pagelist.meaning", new OptionList("INCLUDE,EXCLUDE"));
		keyTypes.put("stringfilter.pagelist.count", TYPE_INTEGER);
		keyTypes.put("stringfilter.pagelist.{x}.regex", TYPE_BOOLEAN);
		keyTypes.put("stringfilter.pagelist.{x}.string", TYPE_STRING);
		keyTypes.put("stringfilter.pagelist.{x}.append_parameters", TYPE_BOOLEAN);
		keyTypes.put("stringfilter.pagelist.{x}.prepend_hostname", TYPE_BOOLEAN);

		// Page list for crashprotection
		keyTypes.put("crashprotection.pagelist.meaning", new OptionList("INCLUDE,EXCLUDE"));
		keyTypes.put("crashprotection.pagelist.count", TYPE_INTEGER);
		keyTypes.put("crashprotection.pagelist.{x}.regex", TYPE_BOOLEAN);
		keyTypes.put("crashprotection.pagelist.{x}.string", TYPE_STRING);
		keyTypes.put("crashprotection.pagelist.{x}.append_parameters", TYPE_BOOLEAN);
		keyTypes.put("crashprotection.pagelist.{x}.prepend_hostname", TYPE_BOOLEAN);

		// AMF
		keyTypes.put("amf.active", new OptionList("OFF,AMF0,AMF3"));
		
		// Monitoring
		keyTypes.put("monitoring.active", new OptionList("OFF,DOWN_ONLY,ALL"));
		// Zero passes here, unlike the keys typed as positive integers.
		keyTypes.put("monitoring.poll_failure_threshold", TYPE_NON_NEGATIVE_INTEGER);

		// Metric logging
		keyTypes.put("crashprotection.logfile", TYPE_FILE);
		keyTypes.put("crashprotection.logfile.dumpsize", TYPE_INTEGER);
		keyTypes.put("crashprotection.logfile.count", TYPE_INTEGER);
		keyTypes.put("crashprotection.logfile.size", TYPE_INTEGER);
		keyTypes.put("crashprotection.logfile.active", TYPE_BOOLEAN);
		
		keyTypes.put("request.logfile", TYPE_FILE);
		keyTypes.put("request.logfile.dumpsize", TYPE_INTEGER);
		keyTypes.put("request.logfile.count", TYPE_INTEGER);
		keyTypes.put("request.logfile.size", TYPE_INTEGER);
		keyTypes.put("request.logfile.active", TYPE_BOOLEAN);
		
		keyTypes.put("jdbc.logfile", TYPE_FILE);
		keyTypes.put("jdbc.logfile.dumpsize", TYPE_INTEGER);
		// Unlike the other logfile counts, zero is rejected for this key.
		keyTypes.put("jdbc.logfile.count", TYPE_POSITIVE_INTEGER);
		keyTypes.put("jdbc.logfile.size", TYPE_INTEGER);
		keyTypes.put("jdbc.logfile.active", TYPE_BOOLEAN);

		keyTypes.put("resource.logfile", TYPE_FILE);
		keyTypes.put("resource.logfile.dumpsize", TYPE_INTEGER);
		keyTypes.put("resource.logfile.count", TYPE_INTEGER);
		keyTypes.put("resource.logfile.size", TYPE_INTEGER);
		keyTypes.put("resource.logfile.active", TYPE_BOOLEAN);
		
		keyTypes.put("resource.logfile", TYPE_FILE);

		// Exception stack traces on Java 5
		keyTypes.put("force_java5_stacktrace", TYPE_BOOLEAN);
	}

	/**
	 * Copies the property entries into this instance's own table and builds a new File from the
	 * source's path; a source whose file is null makes orig.file.getPath() throw
	 * NullPointerException.
	 */
	public ConfigSettings (ConfigSettings orig) {
		this.properties.putAll(orig.properties);
		this.file = new File(orig.file.getPath());
	}

	/**
	 * The given properties are copied entry by entry, so later changes to the argument do not
	 * affect this configuration; a null file is stored as is, but clone on such an instance then
	 * throws.
	 */
	public ConfigSettings(Properties properties, File file) {
		this.file = file;
		this.properties.putAll(properties);
	}

	/**
	 * toArray into a String[] requires every key to be a String; any other key type causes
	 * ArrayStoreException.
	 */
	public String[] getKeyArray() {
		return properties.keySet().toArray(new String[] {});
	}

	/**
	 * The iterator runs over the live key set, so adding or removing keys while iterating can make
	 * it throw ConcurrentModificationException.
	 */
	public Iterator keyIterator() {
		return properties.keySet().iterator();
	}

	/**
	 * Convenience method to get string property object.
	 */
	public String getString(String key) {
		// Returns null when the key is absent; no default is ever substituted.
		return properties.getProperty(key);
	}
	
	/**
	 * Convenience method to get string property from the properties object, or the given 
	 * long value as a string if the property is null.
	 */
	public String getStringOrDefault(String key, long defaultValue) { 
		// Example: with the key absent and defaultValue 30000 the result is the string "30000"; a
		// present but empty value is returned as the empty string, not replaced.
		String prop = properties.getProperty(key);
		return prop == null ? String.valueOf(defaultValue) : prop;
	}
	
	/**
	 * Convenience method to get string property from the properties object, or the default value if
	 * the property is null.
	 */
	public String getStringWithDefault(String key, String defaultValue) {
		String prop = properties.getProperty(key);
		return prop == null ? defaultValue : prop;
	}
	
	/**
	 * Convenience method to get int object.
	 */
	public int getInt(String key) throws NumberFormatException,
			NullPointerException {
		// Presence is tested first so that a missing key yields a NullPointerException naming the
		// key rather than a parse failure; a present value such as "12a" or " 5" still throws
		// NumberFormatException.
		if (properties.containsKey(key)) {
			return Integer.parseInt((String) properties.get(key));
		}
		throw new NullPointerException("Configuration key " + key
				+ " does not exist.");
	}

	/**
	 * Convenience method which returns the given integer value from the
	 * properties object, or the default value if the property is null.
	 */
	public int getIntWithDefault(String key, int defaultValue) {
		// Only absence selects the default. A present but non-numeric value, including an empty
		// string, throws NumberFormatException from getInt. Example: an absent key with default -1
		// gives -1, and the value "7" gives 7.
		String prop = (String) properties.get(key);
		return prop == null ? defaultValue : getInt(key);
	}

	/**
	 * Convenience method to get boolean property.
	 */
	public boolean getBoolean(String key) {
		// Any value other than a case-insensitive "true" reads as false, so "yes" or "1" give
		// false. An absent key makes getProperty return null and the call throw
		// NullPointerException, so callers must establish presence first.
		return properties.getProperty(key).equalsIgnoreCase("true");
	}

	/**
	 * Returns the value of the boolean configuration property, or the default
	 * value specified if it is null in the properties object.
	 */
	public boolean getBooleanWithDefault(String key, boolean defaultValue) {
		String prop = (String) properties.get(key);
		// Example: an absent key with default true gives true, a present "TRUE" gives true, and a
		// present "no" gives false regardless of the default.
		return prop == null ? defaultValue : prop.equalsIgnoreCase("true");
	}

	public void setValue(String key, String value) {
		// No type check happens here; a bad value is only reported by the next validate call.
		properties.put(key, value);
	}

	/**
	 * Method to return an iterator of the properties' values.
	 */
	public Iterator valueIterator() {
		return properties.values().iterator();
	}

	/**
	 * Performs a validation on the current configuration, dealing with two
	 * major areas: 1. Keys with no user-defined cardinality and 2. Keys with
	 * user defined cardinality.
	 * <p>
	 *
	 * 1: Keys with no user defined cardinality are checked against the
	 * static maps of mandatory keys and known key types, which are used to
	 * validate the incoming config.properties for:
	 * <p>
	 * - Missing mandatory keys.
	 * <p>
	 * - Incorrect types.
	 * <p>
	 *
	 * 2: Keys which have user-defined cardinality, such as those beginning with
	 * "stringfilter", are checked for correctess as follows:
	 * <ul>
	 * <li>- stringfilter.{x}.string is a string, with "x" an ordinal
	 * representing
	 * the string.</li>
	 * <li>- stringfilter.{x}.match_strategy is one of ONCE, ALL</li>
	 * <li>- stringfilter.{x}.regex is boolean (default false).</li>
	 * </ul>
	 *
	 */
	public void validate() throws ConfigurationInvalidException {
		
		// Directory creation runs before any check so that a missing logfile parent directory or
		// serializer.path folder exists before validateTypes tests the folder and file keys. Each
		// later step throws on its first error, so once one section fails the rest are not
		// examined and only one problem is reported per call.
		ensureDirectories();
		// Key validation
		checkMandatoryKeys();
		// Conventional type validation
		validateTypes();
		// String filter validation
		validateStringFilter();
		// Crashprotection email section validation
		validateEmail();
		// Remoting section validation
		validateRemoting();
		
		// Metric status section validation
		validateMetricStatus();

		// GZIP filter section
		validateGzipResponse();

		// String filter URL list
		validateFilterList("stringfilter.pagelist");

		// Watchlist
		validateFilterList("reactor.watchlist");

		// Crashprotection URL list
		validateFilterList("crashprotection.pagelist");
	}

	/**
	 * Ensures instance directories exist and creates them if necessary.
	 */
	private void ensureDirectories() {
		// Any exception raised while creating directories is logged and not rethrown; a directory
		// that still does not exist is then reported by the type checks that follow.
		try {
			String logFileString = getString("logfile");
			if (logFileString != null) {
				File dir = new File(logFileString).getParentFile();
				if (!dir.exists()) {
					// mkdir creates just the last element of the path, so the directory's own
					// parent must already exist for this to succeed.
					dir.mkdir();
					FusionReactorCoreFilter.log("Created instance directory " + dir);
				}
			} else {
				FusionReactorCoreFilter.log("WARN: 'logfile' property not found in configuration!");
			}

			String network = getString("serializer.path");
			if (network != null) {
				File netdir = new File(network);
				if ( ! netdir.exists()) {
					netdir.mkdir();
					FusionReactorCoreFilter.log("Created instance directory " + netdir);
				}
			}
		} catch (Exception e) {
			FusionReactorCoreFilter.log("An " + "error occurred while validating "
					+ "instance directories: ", e);
		}
	}

	/**
	 * Validates blocks of keys which consist of a set of keys following this
	 * convention: &lt;prefix&gt;.n, where n is an ordinal starting at 0. The
	 * meaning is checked using the value of stringfilter.pagelist.meaning
	 * (default EXCLUDE). These sets of keys always follow this structure:
	 * &lt;prefix&gt;.n.regex,&lt;prefix&gt;.n.string, and optionally
	 * &lt;prefix&gt;.n.append_parameters, &lt;prefix&gt;.n.prepend_hostname
	 *
	 */
	private void validateFilterList(String prefix)
			throws ConfigurationInvalidException {
		// With the default of -1 and the count > 0 test, an absent, zero or negative count skips
		// the whole block, the meaning check included.
		int count = getIntWithDefault(prefix + ".count", -1);
		if (count > 0) {
			int i = 0;
			// Meaning
			String meaning = getStringWithDefault("stringfilter.pagelist.meaning", "EXCLUDE");
			checkOption(prefix + ".meaning", meaning, (OptionList) keyTypes
					.get("stringfilter.pagelist.meaning"));

			// The entries
			for (i = 0; i < count; i++) {
				// regex is mandatory per entry: an absent one is reported here as a missing key
				// (code 0), whereas checkValue would report it as blank (code 4).
				if (properties.getProperty(prefix + "." + i + ".regex") == null) {
					throw createException(
							0,
							prefix + "." + i + ".regex", TYPE_BOOLEAN, null,
							null, null);
				}
				// The type is fetched by building the template name, for example
				// reactor.watchlist.{x}.regex for the prefix reactor.watchlist; each of the three
				// prefixes passed from validate has such templates registered.
				checkValue(prefix + "." + i + ".regex", properties
						.getProperty(prefix + "." + i + ".regex"),
						(Integer) keyTypes.get(prefix + ".{x}.regex"));
				// Optional flags are read through getBooleanWithDefault and passed on as "true" or
				// "false", so an absent flag counts as false and a present value such as "yes" is
				// read as false rather than rejected; validateTypes does not see these indexed
				// keys either.
				checkValue(prefix + "." + i + ".append_parameters", ""
						+ getBooleanWithDefault(prefix + "." + i
								+ ".append_parameters", false),
						(Integer) keyTypes.get(prefix + ".{x}.append_parameters"));
				checkValue(prefix + "." + i + ".prepend_hostname", ""
						+ getBooleanWithDefault(prefix + "." + i
								+ ".prepend_hostname", false),
						(Integer) keyTypes.get(prefix + ".{x}.prepend_hostname"));
				// The regex key was proven present and boolean above, so getBoolean meets no null
				// here. When it is true, the string is compiled only to prove it is a valid
				// pattern, and the compiled pattern is discarded.
				if (getBoolean(prefix + "." + i + ".regex")) {
					String p = getString(prefix + "." + i + ".string");
					try {
						Pattern.compile(p);
					} catch (PatternSyntaxException pse) {
						throw new ConfigurationInvalidException(
						"The pattern \""
								+ p
								+ "\" was identified as being a Regular Expression, "
								+ "but the Java regular expression compiler raised "
								+ "the following syntax exception: "
								+ pse.getDescription());
					}
				} else {
					// A plain string only has to be non-empty; no pattern compilation is done for
					// it.
					checkValue(prefix + "." + i + ".string", properties
							.getProperty(prefix + "." + i + ".string"),
							(Integer) keyTypes.get(prefix + ".{x}.string"));
				}
			}
		}
	}

	/**
	 * Entries are examined only when gzip.response.active is true; if it is absent or false, none
	 * of the typelist or urllist keys are checked here.
	 */
	private void validateGzipResponse() throws ConfigurationInvalidException {
		if (getBooleanWithDefault("gzip.response.active", false)) {

			// Meaning and count of entries
			checkOption("gzip.response.typelist.meaning", getStringWithDefault("gzip.response.typelist.meaning", "EXCLUDE"),
					(OptionList) keyTypes
					.get("gzip.response.typelist.meaning"));
			// Meaning defaults to EXCLUDE, so only a present but unlisted value fails.
			// validateTypes has already rejected a non-numeric count, so the parse here succeeds,
			// and an absent count becomes "0" and passes.
			checkValue("gzip.response.typelist.count", String.valueOf(getIntWithDefault("gzip.response.typelist.count", 0)), (Integer) keyTypes
					.get("gzip.response.typelist.count"));

			// The entries
			int i = 0;
			int count;
			// The assignment inside the condition sets count for this loop; the urllist block
			// below assigns it again for its own loop.
			if ((count = getIntWithDefault("gzip.response.typelist.count", 0)) > 0) {
				for (i = 0; i < count; i++) {
					if (properties.getProperty("gzip.response.typelist.type."
							+ i + ".regex") == null) {
						throw createException(
								0,
								"gzip.response.typelist.type." + i + ".regex",
								TYPE_BOOLEAN, null, null, null);
					}
					checkValue("gzip.response.typelist.type." + i + ".regex",
							properties.getProperty("gzip.response.typelist.type." + i
									+ ".regex"), (Integer) keyTypes.get("gzip.response.typelist.type.{x}.regex"));
					if (getBoolean("gzip.response.typelist.type."
							+ i + ".regex")) {
						String p = getString("gzip.response.typelist.type."
								+ i + ".string");
						try {
							Pattern.compile(p);
						} catch (PatternSyntaxException pse) {
							throw new ConfigurationInvalidException(
									"The GZIP MIME type filter include/exclude pattern \""
									+ p
									+ "\" was identified as being a Regular Expression, "
									+ "but the Java regular expression compiler raised "
									+ "the following syntax exception: "
									+ pse.getDescription());
						}
					} else {
						checkValue("gzip.response.typelist.type." + i + ".string",
								properties.getProperty("gzip.response.typelist.type."
										+ i + ".string"), (Integer) keyTypes
										.get("gzip.response.typelist.type.{x}.string"));
					}
				}
			}

			if ((count = getIntWithDefault("gzip.response.urllist.count", 0)) > 0) {
				for (i = 0; i < count; i++) {
					// Unlike the type list, a missing regex here is not caught first as a missing
					// key; checkValue reports it as blank (code 4).
					checkValue("gzip.response.urllist.url." + i + ".regex",
							properties.getProperty("gzip.response.urllist.url."
									+ i + ".regex"), (Integer) keyTypes.get("gzip.response.urllist.url.{x}.regex"));
					checkValue("gzip.response.urllist.url." + i + ".append_parameters", ""
							+ getBooleanWithDefault("gzip.response.urllist.url."
									+ i + ".append_parameters", false),
							(Integer) keyTypes.get("gzip.response.urllist.url.{x}.append_parameters"));
					checkValue("gzip.response.urllist.url." + i + ".prepend_hostname", ""
							+ getBooleanWithDefault("gzip.response.urllist.url."
									+ i + ".prepend_hostname", false),
							(Integer) keyTypes.get("gzip.response.urllist.url.{x}.prepend_hostname"));
					// The preceding checkValue has proven the regex value non-empty and boolean,
					// so getBoolean meets no null here.
					if (getBoolean("gzip.response.urllist.url."
							+ i + ".regex")) {
						String p = getString("gzip.response.urllist.url."
								+ i + ".string");
						try {
							Pattern.compile(p);
						} catch (PatternSyntaxException pse) {
							throw new ConfigurationInvalidException(
									"The GZIP filter URL exclude pattern \""
									+ p
									+ "\" was identified as being a Regular Expression, "
									+ "but the Java regular expression compiler raised "
									+ "the following syntax exception: "
									+ pse.getDescription());
						}
					} else {
						checkValue("gzip.response.urllist.url." + i + ".string",
								properties.getProperty("gzip.response.urllist.url."
										+ i + ".string"), (Integer) keyTypes
										.get("gzip.response.urllist.url.{x}.string"));
					}
				}
			}
		}
	}

	private void validateMetricStatus() throws ConfigurationInvalidException {
		for (Iterator i = properties.keySet().iterator(); i.hasNext();) {
			String key = (String) i.next();

			if (key.toLowerCase().startsWith("metric.status.")) {

			}
		}
	}

	/**
	 * Validates the remoting section.
	 */
	private void validateRemoting() throws ConfigurationInvalidException {
		// Validate server config
		int i = 0;
		int count;
		// An absent or zero server count skips all remoting checks, groups included; groups are
		// read only when the server count is positive (see the count > 0 test below).
		if ((count = getIntWithDefault("remoting.server.count", 0)) != 0) {
			// serverCollects records each server ID seen, so duplicate IDs can be rejected here
			// and group members resolved against it later.
			BitSet serverCollects = new BitSet();
			BitSet availableServers = new BitSet();
			for (i = 0; i < count; i++) {
				// url, name and id are required for each server index from 0 to count-1; password,
				// poll_interval and poll_timeout are checked only when present.
				if (!properties
						.containsKey("remoting.server." + i + ".url")) {
					throw createException(
							0,
							"remoting.server." + i + ".url", TYPE_STRING, null,
							null, null);
				}
				checkValue("remoting.server." + i + ".url", properties
						.getProperty("remoting.server." + i
								+ ".url"), (Integer) keyTypes
								.get("remoting.server.{x}.url"));

				// Password may be null
				if (properties
						.containsKey("remoting.server." + i + ".password")) {
					checkValue("remoting.server." + i + ".password", properties
							.getProperty("remoting.server." + i
									+ ".password"), (Integer) keyTypes
									.get("remoting.server.{x}.password"));
				}

				// Name
				if (!properties
						.containsKey("remoting.server." + i + ".name")) {
					throw createException(
							0,
							"remoting.server." + i + ".name", TYPE_STRING, null,
							null, null);
				}
				checkValue("remoting.server." + i + ".name", properties
						.getProperty("remoting.server." + i
								+ ".name"), (Integer) keyTypes
								.get("remoting.server.{x}.name"));

				// ID
				if (!properties
						.containsKey("remoting.server." + i + ".id")) {
					throw createException(
							0,
							"remoting.server." + i + ".id", TYPE_INTEGER, null,
							null, null);
				}
				checkValue("remoting.server." + i + ".id", properties
						.getProperty("remoting.server." + i
								+ ".id"), (Integer) keyTypes
								.get("remoting.server.{x}.id"));
				// Check to ensure we don't have 2 Remoting servers with same
				// ID.
				int id = Integer.parseInt((String) properties.get("remoting.server."
						+ i + ".id"));
				// checkValue has already confirmed the ID is an integer, so the parse above
				// succeeds. Example: if servers 0 and 1 both use id 5, the second iteration throws
				// 'The server ID 5 has already been used.'
				if (serverCollects.get(id)) {
					throw new ConfigurationInvalidException(
							"The server ID "
							+ id
							+ " has already been used.");
				}
				serverCollects.set(id);
				// Initialise the availableServers BitSet with all servers, remove
				// as they find their group.
				availableServers.set(id);

				// Poll interval
				if (properties
						.containsKey("remoting.server." + i + ".poll_interval")) {
					checkValue("remoting.server." + i + ".poll_interval",
							properties
							.getProperty("remoting.server." + i
									+ ".poll_interval"),
									(Integer) keyTypes
									.get("remoting.server.{x}.poll_interval"));
				}

				// Poll timeout
				if (properties
						.containsKey("remoting.server." + i + ".poll_timeout")) {
					checkValue("remoting.server." + i + ".poll_timeout",
							properties
							.getProperty("remoting.server." + i
									+ ".poll_timeout"),
									(Integer) keyTypes
									.get("remoting.server.{x}.poll_timeout"));
				}
			}

			BitSet groupCollects = new BitSet();
			// count still holds the server count here; it is then reused for the group count.
			if (count > 0) {
				int id;
				int j;
				int servobjectCount;
				// An absent remoting.group.count means zero groups, so a configuration with
				// servers only passes.
				count = getIntWithDefault("remoting.group.count", 0);
				for (i = 0; i < count; i++) {
					// Reset for each group, so a group without a servers key skips the membership
					// check instead of reusing the previous group's list.
					String[] serverObjects = null;
					if (!properties
							.containsKey("remoting.group." + i + ".name")) {
						throw createException(
								0,
								"remoting.group." + i + ".name", TYPE_STRING,
								null, null, null);
					}
					checkValue("remoting.group." + i + ".name", properties
							.getProperty("remoting.group." + i
									+ ".name"), (Integer) keyTypes
									.get("remoting.group.{x}.name"));
					//Servers (IDs)
					if (properties
							.containsKey("remoting.group." + i + ".servers")) {
						checkValue("remoting.group." + i + ".servers",
								properties
								.getProperty("remoting.group." + i
										+ ".servers"), (Integer) keyTypes
										.get("remoting.group.{x}.servers"));
						// The list has passed the integer-list check, so each element parses
						// later; split drops trailing empty strings, so "1,2," yields two IDs.
						serverObjects = ((String) properties.get("remoting.group."
								+ i + ".servers")).split(",");
					}


					// Group IDs
					if (!properties
							.containsKey("remoting.group." + i + ".id")) {
						throw createException(
								0,
								"remoting.group." + i + ".id", TYPE_INTEGER,
								null, null, null);
					}
					checkValue("remoting.group." + i + ".id", properties
							.getProperty("remoting.group." + i
									+ ".id"), (Integer) keyTypes
									.get("remoting.group.{x}.id"));
					// Check to ensure we don't have 2 Remoting groups with same
					// ID.
					id = Integer.parseInt((String) properties.get("remoting.group."
							+ i + ".id"));
					if (groupCollects.get(id)) {
						throw new ConfigurationInvalidException(
								"The group ID "
								+ id
								+ " has already been used.");
					}
					groupCollects.set(id);

					// Ensure Servers referred to do exist. If one is listed that 
					// doesn't exist, barf.
					if (serverObjects != null && serverObjects.length > 0) {
						for (j = 0; j < serverObjects.length; j++) {
							// Members are resolved against the servers defined above, and group
							// IDs are deduplicated the same way as server IDs. Example: with
							// servers 1 and 2, a group with id 7 listing "1,3" throws, naming
							// server 3 and group 7.
							int serverId = Integer.parseInt(serverObjects[j]);
							if (!serverCollects.get(serverId)) {
								throw new ConfigurationInvalidException(
										"The server ID "
										+ serverId
										+ ", "
										+ "which is listed as a member of group "
										+ id + " does not exist.");
							}
							// If we have no exceptions we remove the server from the list of unAllocated servers
							availableServers.clear(serverId);
						}
					}
				}
			}
		}
	}

	private void validateEmail() throws ConfigurationInvalidException {
		// Only presence is checked here. validateTypes has already checked the format of these
		// keys where present, treating both address keys as comma-separated email lists. The
		// exceptions carry TYPE_STRING as the key type.
		if (getBooleanWithDefault("crashprotection.email.active", false)) {
			if (!properties.containsKey("crashprotection.email.server")) {
				throw createException(
						0,
						"crashprotection.email.server", TYPE_STRING, null,
						null, null);
			}

			if (!properties.containsKey("crashprotection.email.address.from")) {
				throw createException(
						0,
						"crashprotection.email.address.from", TYPE_STRING,
						null, null, null);
			}

			if (!properties.containsKey("crashprotection.email.address.to")) {
				throw createException(
						0,
						"crashprotection.email.address.to", TYPE_STRING, null,
						null, null);
			}
		}
	}

	private void validateStringFilter() throws ConfigurationInvalidException {
		// When the filter is active, the count is required; getInt then parses it, and
		// validateTypes has already rejected a non-numeric value for it.
		if (getBooleanWithDefault("stringfilter.active", false)) {
			if (!properties.containsKey("stringfilter.count")) {
				throw createException(
						0,
						"stringfilter.count", TYPE_INTEGER, null, null, null);
			} else {
				int count = getInt("stringfilter.count");
				for (int i = 0; i < count; i++) {
					// An absent or empty string for any index from 0 to count-1 fails in
					// checkValue with code 4; match_strategy defaults to ALL, so only a present
					// but unlisted value fails.
					String string = getString("stringfilter." + i + ".string");
					String match = getStringWithDefault("stringfilter." + i
							+ ".match_strategy", "ALL");
					checkValue("stringfilter." + i + ".string", string,
							(Integer) keyTypes.get("stringfilter.{x}.string"));
					checkOption("stringfilter." + i + ".match_strategy", match,
							(OptionList) keyTypes
							.get("stringfilter.{x}.match_strategy"));
					// regex is optional here, unlike in the page lists. When present it must read
					// true or false, and only a case-insensitive "true" makes the string get
					// compiled.
					String regex = getString("stringfilter." + i + ".regex");
					if (regex != null) {
						checkValue("stringfilter." + i + ".regex", regex,
								(Integer) keyTypes.get("stringfilter.{x}.regex"));
						if (regex.equalsIgnoreCase("true")) {
							try {
								// The pattern is compiled only to surface a
								// PatternSyntaxException; the compiled result is not kept.
								Pattern.compile(string).hashCode();
							} catch (PatternSyntaxException pse) {
								throw new ConfigurationInvalidException(
										"The string filter \"" + string
										+ "\" was identified as being a Regular Expression, "
										+ "but the Java regular expression compiler raised "
										+ "the following syntax exception: "
										+ pse.getDescription());
							}
						}
					}
				}
			}
		}
	}

	private void validateTypes() throws ConfigurationInvalidException {
		// Only keys registered by exact name are checked, so unknown keys and indexed keys such as
		// stringfilter.0.string pass through here; the section validators cover the indexed ones.
		for (Iterator i = properties.keySet().iterator(); i.hasNext();) {
			String key = (String) i.next();
			Object value = keyTypes.get(key);

			if (value != null) {
				// The registered value decides the check: an OptionList means a fixed set of
				// allowed strings, and anything else is treated as a type code.
				if (value instanceof OptionList) {
					checkOption(key, properties.getProperty(key),
							(OptionList) value);
				} else {
					checkValue(key, properties.getProperty(key),
							(Integer) value);
				}
			}
		}
	}

	/**
	 * Ensures madatory keys are in the incoming properties object. Throws a
	 * ConfigurationInvalidException if any mandatory key is missing.
	 */
	private void checkMandatoryKeys() throws ConfigurationInvalidException {
		// HashMap iteration order is unspecified, so when several keys are missing, which one gets
		// reported can vary; the exception carries code 0 and a null key type.
		for (Iterator i = mandatoryKeys.keySet().iterator(); i.hasNext();) {
			String key = (String) i.next();
			if (!properties.containsKey(key)) {
				throw createException(
						0,
						key, null, null, null, null);
			}
		}
	}

	/**
	 * Returns the live table rather than a copy, so changes made through it bypass setValue and
	 * are seen by later validation.
	 */
	public Properties getProperties() {
		return this.properties;
	}

	/**
	 * Creates a ConfigurationInvalidException for the type given.
	 */
	private ConfigurationInvalidException createException(int type,
			String keyname, Integer keyType, String specialValues, Throwable e,
			String value) {
		// The int type selects the error code stored on the exception: 0 missing key, 1 value not
		// in an option list, 2 unknown key, 3 value not convertible, 4 blank or absent value. Any
		// other code gives a generic message with no key set.
		String message = "";
		switch (type) {
		case 0: // missing mandatory key
			message = "Mandatory key " + keyname
					+ " was not found in the configuration.";
			ConfigurationInvalidException cie = new ConfigurationInvalidException(
					message);
			cie.setKey(keyname);
			cie.setKeytype(keyType);
			cie
					.setExceptionType(0);
			return cie;
		case 1: // faulty special constant
			message = "Key " + keyname + " contained an invalid" +
					" special constant value (" + value + ").  "
					+ "Valid special constant values of this" + " configuration value are: "
					+ specialValues;
			cie = new ConfigurationInvalidException(message);
			cie.setKey(keyname);
			cie.setKeytype(keyType);
			cie
					.setExceptionType(1);
			cie.setValue(value);
			cie.setValidSpecials(specialValues);
			return cie;
		case 2: // unknown key
			message = "Key " + keyname + " is unknown to this" +
					" configuration.";
			cie = new ConfigurationInvalidException(message);
			cie.setKey(keyname);
			cie.setKeytype(keyType);
			cie
					.setExceptionType(2);
			return cie;
		case 3: // faulty type
			// A null keyType is described as "unknown type", through describeType.
			String ktype = describeType(keyType);
			String exceptionDescription;
			// The cause's message, or "None" when there is no cause, is folded into the text; the
			// cause itself is not passed to the exception.
			if (e == null) {
				exceptionDescription = "None";
			} else {
				exceptionDescription = e.getMessage();
			}
			message = "The value for key " + keyname + " was "
					+ " not convertible to its correct type, which is "
					+ ktype
					+ ". The system additionally reported the following "
					+ "exception: " + exceptionDescription;
			cie = new ConfigurationInvalidException(message);
			cie.setKey(keyname);
			cie.setKeytype(keyType);
			cie.setValue(value);
			cie
					.setExceptionType(3);
			return cie;
		case 4: // empty key
			message = "The value for key " + keyname + " was "
					+ " either blank or not specified.";
			cie = new ConfigurationInvalidException(message);
			cie.setKey(keyname);
			cie.setKeytype(keyType);
			cie.setExceptionType(4);
			return cie;
		default:
			cie = new ConfigurationInvalidException(
					"Unkown configuraiton exception processing key " + keyname);
			return cie;
		}
	}

	private void checkOption(String key, String value, OptionList valueList)
			throws ConfigurationInvalidException {
		// Example: the value "QUEUE" checked against "ABORT,NOTIFY" fails with code 1, and the
		// message lists the allowed values. A null value matches nothing, because equals(null) is
		// false.
		String optionString = valueList.getOptions();
		String[] collects = optionString.split(",");
		for (int i = 0; i < collects.length; i++) {
			if (collects[i].equals(value)) {
				return;
			}
		}
		throw createException(
				1, key,
				null, valueList.getOptions(), null, value);
	}

	private void checkValue(String key, String value, Integer keyType)
			throws ConfigurationInvalidException {
		// The blank check runs before the type switch, so every type rejects null and "" with code
		// 4; a value made only of spaces is not blank by this test and goes on to the type check.
		if (value == null || value.equals("")) {
			throw createException(
					4, key,
					keyType, null, null, value);
		}
		// A type code without a case falls out of the switch with no further check.
		switch (keyType.intValue()) {
		case 0: // TYPE_BOOLEAN
			if (!(value.equalsIgnoreCase("true") || value
					.equalsIgnoreCase("false"))) {
				throw createException(
						3, key,
						keyType, null, null, value);
			}
			break;
		case 1: // TYPE_STRING
			try {
				// Any value that reaches this point is non-empty and is accepted; the string type
				// adds nothing beyond the blank check.
				new String(value);
			} catch (Exception e) {
				throw createException(
						3, key,
						keyType, null, e, value);
			}
			break;
		case 2: // TYPE_IP_ADDRESS
			try {
				// InetAddress.getByName also accepts host names and resolves them by name lookup,
				// so a resolvable host name passes as well as a dotted quad, and validation can
				// wait on that lookup.
				InetAddress.getByName(value);
			} catch (Exception e) {
				throw createException(
						3, key,
						keyType, null, e, value);
			}
			break;
		case 3: // TYPE_INTEGER
			try {
				// Example: "8080" passes; "8080 ", "1e3" and values beyond Integer.MAX_VALUE fail,
				// with the NumberFormatException reported as the cause.
				Integer.parseInt(value);
			} catch (Exception e) {
				throw createException(
						3, key,
						keyType, null, e, value);
			}
			break;
		case 4: // TYPE_FOLDER
			try {
				File folder = new File(value);
				// A folder passes only if it exists and is both readable and writable; a missing
				// folder fails, which is why ensureDirectories runs first for serializer.path.
				if (folder.exists()) {
					if (!folder.canRead()) {
						throw createException(
								3,
								key,
								keyType,
								null,
								new IOException("The folder "
										+ folder
										+ " exists, but Reactor could "
										+ "not open it for reading."), value);
					} else if (!folder.canWrite()) {
						throw createException(
								3,
								key,
								keyType,
								null,
								new IOException("The folder "
										+ folder
										+ " exists, but Reactor could "
										+ "not open it for writing."), value);
					}
				} else {
					throw createException(
							3,
							key,
							keyType,
							null,
							new IOException("Folder " + folder
									+ " did not exist."), value);
				}
			} catch (Exception e) {
				throw createException(
						3, key,
						keyType, null, e, value);
			}
			break;
		case 6: // TYPE_FILE
			try {
				File file = new File(value);
				File parentFile = file.getParentFile();
				// An existing file must be readable and writable. A missing file passes when its
				// path has no parent or when the parent is writable, and canWrite is false for a
				// parent that does not exist.
				if (file.exists()) {
					if (!file.canRead()) {
						throw createException(
								3,
								key,
								keyType,
								null,
								new IOException("The file "
										+ file
										+ " exists, but Reactor could "
										+ "not open it for reading."), value);
					} else if (!file.canWrite()) {
						throw createException(
								3,
								key,
								keyType,
								null,
								new IOException("The file "
										+ file
										+ " exists, but Reactor could "
										+ "not open it for writing."), value);
					}
				} else if (parentFile != null && !parentFile.canWrite()) {
					throw createException(
							3,
							key,
							keyType,
							null,
							new IOException("File " + file
									+ " did not exist and Reactor could "
									+ "not write to the parent directory "
									+ "to create it."), value);
				}
			} catch (Exception e) {
				throw createException(
						3, key,
						keyType, null, e, value);
			}
			break;
		case 7: // TYPE_URL
			try {
				new URL(value);
			} catch (Exception e) {
				throw createException(
						3, key,
						keyType, null, e, value);
			}
			break;
		case 8: // TYPE_INTEGER_LIST
			try {
				// Example: "1,2,3" passes; "1, 2" fails because " 2" keeps its space; ",1" fails
				// on its empty first element; "1,2," passes because split drops trailing empty
				// strings.
				String[] collects = value.split(",");
				for (int i = 0; i < collects.length; i++) {
					Integer.parseInt(collects[i]);
				}
			} catch (Exception e) {
				throw createException(
						3, key,
						keyType, null, e, value);
			}
			break;
		case 9: // TYPE_FLOAT
			try {
				Float.parseFloat(value);
			} catch (Exception e) {
				throw createException(
						3, key,
						keyType, null, e, value);
			}
			break;
		case 10: // TYPE_EMAIL_LIST
			try {
				String[] collects = value.split(",");
				for (int i = 0; i < collects.length; i++) {
					Pattern p = Pattern.compile(".+@.+\\..+");
					Matcher m = p.matcher(collects[i]);
					if (!m.find()) {
						throw new Exception("String '" + collects[i]
								+ "' is not a valid email address.");
					}
				}
			} catch (Exception e) {
				throw createException(
						3, key,
						keyType, null, e, value);
			}
			break;

		case 11: // TYPE_PERCENTAGE
			try {
				// Bounds are inclusive: "0" and "100" pass, "101" and "-1" fail, and "50%" fails
				// to parse.
				int i = new Integer(value).intValue();
				if (!(i >= 0 && i <= 100)) {
					throw new Exception("String '" + value
							+ "' did not fulfil 0 <= n <= 100");
				}
			} catch (Exception e) {
				throw createException(
						3, key,
						keyType, null, e, value);
			}
			break;
		case 12: // TYPE_POSITIVE_INTEGER
			try {
				// Example: "1" passes, while "0" and "-5" fail.
				int i = Integer.parseInt(value);
				if (i <= 0) {
					throw new Exception("Value " + value
							+ " must be greater than 0");
				}

			} catch (Exception e) {
				throw createException(
						3, key,
						keyType, null, e, value);
			}
			break;
		case 13: // TYPE_INTEGER_MIN_100
			try {
				int i = Integer.parseInt(value);
				// The test i <= 99 makes 100 the smallest accepted value.
				if (i <= 99) {
					throw new Exception("Value " + value
							+ " must be greater than 99");
				}
			} catch (Exception e) {
				throw createException(
						3, key,
						keyType, null, e, value);
			}
			break;

		case 14: // TYPE_SLASHED_PATH
			try {
				// Example: "/agent/" and "/" pass, while "agent/" and "/agent" fail.
				if (!(value.startsWith("/") && value.endsWith("/"))) {
					throw new Exception("Value " + value
							+ " must start and end with '/'");
				}
			} catch (Exception e) {
				throw createException(
						3, key,
						keyType, null, e, value);
			}
			break;

		case 15: // TYPE_NON_NEGATIVE_INTEGER
			try {
				// Zero passes here, unlike the positive-integer case.
				int i = Integer.parseInt(value);
				if (i < 0) {
					throw new Exception("Value " + value
							+ " must be zero or greater.");
				}

			} catch (Exception e) {
				throw createException(
						3, key,
						keyType, null, e, value);
			}
			break;
		}
	}

	/**
	 * Gets the descriptive type of the key given (as an Integer value).
	 * Returns the description of the unknown type if the type is null.
	 */
	static String describeType(Integer type) {
		// A type code with no registered description yields null, which createException's string
		// concatenation prints as the text null.
		if (type == null)
			return (String) typeDescriptions.get(new Integer(-1));
		return (String) typeDescriptions.get(type);
	}

	public File getFile() {
		return file;
	}

	/**
	 * Notes:<br />
	 * - 'ignore_' prefixed properties and java.home are ignored. <br />
	 * - __ means '.'<br />
	 * - blank or null values remove the key.<br />
	 */
	public void importOverrides(Map overrides) {
		// Example: the key webserver__port with value 8080 sets webserver.port to "8080", and the
		// same key with an empty value removes webserver.port. The ignore_ prefix test is
		// case-sensitive, while java.home and java__home are matched ignoring case. Values must be
		// Strings or null, since each is cast to String.
		for (Iterator i = overrides.keySet().iterator(); i.hasNext();) {
			String key = (String) i.next();
			if (!(key.startsWith("ignore_") || key.equalsIgnoreCase("java.home")
							|| key.equalsIgnoreCase("java__home"))) {
				String value = (String) overrides.get(key);

				if (value == null || value.equals("")) {
					properties.remove(key.replaceAll("__", "."));
				} else {
					properties.put(key.replaceAll("__", "."), overrides
							.get(key));
				}
			}
		}
	}

	public void removeKey(String key) {
		properties.remove(key);
	}

	public int getVersion() {
		// version is a mandatory integer key, so after a successful validate this parse succeeds;
		// with the key missing, parseInt receives null and throws NumberFormatException.
		return Integer.parseInt(properties
				.getProperty("version"));
	}


	/**
	 * Creates a copy of this configuration with its own properties object.
	 */
	public Object clone() {
		// Delegates to the copy constructor, so the clone gets its own property table and File
		// object but shares the static schema.
		return new ConfigSettings(this);
	}
}
