/*
 * Holds a set of string key/value settings from a properties source. It gives typed reads, with
 * and without defaults, and checks the whole set against a static table of known keys and value
 * types. The static initializer fills three shared maps before any instance exists: a description
 * for each value type, the mandatory keys, and every known key mapped to an Integer type code or
 * to a ConstantKeytypeSpecialsList of allowed words. assertValidity first creates missing instance
 * folders. It then checks presence, per-key types and indexed groups such as string filters,
 * remoting servers and include/exclude lists, stopping at the first ConfigurationInvalidException.
 * All reads and writes go through one Properties store, and getAsProperties hands that same store
 * out.
 */
package com.valbevan.fusionreactor.config;

import com.valbevan.fusionreactor.codecs.Des;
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
 * The key tables are static and shared by every instance, while each instance owns its own
 * elementStore and originalFile.
 */
public class Configuration
{    
    public static final int CURRENT_VERSION = 4;

    // Configuration Elements.
    private final Properties elementStore = new Properties();
    private final HashMap metricRangeValues = new HashMap();


    // Mandatory keys must be present, else validation fails.
    private static HashMap mandatoryKeys = new HashMap();
    

    // All keys are listed here, and are refcoded against a reference to the
    // datatype that is stored in the configuration element.

    public static HashMap allKeys = new HashMap();

    private static int CONFIGURATION_REVISION = 1;
    
    /**
     * The File this configuration was built from, as given; getFile returns it and the copy
     * constructor duplicates its path.
     */
    private File originalFile = null;

      /**
       * Maps each boxed type code to the phrase that decodeKeytypeDescription puts into type-3
       * error messages; a code without an entry, such as the DES code, yields null.
       */
      private static HashMap keytypeExplanations = new HashMap();

    /**
     * Plain int codes exist so validate can switch on them, since case labels need compile-time
     * constants; the Integer objects below are what the maps store.
     */
    private static final int KEYTYPE_I_BOOLEAN = 0;
    private static final int KEYTYPE_I_STRING = 1;
    private static final int KEYTYPE_I_IP_DOTTED_QUAD = 2;
    private static final int KEYTYPE_I_INTEGER = 3;
    private static final int KEYTYPE_I_FOLDERSPEC_EXTANT = 4;
    private static final int KEYTYPE_I_CONSTANTS = 5;
    private static final int KEYTYPE_I_FILESPEC = 6;
    private static final int KEYTYPE_I_URL = 7;
    private static final int KEYTYPE_I_LIST_OF_INTEGERS = 8;
    private static final int KEYTYPE_I_FLOAT = 9;
    private static final int KEYTYPE_I_EMAIL = 10;
    private static final int KEYTYPE_I_PERCENTAGE = 11;
    private static final int KEYTYPE_I_INTEGER_1P = 12; // must be positive and non-zero
    private static final int KEYTYPE_I_INTEGER_99P = 13; // must be 100 or greater
    private static final int KEYTYPE_I_WEBPATH = 14; // string beginning and ending with /
    private static final int KEYTYPE_I_INTEGER_0P = 15; // 0 or greater accepted.
    private static final int KEYTYPE_I_UNKNOWN = -1;

	private static final int KEYTYPE_I_DES = 16; // DES encoded string

    /**
     * Boxed twins of the int codes, used as values in allKeys and mandatoryKeys; HashMap compares
     * Integer keys by value, so a freshly built Integer with the same code finds the same
     * explanation.
     */
    private static final Integer KEYTYPE_BOOLEAN = new Integer(KEYTYPE_I_BOOLEAN);
    private static final Integer KEYTYPE_STRING = new Integer(KEYTYPE_I_STRING);
    private static final Integer KEYTYPE_IP_DOTTED_QUAD = new Integer(KEYTYPE_I_IP_DOTTED_QUAD);
    private static final Integer KEYTYPE_INTEGER = new Integer(KEYTYPE_I_INTEGER);
    private static final Integer KEYTYPE_FOLDERSPEC_EXTANT = new Integer(KEYTYPE_I_FOLDERSPEC_EXTANT);
    private static final Integer KEYTYPE_CONSTANTS = new Integer(KEYTYPE_I_CONSTANTS); // currently not implemented!
    private static final Integer KEYTYPE_FILESPEC = new Integer(KEYTYPE_I_FILESPEC);
    private static final Integer KEYTYPE_URL = new Integer(KEYTYPE_I_URL);
    private static final Integer KEYTYPE_LIST_OF_INTEGERS = new Integer(KEYTYPE_I_LIST_OF_INTEGERS);
    private static final Integer KEYTYPE_FLOAT = new Integer(KEYTYPE_I_FLOAT);
    private static final Integer KEYTYPE_EMAIL = new Integer(KEYTYPE_I_EMAIL);
    private static final Integer KEYTYPE_PERCENTAGE = new Integer(KEYTYPE_I_PERCENTAGE);
    private static final Integer KEYTYPE_INTEGER_1P = new Integer(KEYTYPE_I_INTEGER_1P);
    private static final Integer KEYTYPE_INTEGER_99P = new Integer(KEYTYPE_I_INTEGER_99P);
    private static final Integer KEYTYPE_WEBPATH = new Integer(KEYTYPE_I_WEBPATH);
    private static final Integer KEYTYPE_INTEGER_0P = new Integer(KEYTYPE_I_INTEGER_0P);
    private static final Integer KEYTYPE_UNKNOWN = new Integer(KEYTYPE_I_UNKNOWN);
	
	/**
	 * The only public type code. validate has no case for it, so a key of this type is only
	 * required to be non-empty.
	 */
	public  static final Integer KEYTYPE_DES = new Integer(KEYTYPE_I_DES);

    static {

        // Explanations are keyed by the boxed code, so the range rules of codes such as
        // KEYTYPE_INTEGER_1P and KEYTYPE_PERCENTAGE appear in the type-3 messages.
        keytypeExplanations.put(KEYTYPE_BOOLEAN, "a string boolean value - true or false");
        keytypeExplanations.put(KEYTYPE_CONSTANTS, "one or more special constant values (refer to Reactor - Configuration Keys Reference manual)");
        keytypeExplanations.put(KEYTYPE_FOLDERSPEC_EXTANT, "a folder specification pointing to a writable folder existing in the file system");
        keytypeExplanations.put(KEYTYPE_INTEGER, "an integer value");
        keytypeExplanations.put(KEYTYPE_IP_DOTTED_QUAD, "an IP numeric address in dotted quad notation (i.e. www.xxx.yyy.zzz)");
        keytypeExplanations.put(KEYTYPE_STRING, "a string value");
        keytypeExplanations.put(KEYTYPE_FILESPEC, "a (possibly currently non-existant) file specification which can be written to by Reactor");
        keytypeExplanations.put(KEYTYPE_URL, "a Uniform Resource Locator as defined by RFC1738");
        keytypeExplanations.put(KEYTYPE_LIST_OF_INTEGERS, "a comma-separted list of integers");
        keytypeExplanations.put(KEYTYPE_FLOAT, "a floating-point number");
        keytypeExplanations.put(KEYTYPE_UNKNOWN, "unknown type");
        keytypeExplanations.put(KEYTYPE_EMAIL, "an email address or comma-separated list thereof");
        keytypeExplanations.put(KEYTYPE_PERCENTAGE, "a percentage value of the range 0 - 100");
        keytypeExplanations.put(KEYTYPE_INTEGER_1P, "a positive non-zero integer");
        keytypeExplanations.put(KEYTYPE_INTEGER_99P, "an integer whose value is 100 or greater");        
        keytypeExplanations.put(KEYTYPE_WEBPATH, "a string which begins and ends with /");        
        keytypeExplanations.put(KEYTYPE_INTEGER_0P, "an integer with value zero or greater");        

        // Only presence is enforced for these four keys; their value types come from the matching
        // allKeys entries below and are checked later by assertValidity_KeyTypes.
        mandatoryKeys.put("active", KEYTYPE_BOOLEAN);
        mandatoryKeys.put("version", KEYTYPE_INTEGER);
        mandatoryKeys.put("text", KEYTYPE_STRING);
        mandatoryKeys.put("html_path", KEYTYPE_FOLDERSPEC_EXTANT);
        
        // Keys containing {x} are templates for indexed keys such as stringfilter.0.string, and
        // the multi-field checks fetch a template's type by its literal text.
        // assertValidity_KeyTypes looks each loaded key up exactly, so an indexed key never
        // matches a template and is type-checked only by those multi-field checks.
        allKeys.put("active", KEYTYPE_BOOLEAN);
        allKeys.put("version", KEYTYPE_INTEGER);
        allKeys.put("text", KEYTYPE_STRING);
        allKeys.put("html_path", KEYTYPE_FOLDERSPEC_EXTANT);
		
		allKeys.put("name", KEYTYPE_STRING);
		allKeys.put("install_location", KEYTYPE_FOLDERSPEC_EXTANT);
		allKeys.put("html_path", KEYTYPE_FOLDERSPEC_EXTANT);
		
		allKeys.put("stringfilter.active", KEYTYPE_BOOLEAN);
		allKeys.put("stringfilter.count", KEYTYPE_INTEGER);
		allKeys.put("stringfilter.{x}.string", KEYTYPE_STRING);
		// A ConstantKeytypeSpecialsList value means the key must equal exactly one of the
		// comma-separated words, compared case-sensitively by validateSpecials; here only ONCE or
		// ALL pass.
		allKeys.put("stringfilter.{x}.match_strategy", new ConstantKeytypeSpecialsList("ONCE,ALL"));
		
		allKeys.put("stringfilter.{x}.regex", KEYTYPE_BOOLEAN);
        
        allKeys.put("probe.initial_delay", KEYTYPE_INTEGER);
		allKeys.put("probe.interval", KEYTYPE_INTEGER_99P);
        allKeys.put("probe.history", KEYTYPE_INTEGER);
        allKeys.put("webserver.active", KEYTYPE_BOOLEAN);
        allKeys.put("webserver.port", KEYTYPE_INTEGER);
        allKeys.put("webserver.address", KEYTYPE_IP_DOTTED_QUAD);
        allKeys.put("j2ee.active", KEYTYPE_BOOLEAN);
        allKeys.put("j2ee.path", KEYTYPE_WEBPATH);
        allKeys.put("j2ee.command_suffix", KEYTYPE_STRING);
        allKeys.put("gzip.request.active", KEYTYPE_BOOLEAN);
        allKeys.put("gzip.response.active", KEYTYPE_BOOLEAN);
        allKeys.put("serializer.active", new ConstantKeytypeSpecialsList("OFF,REQUEST,ALL"));
        allKeys.put("serializer.path", KEYTYPE_FOLDERSPEC_EXTANT);
        allKeys.put("crashprotection.freemem", KEYTYPE_PERCENTAGE);
        allKeys.put("crashprotection.requests", KEYTYPE_INTEGER);
        allKeys.put("crashprotection.request_timeout", KEYTYPE_INTEGER);
        allKeys.put("crashprotection.freemem.survival_strategy", new ConstantKeytypeSpecialsList("ABORT,QUEUE,NOTIFY"));
        allKeys.put("crashprotection.requests.survival_strategy", new ConstantKeytypeSpecialsList("ABORT,QUEUE,NOTIFY"));
        allKeys.put("crashprotection.request_timeout.survival_strategy", new ConstantKeytypeSpecialsList("ABORT,NOTIFY"));
        allKeys.put("crashprotection.abort_strategy", new ConstantKeytypeSpecialsList("REDIRECT,MESSAGE"));
        allKeys.put("crashprotection.abort_data", KEYTYPE_STRING);
        allKeys.put("crashprotection.queue_timeout", KEYTYPE_INTEGER_1P);
        allKeys.put("metrics.active", KEYTYPE_BOOLEAN);
        allKeys.put("request.history", KEYTYPE_INTEGER);
        allKeys.put("request.show_full_url", KEYTYPE_BOOLEAN);
        allKeys.put("request.persist_headers", KEYTYPE_BOOLEAN);
        allKeys.put("metrics.longest_queue_size", KEYTYPE_INTEGER);

        allKeys.put("metrics.slow_threshold", KEYTYPE_INTEGER);

        allKeys.put("crashprotection.email.active", KEYTYPE_BOOLEAN);
        allKeys.put("crashprotection.email.server", KEYTYPE_STRING);
        allKeys.put("crashprotection.email.address.from", KEYTYPE_EMAIL);
        allKeys.put("crashprotection.email.address.to", KEYTYPE_EMAIL);
        allKeys.put("crashprotection.email.delay", KEYTYPE_INTEGER_1P);
        allKeys.put("secret", KEYTYPE_STRING); // unchecked!  WARNING!
        allKeys.put("logfile.dumpsize", KEYTYPE_INTEGER);
        allKeys.put("crashprotection.redirect_with_params", KEYTYPE_BOOLEAN);
        allKeys.put("logging.level", new ConstantKeytypeSpecialsList("DEBUG,INFO,OFF"));
        allKeys.put("logfile.count", KEYTYPE_INTEGER);
        allKeys.put("logfile.size", KEYTYPE_INTEGER);
        allKeys.put("remoting.server.{x}.url", KEYTYPE_URL);
        allKeys.put("remoting.server.{x}.suffix", KEYTYPE_STRING);
        allKeys.put("remoting.server.{x}.password", KEYTYPE_STRING);
        allKeys.put("remoting.server.{x}.id", KEYTYPE_INTEGER);
        allKeys.put("remoting.server.{x}.name", KEYTYPE_STRING);
        allKeys.put("remoting.server.{x}.poll_interval", KEYTYPE_INTEGER);
        allKeys.put("remoting.server.{x}.poll_timeout", KEYTYPE_INTEGER);
        allKeys.put("remoting.server.{x}.online", KEYTYPE_INTEGER);
        allKeys.put("remoting.group.{x}.name", KEYTYPE_STRING);
        allKeys.put("remoting.group.{x}.servers", KEYTYPE_LIST_OF_INTEGERS);
        allKeys.put("remoting.group.{x}.id", KEYTYPE_INTEGER);
        allKeys.put("remoting.server.poll_interval", KEYTYPE_INTEGER_1P);
        allKeys.put("remoting.server.poll_timeout", KEYTYPE_INTEGER);

        // Metric statuses.
        allKeys.put("metric.memoryprobe.freemem.statusthreshold.ok2w", KEYTYPE_PERCENTAGE);
        allKeys.put("metric.memoryprobe.freemem.statusthreshold.w2c", KEYTYPE_PERCENTAGE);
        allKeys.put("metric.running_requests.scaling", KEYTYPE_INTEGER);
        allKeys.put("metric.recent_request_mean_runtime_millis.statusthreshold.ok2w", KEYTYPE_INTEGER);
        allKeys.put("metric.recent_request_mean_runtime_millis.statusthreshold.w2c", KEYTYPE_INTEGER);
        allKeys.put("metric.recent_request_mean_runtime_millis.scaling", KEYTYPE_FLOAT);
        allKeys.put("metric.jdbc.statusthreshold.ok2w", KEYTYPE_INTEGER);
        allKeys.put("metric.jdbc.statusthreshold.w2c", KEYTYPE_INTEGER);
        allKeys.put("metric.jdbc.scaling", KEYTYPE_FLOAT);
        allKeys.put("metric.crashprotection.periods", KEYTYPE_LIST_OF_INTEGERS);
        allKeys.put("metric.crashprotection.statusthreshold.ok2w", KEYTYPE_INTEGER);
        allKeys.put("metric.crashprotection.statusthreshold.w2c", KEYTYPE_INTEGER);
        allKeys.put("metric.crashprotection.statusperiod", KEYTYPE_INTEGER);
        allKeys.put("metric.recent_slow_pages.statusthreshold.ok2w", KEYTYPE_INTEGER);
        allKeys.put("metric.recent_slow_pages.statusthreshold.w2c", KEYTYPE_INTEGER);

        // Exception string possibilities.
        allKeys.put("crashprotection.exception.active", KEYTYPE_BOOLEAN);
        allKeys.put("crashprotection.exception.count", KEYTYPE_INTEGER);
        allKeys.put("crashprotection.exception.{x}.regex", KEYTYPE_BOOLEAN);
        allKeys.put("crashprotection.exception.{x}.prepend_hostname", KEYTYPE_BOOLEAN);
        allKeys.put("crashprotection.exception.{x}.append_parameters", KEYTYPE_BOOLEAN);
        allKeys.put("crashprotection.exception.{x}.string", KEYTYPE_STRING);
        allKeys.put("crashprotection.exception.{x}.scope", new ConstantKeytypeSpecialsList("TIMEOUT,ALL"));
        allKeys.put("crashprotection.exception.honour_timeout", KEYTYPE_BOOLEAN);
        allKeys.put("crashprotection.honour_timeout", KEYTYPE_BOOLEAN);
        allKeys.put("crashprotection.grace_period", KEYTYPE_INTEGER);
        
        // Historically slow JDBC queries.
        allKeys.put("jdbc.stack_recorder.active", KEYTYPE_BOOLEAN);
        allKeys.put("jdbc.stack_recorder.target.count", KEYTYPE_INTEGER);
        allKeys.put("jdbc.stack_recorder.target.{x}.pattern", KEYTYPE_STRING);

        // Gzip filtering list on MIME type.
        allKeys.put("gzip.response.typelist.meaning", new ConstantKeytypeSpecialsList("INCLUDE,EXCLUDE"));
        allKeys.put("gzip.response.typelist.count", KEYTYPE_INTEGER);
        allKeys.put("gzip.response.typelist.type.{x}.regex", KEYTYPE_BOOLEAN);
        allKeys.put("gzip.response.typelist.type.{x}.string", KEYTYPE_STRING);
        // Gzip filtering list on URL.
        allKeys.put("gzip.response.urllist.count", KEYTYPE_INTEGER);
        allKeys.put("gzip.response.urllist.url.{x}.regex", KEYTYPE_BOOLEAN);
        allKeys.put("gzip.response.urllist.url.{x}.string", KEYTYPE_STRING);
        allKeys.put("gzip.response.urllist.url.{x}.append_parameters", KEYTYPE_BOOLEAN);
        allKeys.put("gzip.response.urllist.url.{x}.prepend_hostname", KEYTYPE_BOOLEAN);

        // Page filter lists for watchlist, stringfilter and crashprotection.
        allKeys.put("reactor.watchlist.meaning", new ConstantKeytypeSpecialsList("INCLUDE,EXCLUDE"));
        allKeys.put("reactor.watchlist.count", KEYTYPE_INTEGER);
        allKeys.put("reactor.watchlist.{x}.regex", KEYTYPE_BOOLEAN);
        allKeys.put("reactor.watchlist.{x}.string", KEYTYPE_STRING);
        allKeys.put("reactor.watchlist.{x}.append_parameters", KEYTYPE_BOOLEAN);
        allKeys.put("reactor.watchlist.{x}.prepend_hostname", KEYTYPE_BOOLEAN);

        allKeys.put("stringfilter.pagelist.meaning", new ConstantKeytypeSpecialsList("INCLUDE,EXCLUDE"));
        allKeys.put("stringfilter.pagelist.count", KEYTYPE_INTEGER);
        allKeys.put("stringfilter.pagelist.{x}.regex", KEYTYPE_BOOLEAN);
        allKeys.put("stringfilter.pagelist.{x}.string", KEYTYPE_STRING);
        allKeys.put("stringfilter.pagelist.{x}.append_parameters", KEYTYPE_BOOLEAN);
        allKeys.put("stringfilter.pagelist.{x}.prepend_hostname", KEYTYPE_BOOLEAN);

        allKeys.put("crashprotection.pagelist.meaning", new ConstantKeytypeSpecialsList("INCLUDE,EXCLUDE"));
        allKeys.put("crashprotection.pagelist.count", KEYTYPE_INTEGER);
        allKeys.put("crashprotection.pagelist.{x}.regex", KEYTYPE_BOOLEAN);
        allKeys.put("crashprotection.pagelist.{x}.string", KEYTYPE_STRING);
        allKeys.put("crashprotection.pagelist.{x}.append_parameters", KEYTYPE_BOOLEAN);
        allKeys.put("crashprotection.pagelist.{x}.prepend_hostname", KEYTYPE_BOOLEAN);

        allKeys.put("monitoring.active", new ConstantKeytypeSpecialsList("OFF,DOWN_ONLY,ALL"));
        allKeys.put("monitoring.poll_failure_threshold", KEYTYPE_INTEGER_0P);

        // Split log files.
        allKeys.put("crashprotection.logfile.dumpsize", KEYTYPE_INTEGER);
        allKeys.put("crashprotection.logfile.active", KEYTYPE_BOOLEAN);
        allKeys.put("request.logfile.dumpsize", KEYTYPE_INTEGER);
        allKeys.put("request.logfile.active", KEYTYPE_BOOLEAN);
        allKeys.put("jdbc.logfile.dumpsize", KEYTYPE_INTEGER);
        allKeys.put("jdbc.logfile.active", KEYTYPE_BOOLEAN);
        allKeys.put("resource.logfile.dumpsize", KEYTYPE_INTEGER);
        allKeys.put("resource.logfile.active", KEYTYPE_BOOLEAN);

        allKeys.put("force_java5_stacktrace", KEYTYPE_BOOLEAN);

        // FAC archive and processor.
        allKeys.put("fac.archive.retention.strategy", new ConstantKeytypeSpecialsList("AGE,SIZE"));
        allKeys.put("fac.archive.retention.value", KEYTYPE_INTEGER);
        allKeys.put("fac.archive.retention.purge", KEYTYPE_BOOLEAN);
        allKeys.put("fac.processor.enable", KEYTYPE_BOOLEAN);
        allKeys.put("fac.processor.workers", KEYTYPE_INTEGER_1P);
        allKeys.put("fac.processor.mode", new ConstantKeytypeSpecialsList("standalone"));
        allKeys.put("fac.processor.rest.count", KEYTYPE_INTEGER);
        allKeys.put("fac.processor.rest.{x}.url", KEYTYPE_STRING);
        allKeys.put("fac.processor.rest.*.password", KEYTYPE_STRING);
		// rest.password is typed KEYTYPE_DES, so assertValidity_KeyTypes passes it to validate,
		// which only rejects a null or empty value; getEncodedValue reads such values through
		// Des.dec.
		allKeys.put("rest.password", KEYTYPE_DES);
		
        allKeys.put("fac.archive.retention.purge.marking", new ConstantKeytypeSpecialsList("ALWAYS,POSTFAC"));
        allKeys.put("fac.scheduler.mailjob.enable", KEYTYPE_BOOLEAN);
    }

    /**
     * Private no-argument constructor; every public path into an instance supplies either a
     * Properties source or another Configuration.
     */
    private Configuration () {}
    
    /**
     * Copy-constructor.
     */
    public Configuration (Configuration copy)
    {
    	// Entries are copied into this instance's own Properties, so later puts or removes on
    	// either object do not reach the other.
    	elementStore.putAll(copy.elementStore);
    	// copy.originalFile must be non-null here because its path is read; the new File names the
    	// same path.
    	this.originalFile = new File(copy.originalFile.getPath());
    }
    
    /**
     * Build a configuration from an existing properties object.
     */
    public Configuration (Properties properties, File originalFile)
    {
    	// originalFile is kept as given, even null; it is read only by getFile and by the copy
    	// constructor.
    	this.originalFile = originalFile;
    	// Entries are copied, so the caller's Properties stays separate; defaults chained inside
    	// that Properties are not copied, because putAll sees only its own entries.
    	elementStore.putAll(properties);
    }


    /**
     *  A list of keys in this configuration
     */
    public String[] keys()
    {
        // Returns a snapshot array that later changes do not affect; every key must be a String,
        // or toArray throws ArrayStoreException.
        return elementStore.keySet().toArray(new String[0]);
    }

    /**
     *  Return an iterator over the keys of this configuration.
     */
    public Iterator getKeyIterator()
    {
        // The iterator runs over the live key set, so adding or removing keys while iterating, for
        // example with setValue, can make it throw ConcurrentModificationException.
        return elementStore.keySet().iterator();
    }


    /**
     *  Obtain a String value stored in Configuration with name
     */
    public String getStringValue(String name)
    {
        // Returns null when the key is absent; no type check is made.
        return elementStore.getProperty(name);
    }

	/**
	 * The long default is returned as text, so a missing key with default 30 yields "30"; a
	 * present value is returned unchanged even if it is not numeric.
	 */
	public String getStringValue(String name, long defaultValue)
	{
		String element = elementStore.getProperty(name);
		if (element == null) return String.valueOf(defaultValue);
		return element;
	}

	/**
	 * The default covers only an absent key; an empty stored value comes back as the empty string.
	 */
	public String getStringValue(String name, String defaultValue)
	{
		String element = elementStore.getProperty(name);
		if (element == null) return defaultValue;
		return element;
	}

    /**
     *  Obtain an integer value stored in Configuration name
     */
    public int getIntValue(String name) throws NumberFormatException, NullPointerException
    {
        // Presence is tested first so a missing key gives a NullPointerException naming the key; a
        // present but non-numeric or empty value makes Integer.parseInt throw
        // NumberFormatException.
        if (elementStore.containsKey(name)) {
            return Integer.parseInt((String) elementStore.get(name));
        }
        else {
            throw new NullPointerException("Configuration key " + name +
                                           " does not exist.");
        }
    }

	/**
	 * The default covers only a missing key; a present value is parsed by getIntValue(name), so
	 * "abc" still throws NumberFormatException rather than returning defaultValue.
	 */
	public int getIntValue(String name, int defaultValue)
	{
		String element = (String) elementStore.get(name);
		if (element == null) return defaultValue;
		else return getIntValue(name);
	}

    /**
     * Same contract as getIntValue, but parsed with Long.parseLong, so values beyond the int range
     * such as 3000000000 are accepted.
     */
    public long getLongValue(String name) throws NumberFormatException,
        NullPointerException
    {
        if (elementStore.containsKey(name)) {
            return Long.parseLong((String) elementStore.get(name));
        }
        else {
            throw new NullPointerException("Configuration key " + name +
                                           " does not exist.");
        }
    }

	/**
	 * A missing key gives defaultValue; any present value goes through getLongValue(name) and may
	 * throw NumberFormatException.
	 */
	public long getLongValue(String name, long defaultValue)
	{
		String element = (String) elementStore.get(name);
		if (element == null) return defaultValue;
		else return getLongValue(name);
	}


    /**
     *  Obtain a float value stored in Configuration by name,
     *      or throw an exception (inherit from RuntimeException)
     */
    public float getFloatValue(String name)
    {
        // Float.parseFloat accepts forms such as "1.5", "2" and "1e3"; other text throws
        // NumberFormatException.
        if (elementStore.containsKey(name)) {
            return Float.parseFloat((String) elementStore.get(name));
        }
        else {
            throw new NullPointerException("Configuration key " + name +
                                           " does not exist.");
        }
    }

	/**
	 * A missing key gives defaultValue; present text is parsed exactly as in getFloatValue(name).
	 */
	public float getFloatValue(String name, float defaultValue)
	{
		String element = (String) elementStore.get(name);
		if (element == null) return defaultValue;
		else return getFloatValue(name);
	}



    /**
     *  Obtain a boolean value stored in Configuration by name,
     *      or throw an exception (inherit from RuntimeException)
     */
    public boolean getBooleanValue(String name)
    {
        // Any text other than "true", in any letter case, reads as false. The key must be present,
        // since getProperty returns null for a missing key and calling equalsIgnoreCase on that
        // throws NullPointerException.
        return elementStore.getProperty(name).equalsIgnoreCase("true");
    }

	/**
	 * Unlike the one-argument form, a missing key returns defaultValue; present values follow the
	 * same rule, so "TRUE" is true and "yes" is false.
	 */
	public boolean getBooleanValue(String name, boolean defaultValue)
	{
		String element = (String) elementStore.get(name);
		if (element == null) return defaultValue;
		else return element.equalsIgnoreCase("true");
	}


    /**
     *  Store a key/value pair in the configuration.
     */
    public void setValue(String key, String value)
    {
        // Stores the value without checking it against allKeys; only a later assertValidity call
        // checks it.
        elementStore.put(key, value);
    }


    /**
     *  Return an iterator over the values of this configuration.
     */
    public Iterator getValueIterator()
    {
        // Iterates over the live values without their keys; changing the configuration during
        // iteration can make the iterator fail.
        return elementStore.values().iterator();
    }


    /* ------------------------------------------------ datatype rationalise */

    public void assertValidity () throws ConfigurationInvalidException
    {
    	// 0. Try to create instance directories if they don't exist.
    	validateInstanceDirectories();

        // 1. Check some mandatory keys.
        assertValidity_MandatoryKeys();

        // 2. Check some datatypes.
        assertValidity_KeyTypes();

        // 3. Check multi-fields.
        assertValidity_StringFilter();
        // Folder creation runs before these checks so the folder-type checks see any folder it
        // just made. Each later check throws on its first problem, so a missing mandatory key is
        // reported before any type error, and the group checks run only after every single key has
        // passed.
        assertValidity_CrashProtection();
        assertValidity_Remoting();

        // 4. Check metric status-checking.
        assertValidity_MetricStatusChecks();

        // The three include/exclude lists share one method keyed by prefix, and each list is
        // skipped unless its count key is above zero.
        assertValidity_GzipFilterList();
        assertValidity_GenericIncludeExcludeList("stringfilter.pagelist");
        assertValidity_GenericIncludeExcludeList("reactor.watchlist");
        assertValidity_GenericIncludeExcludeList("crashprotection.pagelist");

    }
    
    /**
     * Creates the log directory (for an absolute "logfile" path) and the
     * serializer directory if they don't exist. Errors are logged, not thrown.
     */
    private void validateInstanceDirectories ()
    {
    	// Any exception in here is logged and swallowed, so folder creation never stops
    	// validation; a serializer folder that is still missing is reported later by the
    	// KEYTYPE_FOLDERSPEC_EXTANT check on serializer.path.
    	try {
			// logs
    		String logfile = getStringValue("logfile");
    		// Only an absolute logfile path is handled, and only its parent folder is created, not
    		// the file; logfile has no allKeys entry, so it is not type-checked later.
    		if (logfile != null) {
    			File tmp = new File(logfile);
    			if (tmp.isAbsolute()) {
    				File logDir = tmp.getParentFile();
    				if (! logDir.exists()) {
    					// mkdir creates only the last folder level, and the log line is written
    					// whether or not mkdir reported success.
    					logDir.mkdir();
    					FusionReactorCoreFilter.log("Created instance directory " + logDir);
    				}
    			}
    		}
    		
    		// serialiser
    		String serfile = getStringValue("serializer.path");
    		// serializer.path names the folder itself, not a file inside it.
    		if (serfile != null) {
    			File serDir = new File(serfile);
    			if (! serDir.exists()) {
    				serDir.mkdir();
    				FusionReactorCoreFilter.log("Created instance directory " + serDir);
    			}
    		}
    	}
    	catch (Exception ex) {
    		FusionReactorCoreFilter.log("An error occurred while validating instance directories: ", ex);
    	}
    }
    
    /**
     *  Validates a generic inclusion/exclusion list. These are:
     *  - stringfilter.pagelist
     *  - reactor.watchlist
     *  - crashprotection.pagelist
     *  and are all of the form:
     *  stringfilter.pagelist.meaning = INCLUDE|EXCLUDE
     *  stringfilter.pagelist.count = int, count of the list (N/A if no count or count = 0)
     *  stringfilter.pagelist.{x}.regex = true|false
     *  stringfilter.pagelist.{x}.string = string
     *  stringfilter.pagelist.{x}.append_parameters = true|false
     *  stringfilter.pagelist.{x}.prepend_hostname = true|false
     */
    private void assertValidity_GenericIncludeExcludeList (String prefix) throws ConfigurationInvalidException
    {
        // A missing count defaults to -1, so an absent list and an explicit count of 0 both skip
        // every check; with count 3, entries 0, 1 and 2 are checked.
        int count = getIntValue(prefix + ".count", -1);
        if (count > 0) {
			validateSpecials(prefix + ".meaning", getStringValue(
					"stringfilter.pagelist.meaning", "EXCLUDE"),
					(ConstantKeytypeSpecialsList) allKeys
							.get("stringfilter.pagelist.meaning"));

			String stringPattern;

			// Check regex validity.
			for (int i = 0; i < count; i++) {

				// No regex specified, which is invalid.
				if (elementStore.getProperty(prefix + "." + i + ".regex") == null)
					throw generateConfigurationInvalidException(
							0, prefix + "." + i + ".regex",
							KEYTYPE_BOOLEAN, null, null, null);

				// Validate the parts.
				validate(prefix + "." + i + ".regex", elementStore
						.getProperty(prefix + "." + i + ".regex"),
						(Integer) allKeys.get(prefix + ".{x}.regex"));
				// append_parameters and prepend_hostname are read as booleans defaulting to false
				// and turned back into text, so they always reach validate as "true" or "false"; a
				// stored "yes" is simply read as false.
				validate(prefix + "." + i + ".append_parameters",
						getBooleanValue(prefix + "." + i + ".append_parameters", false) + "",
						(Integer) allKeys.get(prefix + ".{x}.append_parameters"));
				
				validate(prefix + "." + i + ".prepend_hostname",
						getBooleanValue(prefix + "." + i + ".prepend_hostname", false) + "",
						(Integer) allKeys.get(prefix + ".{x}.prepend_hostname"));

				// Value of regex = true, so check the pattern compiles, else
				// throw exception.
				if (getBooleanValue(prefix + "." + i + ".regex")) {
					// When the regex flag is true, the string entry is compiled only to test its
					// syntax, and the compiled Pattern is discarded.
					stringPattern = getStringValue(prefix + "." + i + ".string");
					try {
						Pattern.compile(stringPattern);
					} catch (PatternSyntaxException pse) {
						throw new ConfigurationInvalidException(
								"The pattern \""
										+ stringPattern
										+ "\" was identified as being a Regular Expression, "
										+ "but the Java regular expression compiler raised "
										+ "the following syntax exception: "
										+ pse.getDescription());
					}
				}

				// Value was false for regex for this pattern, so just make sure
				// we can hold it as a String.
				else {
					// A plain entry only needs a non-empty string; a missing one fails with the
					// blank-or-missing exception from validate.
					validate(prefix + "." + i + ".string",
							elementStore.getProperty(prefix + "." + i + ".string"),
							(Integer) allKeys.get(prefix + ".{x}.string"));
				}
			}
		}
    }

    /**
     * The whole gzip list check is skipped unless gzip.response.active is true, and a missing
     * active key counts as false.
     */
    private void assertValidity_GzipFilterList () throws ConfigurationInvalidException
    {
        String stringPattern;
    	// If gzip.response.active, make sure we've got the key about the list.
        if (getBooleanValue("gzip.response.active", false)) {

            // A missing meaning defaults to EXCLUDE, which is allowed, so only a present value
            // other than INCLUDE or EXCLUDE fails.
            validateSpecials("gzip.response.typelist.meaning",
                getStringValue("gzip.response.typelist.meaning", "EXCLUDE"),
                (ConstantKeytypeSpecialsList) allKeys.get("gzip.response.typelist.meaning"));

            // The count is parsed by getIntValue first, so a non-numeric count throws
            // NumberFormatException from there, and a missing count becomes 0, which validate
            // accepts.
            validate("gzip.response.typelist.count",
            	String.valueOf(getIntValue("gzip.response.typelist.count", 0)),
            	(Integer) allKeys.get("gzip.response.typelist.count"));

            // Check the individuals.
            int count = 0;
            // count is read again to drive the loop; zero or less skips the MIME type entries.
            if ((count = getIntValue("gzip.response.typelist.count", 0)) > 0) {

                for (int i = 0; i < count; i++) {

                    // A missing regex flag here is reported as a missing mandatory key (type 0),
                    // while the URL list below reports the same gap through validate as blank or
                    // missing (type 4).
                    if (elementStore.getProperty("gzip.response.typelist.type." + i +
                        ".regex") == null)
                    {
                        throw generateConfigurationInvalidException(
                            0, "gzip.response.typelist.type." + i +
                            ".regex", KEYTYPE_BOOLEAN, null, null, null);
                    }

                    validate("gzip.response.typelist.type." + i + ".regex",
                        elementStore.getProperty(
                        "gzip.response.typelist.type." + i + ".regex"),
                        (Integer) allKeys.get("gzip.response.typelist.type.{x}.regex"));

                    // Value of regex = true, so check the pattern compiles, else
                    // throw exception.
                    if (getBooleanValue("gzip.response.typelist.type." + i + ".regex")) {
                        stringPattern = getStringValue(
                            "gzip.response.typelist.type." + i + ".string");
                        try {
                            Pattern.compile(stringPattern);
                        }
                        catch (PatternSyntaxException pse) {
                            throw new ConfigurationInvalidException(
                                "The GZIP MIME type filter include/exclude pattern \"" + stringPattern
                                + "\" was identified as being a Regular Expression, " +
                                "but the Java regular expression compiler raised " +
                                "the following syntax exception: " + pse.getDescription());
                        }
                    }

                    // Value was false for regex for this pattern, so just make sure
                    // we can hold it as a String.
                    else {
                        validate("gzip.response.typelist.type." + i + ".string",
                            elementStore.getProperty(
                                "gzip.response.typelist.type." + i + ".string"),
                                (Integer) allKeys.get("gzip.response.typelist.type.{x}.string"));
                    }
                }
            }

            // Check the URL list.
            if ((count = getIntValue("gzip.response.urllist.count", 0)) > 0) {

                for (int i = 0; i < count; i++) {

                    // A missing regex flag reaches validate as null and fails with type 4.
                    validate("gzip.response.urllist.url." + i + ".regex",
                        elementStore.getProperty("gzip.response.urllist.url." + i + ".regex"),
                        (Integer) allKeys.get("gzip.response.urllist.url.{x}.regex"));

                    validate("gzip.response.urllist.url." + i + ".append_parameters",
                        getBooleanValue("gzip.response.urllist.url." + i + ".append_parameters", false) + "",
                        (Integer) allKeys.get("gzip.response.urllist.url.{x}.append_parameters"));
                    validate("gzip.response.urllist.url." + i + ".prepend_hostname",
                        getBooleanValue("gzip.response.urllist.url." + i + ".prepend_hostname", false) + "",
                        (Integer) allKeys.get("gzip.response.urllist.url.{x}.prepend_hostname"));

                    // Value of regex = true, so check the pattern compiles, else
                    // throw exception.
                    if (getBooleanValue("gzip.response.urllist.url." + i + ".regex")) {
                        stringPattern = getStringValue(
                            "gzip.response.urllist.url." + i + ".string");
                        try {
                            Pattern.compile(stringPattern);
                        }
                        catch (PatternSyntaxException pse) {
                            throw new ConfigurationInvalidException(
                                "The GZIP filter URL exclude pattern \"" + stringPattern
                                + "\" was identified as being a Regular Expression, " +
                                "but the Java regular expression compiler raised " +
                                "the following syntax exception: " + pse.getDescription());
                        }
                    }

                    // Value was false for regex for this pattern, so just make sure
                    // we can hold it as a String.
                    else {
                        validate("gzip.response.urllist.url." + i + ".string",
                            elementStore.getProperty("gzip.response.urllist.url." + i + ".string"),
                            (Integer) allKeys.get("gzip.response.urllist.url.{x}.string"));
                    }
                }
            }
        }
    }

    private void assertValidity_MetricStatusChecks () throws ConfigurationInvalidException
    {
        String currentKey;

        for (Iterator i = elementStore.keySet().iterator(); i.hasNext(); ) {

            currentKey = (String) i.next();
            if (currentKey.toLowerCase().startsWith("metric.status.")) {
            }
        }
    }

    /**
     * Checks numbered remoting servers and groups. Servers run from index 0 to
     * remoting.server.count minus 1, and each needs a URL, a name and an integer ID not used by
     * another server. Groups run from 0 to remoting.group.count minus 1, and each needs a name and
     * its own unique ID, plus a server list that names only configured server IDs.
     */
    private void assertValidity_Remoting () throws ConfigurationInvalidException
    {
        // Ensure no doublings of remoting "keys".
        int svrCnt = 0;

        // A missing or zero count means no remoting is configured and nothing below runs; a
        // non-numeric count throws NumberFormatException.
        if ((svrCnt = getIntValue("remoting.server.count", 0)) == 0) {
            // No remoting servers configured.
        }
        else {

            // A BitSet records each seen ID by bit position, so ID 5 sets bit 5; BitSet.get and
            // set throw IndexOutOfBoundsException for a negative ID rather than a
            // ConfigurationInvalidException.
            BitSet validServerIds = new BitSet();
            // ungroupedServerIds starts with every server ID and loses each one a group lists,
            // leaving the IDs named by no group.
            BitSet ungroupedServerIds = new BitSet();

            for (int i = 0; i < svrCnt; i++) {

                // Must have URL.
                if (!elementStore.containsKey("remoting.server." + i + ".url")) {
                    throw generateConfigurationInvalidException(
                        0, "remoting.server." + i + ".url",
                        KEYTYPE_STRING, null, null, null);
                }
                else {
                    // The URL must parse with java.net.URL, so it needs a protocol the runtime
                    // knows, such as http.
                    validate("remoting.server." + i + ".url",
                        elementStore.getProperty("remoting.server." + i + ".url"),
                        (Integer) allKeys.get("remoting.server.{x}.url"));
                }

                // Optional password.
                if (elementStore.containsKey("remoting.server." + i + ".password")) {
                    validate("remoting.server." + i + ".password",
                        elementStore.getProperty("remoting.server." + i + ".password"),
                        (Integer) allKeys.get("remoting.server.{x}.password"));
                }

                // Must have name.
                if (!elementStore.containsKey("remoting.server." + i + ".name")) {
                    throw generateConfigurationInvalidException(
                        0, "remoting.server." + i + ".name",
                        KEYTYPE_STRING, null, null, null);
                }
                else {
                    validate("remoting.server." + i + ".name",
                        elementStore.getProperty("remoting.server." + i + ".name"),
                        (Integer) allKeys.get("remoting.server.{x}.name"));
                }

                // Must have ID.
                if (!elementStore.containsKey("remoting.server." + i + ".id")) {
                    throw generateConfigurationInvalidException(
                        0, "remoting.server." + i + ".id",
                        KEYTYPE_INTEGER, null, null, null);
                }
                else {
                    validate("remoting.server." + i + ".id",
                        elementStore.getProperty("remoting.server." + i + ".id"),
                        (Integer) allKeys.get("remoting.server.{x}.id"));
                }

                // Doubled remoting server ID?
                int serverId = Integer.parseInt((String) elementStore.get("remoting.server." + i + ".id"));
                // With servers 0 and 1 both using ID 7, the second sets off this exception. The ID
                // text has already passed the integer check above, so the parse before this line
                // cannot fail.
                if (validServerIds.get(serverId)) {
                    throw new ConfigurationInvalidException(
                        "The server ID " + serverId + " has already been used.");
                }
                else {
                    validServerIds.set(serverId);
                    ungroupedServerIds.set(serverId);
                }

                 // May have poll interval.
                if (elementStore.containsKey("remoting.server." + i + ".poll_interval")) {
                    // Per-server poll settings are checked only as integers; the global
                    // remoting.server.poll_interval key is typed separately and checked by
                    // assertValidity_KeyTypes.
                    validate("remoting.server." + i + ".poll_interval",
                        elementStore.getProperty("remoting.server." + i + ".poll_interval"),
                        (Integer) allKeys.get("remoting.server.{x}.poll_interval"));
                }

                // May have poll timeout.
                if (elementStore.containsKey("remoting.server." + i + ".poll_timeout")) {
                    validate("remoting.server." + i + ".poll_timeout",
                        elementStore.getProperty("remoting.server." + i + ".poll_timeout"),
                        (Integer) allKeys.get("remoting.server.{x}.poll_timeout"));
                }
            }

            // Check that group members refer to existing servers.
            BitSet validGroupId = new BitSet();

            if (svrCnt > 0) {

                int grpCnt = 0;
                // Groups are read only after every server, so a group can name a server defined at
                // any index.
                grpCnt = getIntValue("remoting.group.count", 0);

                for (int i = 0; i < grpCnt; i++) {

                    String[] serverList = null;

                    // Remoting groups each must have a name.
                    if (!elementStore.containsKey("remoting.group." + i + ".name")) {
                        throw generateConfigurationInvalidException(
                            0, "remoting.group." + i + ".name",
                            KEYTYPE_STRING, null, null, null);
                    }
                    else {
                        validate("remoting.group." + i + ".name",
                            elementStore.getProperty("remoting.group." + i + ".name"),
                            (Integer) allKeys.get("remoting.group.{x}.name"));
                    }

                    // Remoting groups may have servers.
                    if (elementStore.containsKey("remoting.group." + i + ".servers")) {
                        validate("remoting.group." + i + ".servers",
                            elementStore.getProperty("remoting.group." + i + ".servers"),
                            (Integer) allKeys.get("remoting.group.{x}.servers"));
                        // The list has just passed the comma-separated integer check, so every
                        // element parses below; for "3,5" the loop checks IDs 3 and 5.
                        serverList = ((String) elementStore.get("remoting.group." + i + ".servers")).split(",");
                    }

                    // Remoting groups each must have an ID.
                    if (!elementStore.containsKey("remoting.group." + i + ".id")) {
                        throw generateConfigurationInvalidException(
                            0, "remoting.group." + i + ".id",
                            KEYTYPE_INTEGER, null, null, null);
                    }
                    else {
                        validate("remoting.group." + i + ".id",
                            elementStore.getProperty("remoting.group." + i + ".id"),
                            (Integer) allKeys.get("remoting.group.{x}.id"));
                    }

                    // Doubled remoting group ID?
                    int groupId = Integer.parseInt((String) elementStore.get("remoting.group." + i + ".id"));
                    // Group IDs live in their own BitSet, so a group may share a number with a
                    // server.
                    if (validGroupId.get(groupId)) {
                        throw new ConfigurationInvalidException(
                            "The group ID " + groupId + " has already been used.");
                    }
                    else {
                        validGroupId.set(groupId);
                    }

                    // Ensure remoting servers in the group exist; clear from ungrouped server IDs.
                    if (serverList != null && serverList.length > 0) {

                        for (int j = 0; j < serverList.length; j++) {

                            int serverId = Integer.parseInt(serverList[j]);
                            // A member ID must have been recorded by the server loop. Listing one
                            // server in two groups is allowed, since clearing a bit that is
                            // already clear does nothing.
                            if (!validServerIds.get(serverId)) {
                                throw new ConfigurationInvalidException(
                                    "The server ID " + serverId + ", " +
                                    "which is listed as a member of group " + groupId +
                                    " does not exist.");
                            }
                            else {
                                ungroupedServerIds.clear(serverId);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * When email crash protection is on, only the presence of the server and both address keys is
     * checked here; their formats, such as the email pattern on the addresses, are checked by
     * assertValidity_KeyTypes.
     */
    private void assertValidity_CrashProtection () throws ConfigurationInvalidException
    {
        // Is email crashprotection active?  If so check all mandatory email
        // crashprotection elements exist.
        if (getBooleanValue("crashprotection.email.active", false)) {

            if (!elementStore.containsKey("crashprotection.email.server")) {
                throw generateConfigurationInvalidException(
                    0, "crashprotection.email.server", KEYTYPE_STRING,
                    null, null, null);
            }
            if (!elementStore.containsKey("crashprotection.email.address.from")) {
                throw generateConfigurationInvalidException(
                    0, "crashprotection.email.address.from",
                    KEYTYPE_STRING, null, null, null);
            }
            if (!elementStore.containsKey("crashprotection.email.address.to")) {
                throw generateConfigurationInvalidException(
                    0, "crashprotection.email.address.to",
                    KEYTYPE_STRING, null, null, null);
            }
        }
    }

	/**
	 * When stringfilter.active is true, each entry from 0 to stringfilter.count minus 1 needs a
	 * non-empty string and an allowed match_strategy. An entry marked as a regex must also
	 * compile.
	 */
	private void assertValidity_StringFilter () throws ConfigurationInvalidException
	{
		// Everything is dependent on whether stringfilter is active.

		Pattern testCompile;

		if (getBooleanValue("stringfilter.active", false)) {

			// The count must exist when filtering is active; without this test, getIntValue(name)
			// below would throw NullPointerException instead of a configuration error, and a
			// non-numeric count still throws NumberFormatException there.
			if (!elementStore.containsKey("stringfilter.count")) {
				throw generateConfigurationInvalidException(
						0, "stringfilter.count", KEYTYPE_INTEGER, null, null, null);
			}

			int stringFilterCount = getIntValue("stringfilter.count");
			String sfString;
			String sfMatchStrategy;
			String sfIsRegex;
			for (int i = 0; i < stringFilterCount; i++) {

				// Get details.
				sfString = getStringValue("stringfilter." + i + ".string");
				// A missing match_strategy defaults to ALL, which is allowed; a present value must
				// be exactly ONCE or ALL in capitals.
				sfMatchStrategy = getStringValue("stringfilter." + i + ".match_strategy", "ALL");

				// Validate string and match_strategy
				validate("stringfilter." + i + ".string", sfString, (Integer) allKeys.get("stringfilter.{x}.string"));
				validateSpecials("stringfilter." + i + ".match_strategy", sfMatchStrategy, (ConstantKeytypeSpecialsList) allKeys.get("stringfilter.{x}.match_strategy"));

				// Regex support.
				sfIsRegex = getStringValue("stringfilter." + i + ".regex");

				// The regex flag is optional here, unlike in the include/exclude lists, where its
				// absence fails; when present, it must read true or false in any letter case.
				if (sfIsRegex != null) {

					validate("stringfilter." + i + ".regex",
							sfIsRegex,
							(Integer) allKeys.get("stringfilter.{x}.regex"));

					// It is definitely a pattern so lets check it compiles, else the user has mucked up their entry!
					if (sfIsRegex.equalsIgnoreCase("true")) {

						try {
							testCompile = Pattern.compile(sfString);
							testCompile.hashCode();
						} catch (PatternSyntaxException pse) {
							throw new ConfigurationInvalidException("The string filter \"" + sfString +
									"\" was identified as being a Regular Expression, " +
									"but the Java regular expression compiler raised " +
									"the following syntax exception: " + pse.getDescription());
						}
					}
				}
			}
		}
	}


    /**
     * Each loaded key is looked up in allKeys by its exact text; keys not listed there, including
     * every indexed key, are skipped rather than reported as unknown.
     */
    private void assertValidity_KeyTypes () throws ConfigurationInvalidException
    {
        String curKey;
        Iterator loadedKeysIterator = elementStore.keySet().iterator();
        while (loadedKeysIterator.hasNext()) {
            curKey = (String) loadedKeysIterator.next();

            // Switch to handle keys that have special values.
            Object validationObject = allKeys.get(curKey);
            if (validationObject != null) {
                // Allowed-word entries go to validateSpecials, objects implementing
                // ICustomValidator check themselves against the whole store, and any other entry
                // is taken as an Integer type code.
                if (validationObject instanceof ConstantKeytypeSpecialsList) {

                    validateSpecials(curKey,
                        elementStore.getProperty(curKey),
                        (ConstantKeytypeSpecialsList) validationObject);
                }
                else if (validationObject instanceof ICustomValidator) {
                	((ICustomValidator) validationObject).validate(curKey, elementStore);
                }
                else {
                    validate(curKey,
                        elementStore.getProperty(curKey),
                        (Integer) validationObject);
                }
            }
        }
    }


    /**
     * Only key presence is checked; an empty value still passes here and is caught by the type
     * check for that key in assertValidity_KeyTypes.
     */
    private void assertValidity_MandatoryKeys () throws ConfigurationInvalidException
    {
        String curKey;
        Iterator mandatoryKeysIterator = mandatoryKeys.keySet().iterator();
        while (mandatoryKeysIterator.hasNext()) {
            curKey = (String) mandatoryKeysIterator.next();
            if (!elementStore.containsKey(curKey)) {
                // keytype is passed as null, so this exception records no expected type.
                throw generateConfigurationInvalidException(0,
                    curKey, null, null, null, null);
            }
        }
    }

    /**
     *  Return the backing properties of this configuration.
     */
    public Properties getAsProperties()
    {
        // Returns the live store itself, so changes made through it bypass setValue and show up in
        // this configuration at once.
        return elementStore;
    }


    /**
     *  Exception types: 0 = mandatory key missing, 1 = invalid special
     *  constant, 2 = unknown key, 3 = value not convertible to its type,
     *  4 = blank or missing value.
     */
    private ConfigurationInvalidException generateConfigurationInvalidException (
        int exceptionType, String key, Integer keytype, String validSpecials,
        Throwable causing, String value)
    {
        // Builds and returns the exception without throwing it, and every caller here throws the
        // result. Only types 1 and 3 record the offending value, and only type 1 records the
        // allowed words.
        switch (exceptionType) {

            // Any type number other than 0 to 4 lands here; the key appears only in the message,
            // and no fields are set.
            default:
            {
                return new ConfigurationInvalidException(
                    "Unkown configuraiton exception processing key " + key);
            }

            case 3:
            {
                // The description comes from keytypeExplanations; for KEYTYPE_INTEGER_99P the
                // message says "an integer whose value is 100 or greater".
                String kt = decodeKeytypeDescription(keytype);
                String cm;

                // The cause's message is appended, for example the NumberFormatException text for
                // "abc", or "None" when no cause was given.
                if (causing == null) cm = "None";
                else cm = causing.getMessage();

                String cieString = "The value for key " + key + " was " +
                    " not convertible to its correct type, which is " + kt +
                    ". The system additionally reported the following exception: " + cm;
                ConfigurationInvalidException cie = new ConfigurationInvalidException(cieString);
                cie.setKey(key);
                cie.setKeytype(keytype);
                cie.setValue(value);
                cie.setExceptionType(3);
                return cie;
            }

            // validateSpecials passes a null keytype, so type-1 exceptions carry the allowed-word
            // list instead of a type code.
            case 1:
            {
                    ConfigurationInvalidException cie = new ConfigurationInvalidException(
                        "Key " + key + " contained an invalid" +
                        " special constant value (" + value +
                        ").  Valid special constant values of this" +
                        " configuration value are: " + validSpecials);
                    cie.setKey(key);
                    cie.setKeytype(keytype);
                    cie.setExceptionType(1);
                    cie.setValue(value);
                    cie.setValidSpecials(validSpecials);
                    return cie;
            }

            case 2:
            {
                ConfigurationInvalidException cie = new ConfigurationInvalidException(
                    "Key " + key + " is unknown to this" +
                    " configuration.");
                cie.setKey(key);
                cie.setKeytype(keytype);
                cie.setExceptionType(2);
                return cie;
            }

            case 0:
            {
                ConfigurationInvalidException cie = new ConfigurationInvalidException (
                    "Mandatory key " + key + " was not found in the configuration.");
                cie.setKey(key);
                cie.setKeytype(keytype);
                cie.setExceptionType(0);
                return cie;
            }

            case 4:
            {
                ConfigurationInvalidException cie = new ConfigurationInvalidException(
                    "The value for key " + key + " was " +
                    " either blank or not specified.");
                cie.setKey(key);
                cie.setKeytype(keytype);
                cie.setExceptionType(4);
                return cie;
            }
        }
    }


    private void validateSpecials (String key, String value,
        ConstantKeytypeSpecialsList constantSpecials)
        throws ConfigurationInvalidException
    {
        // The allowed words are split on commas without trimming, so "ABORT,QUEUE,NOTIFY" gives
        // three words, and the value must equal one of them exactly, letter case included; a null
        // value matches none.
        String[] specials = constantSpecials.getSpecialsList().split(",");

        for (int i = 0; i < specials.length; i++) {
            if (specials[i].equals(value)) return;
        }

        // The full allowed list goes into the error so the message can show it, for example
        // "OFF,REQUEST,ALL" for serializer.active.
        throw generateConfigurationInvalidException(
            1, key, null, constantSpecials.getSpecialsList(),
            null, value);
    }


    /**
     * Checks one value against one type code, returning normally on success and throwing a
     * ConfigurationInvalidException otherwise. Codes with no case below, such as the constants,
     * DES and unknown codes, pass once the value is non-empty.
     */
    private void validate(String key, String value, Integer validationType)
        throws ConfigurationInvalidException
    {
        // A null or empty value always fails as blank or missing (type 4) before its type is
        // looked at; the boolean comparison applies only to the empty string, which never equals
        // true or false.
        if (value == null || value.equals("") &&
            !(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")))
        {
            throw generateConfigurationInvalidException(
                4, key, validationType, null, null, value);
        }

        // validationType must be non-null because it is unboxed here; a template key with no
        // allKeys entry would fail at this point with NullPointerException.
        switch (validationType.intValue())
        {
            case KEYTYPE_I_BOOLEAN:
                // Letter case is ignored, so "TRUE" and "False" pass and "1" fails.
                if (!(value.equalsIgnoreCase("true") ||
                    value.equalsIgnoreCase("false")))
                {
                    throw generateConfigurationInvalidException(3,
                        key, validationType, null, null, value);
                }
             
                break;

            case KEYTYPE_I_STRING:
                try {
                    // Constructing a String from a non-null value does not fail, so any non-empty
                    // text passes this case.
                    new String(value);
                }
                catch (Exception e) {
                    throw generateConfigurationInvalidException(3,
                        key, validationType, null, e, value);
                }
           
                break;

            case KEYTYPE_I_IP_DOTTED_QUAD:
                try {
                    // InetAddress.getByName also accepts a host name and may resolve it through
                    // DNS, so a resolvable name passes as well as a literal address such as
                    // 10.0.0.1.
                    InetAddress.getByName(value);
                }
                catch (Exception e) {
                    throw generateConfigurationInvalidException(
                        3, key, validationType, null, e, value);
                }
           
                break;

            case KEYTYPE_I_INTEGER:
                try {
                    // Integer.parseInt rejects spaces, decimals and values outside the int range,
                    // so "2147483648" and " 5" both fail.
                    Integer.parseInt(value);
                }
                catch (Exception e) {
                    throw generateConfigurationInvalidException(3,
                        key, validationType, null, e, value);
                }
           
                break;

            case KEYTYPE_I_FOLDERSPEC_EXTANT:
                try {
                    // The folder must already exist and be readable and writable; a missing folder
                    // fails with a "did not exist" IOException as the cause.
                    File parent = new File(value);

                    if (parent.exists()) {
                        if (!parent.canRead()) {
                            throw generateConfigurationInvalidException(3,
                                key, validationType, null, new IOException(
                                "The folder " + parent + " exists, but " +
                                "Reactor could not open it for reading."), value);
                        }
                        else if (!parent.canWrite()) {
                            throw generateConfigurationInvalidException(3,
                                key, validationType, null, new IOException(
                                "The folder " + parent + " exists, but " +
                                "Reactor could not open it for writing."), value);
                        }
                    }
                    else {
                        throw generateConfigurationInvalidException(3,
                            key, validationType, null, new IOException("Folder " +
                            parent + " did not exist."), value);
                    }
                }
                catch (Exception e) {
                    throw generateConfigurationInvalidException(
                        3, key, validationType, null, e, value);
                }
          
                break;

            case KEYTYPE_I_FILESPEC:
                try {
                    // A file path passes if the file exists and can be read and written, or if it
                    // is missing and its parent folder is writable; a bare name like "out.log" has
                    // no parent and passes without checks when missing.
                    File file = new File(value);
                    File parent = file.getParentFile();
                    if (file.exists()) {
                        if (!file.canRead()) {
                            throw generateConfigurationInvalidException(3,
                                key, validationType, null, new IOException(
                                "The file " + file + " exists, but " +
                                "Reactor could not open it for reading."), value);
                        }
                        else if (!file.canWrite()) {
                            throw generateConfigurationInvalidException(3,
                                key, validationType, null, new IOException(
                                "The file " + file + " exists, but " +
                                "Reactor could not open it for writing."), value);
                        }
                    }
                    else if (parent != null) {
                        // Only the parent's write permission is tested; if the parent folder is
                        // itself missing, canWrite returns false and the check fails.
                        if (!parent.canWrite()) {
                            throw generateConfigurationInvalidException(3,
                                key, validationType, null, new IOException
                                ("File " + file + " did not exist and " +
                                "Reactor could not write to the parent " +
                                "directory to create it."), value);
                        }
                    }
                }
                catch (Exception e) {
                    throw generateConfigurationInvalidException(3,
                        key, validationType, null, e, value);
                }
              
                break;

            case KEYTYPE_I_URL:
                try {
                    new URL(value);
                }
                catch (Exception e) {
                    throw generateConfigurationInvalidException(3,
                        key, validationType, null, e, value);
                }
           
                break;

            case KEYTYPE_I_LIST_OF_INTEGERS:
                try {
                    // Elements are parsed without trimming, so "1,2" passes while "1, 2" fails on
                    // " 2"; a trailing comma as in "1,2," is dropped by split and passes.
                    String[] list = value.split(",");
                    for (int i = 0; i < list.length; i++) {
                        Integer.parseInt(list[i]);
                    }
                }
                catch (Exception e) {
                    throw generateConfigurationInvalidException(3,
                        key, validationType, null, e, value);
                }
                break;

            case KEYTYPE_I_FLOAT:
                try {
                    // Float.parseFloat also accepts "NaN" and "Infinity", so these pass as floats.
                    Float.parseFloat(value);
                }
                catch (Exception e) {
                    throw generateConfigurationInvalidException(3,
                        key, validationType, null, e, value);
                }
                break;

            case KEYTYPE_I_EMAIL:
                try {
                    String addys[] = value.split(",");
                    for (int i = 0; i < addys.length; i++)
                    {
                        Pattern email = Pattern.compile(".+@.+\\..+");
                        Matcher m = email.matcher(addys[i]);
                        if (m.find() == false) {
                            throw new Exception("String '" + addys[i] + "' is not a valid email address.");
                        }
                    }
                }
                catch (Exception e) {
                    throw generateConfigurationInvalidException(3, key, validationType, null, e, value);
                }
                break;

            case KEYTYPE_I_PERCENTAGE:
                try {
                    // Bounds are inclusive: "0" and "100" pass, "101" and "-1" fail, and a
                    // non-integer such as "50.5" fails while parsing.
                    int i = new Integer(value).intValue();
                    if (i >= 0 && i <= 100) {

                    }
                    else throw new Exception("String '" + value + "' " +
                        "did not fulfil 0 <= n <= 100");
                }
                catch (Exception e) {
                    throw generateConfigurationInvalidException(3,
                        key, validationType, null, e, value);
                }
                break;

            case KEYTYPE_I_INTEGER_1P:
                try {
                    // Zero fails here: "1" passes, "0" and "-3" fail.
                    int n = Integer.parseInt(value);
                    if (n > 0) {}
                    else {
                        throw new Exception("Value " + value +
                            " must be greater than 0");
                    }
                }
                catch (Exception e) {
                    throw generateConfigurationInvalidException(3,
                        key, validationType, null, e, value);
                }
                break;

            case KEYTYPE_I_INTEGER_99P:
                try {
                    // The test n > 99 makes 100 the smallest passing value; "99" fails.
                    int n = Integer.parseInt(value);
                    if (n > 99) {}
                    else {
                        throw new Exception("Value " + value +
                            " must be greater than 99");
                    }
                }
                catch (Exception e) {
                    throw generateConfigurationInvalidException(3,
                        key, validationType, null, e, value);
                }
                break;

            case KEYTYPE_I_WEBPATH:
                try {
                    // Both ends must be slashes, so "/app/" passes, "/app" fails, and a lone "/"
                    // passes because it both starts and ends with one.
                    if (value.startsWith("/") && value.endsWith("/")) {}
                    else {
                        throw new Exception("Value " + value +
                            " must start and end with '/'");
                    }
                }
                catch (Exception e) {
                    throw generateConfigurationInvalidException(3,
                        key, validationType, null, e, value);
                }
                break;

            case KEYTYPE_I_INTEGER_0P:
                try {
                    // Unlike INTEGER_1P, zero passes here, while "-1" fails.
                    int n = Integer.parseInt(value);
                    if (n >= 0) {}
                    else {
                        throw new Exception("Value " + value +
                            " must be zero or greater.");
                    }
                }
                catch (Exception e) {
                    throw generateConfigurationInvalidException(3,
                        key, validationType, null, e, value);
                }
                break;

        }
    }

    /**
     * Package-level lookup of the phrase for a type code; a null code maps to the unknown-type
     * phrase, and a code with no entry returns null.
     */
    static String decodeKeytypeDescription (Integer keytype)
    {
        if (keytype == null) {
            return (String) keytypeExplanations.get(new Integer(KEYTYPE_I_UNKNOWN));
        }

        return (String) keytypeExplanations.get(keytype);
    }


    public File getFile ()
    {
        return originalFile;
    }


    /**
     * Merges a map of String keys to String values into the store. Keys starting with ignore_ and
     * the java.home names are skipped, every "__" in a key becomes ".", and a null, empty or
     * "__DELETE__" value removes the key instead; values must be Strings, since each is cast.
     */
    public void applyChanges (Map changes)
    {
        String curKey;
        for (Iterator i = changes.keySet().iterator(); i.hasNext(); ) {
            curKey = (String) i.next();

            // The java.home test ignores letter case, and java__home is caught before the "__"
            // rewrite would turn it into java.home.
            if (curKey.startsWith("ignore_") ||
                curKey.equalsIgnoreCase("java.home") ||
                curKey.equalsIgnoreCase("java__home")){

                // skipped
            }
            else {
                // Blank values, and the marker "__DELETE__", remove the key.
                String value = (String) changes.get(curKey);
                if (value == null || value.equals("") || value.equals("__DELETE__")) {
                    // Removal uses the rewritten key, so "webserver__port" with an empty value
                    // deletes webserver.port.
                    elementStore.remove(curKey.replaceAll("__", "."));
                }
                else {
                    // The stored value is not checked here; a run of three underscores such as
                    // "a___b" becomes "a._b", because replaceAll works left to right.
                    elementStore.put(curKey.replaceAll("__", "."), changes.get(curKey));
                }

            }
        }
    }


    public void removeKey (String key)
    {
        elementStore.remove(key);
    }


    /**
     * Parses the version key on every call; a missing key makes Integer.parseInt receive null and
     * throw NumberFormatException.
     */
    public int getVersion()
    {
        return Integer.parseInt(elementStore.getProperty("version"));
    }


    /**
     * Builds a new instance through the copy constructor rather than Object.clone, so the copy has
     * its own Properties and a new File for the same path.
     */
    public Object clone()
    {
        return new Configuration(this);
    }
    
	/**
	 * Returns null when the key is absent; otherwise the stored text is passed to Des.dec and its
	 * result returned.
	 */
	public String getEncodedValue(String string) 
	{
		String val = getStringValue(string);
		
		return val == null ? null : Des.dec(getStringValue( string ) );
	}
	
	/**
	 * Same as the one-argument form, except that an absent key returns def unchanged, without
	 * passing it to Des.dec.
	 */
	public String getEncodedValue(String string, String def) 
	{
		String dec = getStringValue(string);
		if (dec == null) return def;
		return Des.dec(dec);
	}
}
