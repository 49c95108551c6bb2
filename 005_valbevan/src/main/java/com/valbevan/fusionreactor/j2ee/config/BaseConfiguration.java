/*
 * Holds the filter's settings as a string map, fills it with built-in defaults, and updates it
 * from configuration events passed to handleEvent. Each event payload is copied, keys marked
 * "__DELETE__" are dropped, and the remaining keys are merged by group: single keys, the
 * watchlist, the content-replacement page list, the string filters and the gzip lists. Each group
 * rebuilds its derived objects from the map. After merging, a copy without the "__default" marker
 * is stored as currentConfiguration, and the active flags are pushed to
 * FusionReactorRequestHandler. Getters parse map values on every call: numeric ones throw
 * NumberFormatException on a missing or non-numeric value, while boolean ones return false.
 */
package com.valbevan.fusionreactor.j2ee.config;

import com.valbevan.fusionreactor.capi.event.IEvent;
import com.valbevan.fusionreactor.capi.event.IEventHandler;
import com.valbevan.fusionreactor.j2ee.core.FusionReactor;
import com.valbevan.fusionreactor.j2ee.core.SerializerManager;
import com.valbevan.fusionreactor.j2ee.core.StringFilter;
import com.valbevan.fusionreactor.j2ee.core.semanticlist.IncludeExcludeList;
import com.valbevan.fusionreactor.j2ee.filter.FusionReactorRequestHandler;
import com.valbevan.fusionreactor.j2ee.filter.gzip.GzipFilterBlock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseConfiguration implements IEventHandler {

	/**
	 * Snapshot built at the end of each handleEvent call. It is null until the first event
	 * arrives, and later events replace it rather than change it.
	 */
	private BaseConfiguration currentConfiguration;
	/**
	 * Built lazily by getDefaultConfiguration and kept apart from any instance that receives
	 * events.
	 */
	private static BaseConfiguration defaultConfiguration;
	private static final Object defaultConfigurationSychronizer = new Object();
	
	public static final String J2EE_PATH = "j2ee.path";
	public static final String J2EE_SUFFIX = "j2ee.command_suffix";
	public static final String J2EE_ACTIVE = "j2ee.active";
	public static final String ACTIVE = "active";
	public static final String USER_ADMIN = "user.0";
	/**
	 * Compared by isAdminstratorUserActive with the third comma-separated field of the USER_ADMIN
	 * value.
	 */
	public static final String BLANK_PASSWORD_MD5_HASH = "D4E9C8094CB7F4A938E044D1DD0C1117"; 
	public static final String UEM_ENDPOINT = "uem.end_point";
	public static final String UEM_ACTIVE = "uem_active";
	public static final String SHOW_FULL_URL = "request.show_full_url";
	public static final String REQUEST_LOGGING = "request.logfile.active";
	public static final String REQUEST_USERAGENT_LOGGING="request.logfile.useragent";
	public static final String REQUEST_USERAGENT_LOGGING_MAIL="request.logfile.useragent.mail";
	public static final String STREAM_METRICS_ACTIVE = "stream_metrics.active";
	public static final String SERIALIZER_ACTIVE = "serializer.active";
	public static final String SERIALIZER_PATH = "serializer.path";
	public static final String STRING_FILTER_ACTIVE = "stringfilter.active";
	public static final String GZIP_RESPONSE_ACTIVE = "gzip.response.active";
	public static final String GZIP_RESPONSE_MEANING = "gzip.response.typelist.meaning";
	public static final String METRIC_MEMORYPROBE_FREEMEM_STATUSTHRESHOLD_OK2W="metric.memoryprobe.freemem.statusthreshold.ok2w";
	public static final String METRIC_MEMORYPROBE_FREEMEM_STATUSTHRESHOLD_W2C="metric.memoryprobe.freemem.statusthreshold.w2c";
	public static final String REQUEST_PROXY_HEADER = "request.layer7_header";
	public static final String GZIP_CONTENT_LENGTH_WORKAROUND="gzip.content_length_workaround.active";
	public static final String START_TIME = "server.start.time";
	
	/**
	 * Integer codes that GZIP_RESPONSE_MEANING holds, by default and once a change event has arrived.
	 */
	public static final int gzipINCLUDE = 0;
	/**
	 * The default constructor stores this code, so getGzipMeaningOfList returns 1 until an event
	 * sends "INCLUDE".
	 */
	public static final int gzipEXLCUDE = 1;
	
	/**
	 * Raw key/value settings that every getter reads. List settings are stored as indexed keys
	 * such as "stringfilter.0.string", with a matching ".count" key.
	 */
	private Map<String,String> config;
	/**
	 * Derived objects rebuilt from config by the setup methods. They are null in instances made
	 * with the no-argument constructor or with a false flag.
	 */
	private IncludeExcludeList watchlist;
	private IncludeExcludeList stringSubstitutionFilterList;
	private List<StringFilter> stringFilters;
	private List<GzipFilterBlock> gzipMimeTypeFilters;
	private List<GzipFilterBlock> gzipURLFilters;
		
	/**
	 * Empty map and null derived lists, so isDefaultConfiguration returns false and the list
	 * getters return null.
	 */
	public BaseConfiguration() {
		config = new HashMap<String,String>();
	}
	
	
	/**
	 * Snapshot copy: the map is copied and "__default" is removed, so isDefaultConfiguration is
	 * false on the copy. That is what ends the polling in Configuration. The lists are shared by
	 * reference. The string and gzip lists get new objects on each rebuild, so a snapshot keeps
	 * its old ones. The two IncludeExcludeList objects are reconfigured in place, so older
	 * snapshots see those changes too.
	 */
	private BaseConfiguration(BaseConfiguration filterConfiguration) {
		config = new HashMap<String,String>(filterConfiguration.config);
		config.remove("__default");
		
		this.watchlist = filterConfiguration.watchlist;
		this.stringSubstitutionFilterList = filterConfiguration.stringSubstitutionFilterList;
		this.stringFilters = filterConfiguration.stringFilters;
		this.gzipMimeTypeFilters = filterConfiguration.gzipMimeTypeFilters;
		this.gzipURLFilters = filterConfiguration.gzipURLFilters;
	}
	
	public BaseConfiguration(boolean useDefault) {
		
		// The "__default" marker keeps isDefaultConfiguration true for this instance; snapshot
		// copies strip it.
		if(useDefault) {
		config = new HashMap<String,String>();
		config.put("__default", "true");
		
		config.put(J2EE_PATH, "/fusionreactor/");
		config.put(J2EE_SUFFIX,"StartsWith");
		config.put(J2EE_ACTIVE,"false");		

		config.put(REQUEST_LOGGING, "false");
		config.put(REQUEST_USERAGENT_LOGGING, "false");
		config.put(REQUEST_USERAGENT_LOGGING_MAIL, "false");
		
		config.put(ACTIVE, "false");

		config.put(SHOW_FULL_URL, "false");
		
		config.put(STREAM_METRICS_ACTIVE, "false");

		config.put(SERIALIZER_ACTIVE, "OFF");
		config.put(SERIALIZER_PATH, "");

		config.put(STRING_FILTER_ACTIVE, "false");

		config.put(GZIP_RESPONSE_ACTIVE, "false");
		config.put(GZIP_RESPONSE_MEANING, String.valueOf(gzipEXLCUDE));

		config.put(METRIC_MEMORYPROBE_FREEMEM_STATUSTHRESHOLD_OK2W,"70");
		config.put(METRIC_MEMORYPROBE_FREEMEM_STATUSTHRESHOLD_W2C,"90");

		config.put("reactor.watchlist.count","0");
		config.put("reactor.watchlist.meaning","EXCLUDE");

		config.put(REQUEST_PROXY_HEADER, "Disabled");

		config.put(GZIP_CONTENT_LENGTH_WORKAROUND, "false");

		// setupWatchlist and setupStringSubstitutionFilterList read their keys from config, so
		// each call must come after the keys it needs have been put.
		setupWatchlist();

		config.put("stringfilter.pagelist.count","0");
		config.put("stringfilter.pagelist.meaning","EXCLUDE");
		setupStringSubstitutionFilterList();
		
		config.put("stringfilter.count","0");

		// Recorded when this object is built; an event carrying START_TIME overwrites it.
		config.put(START_TIME, String.valueOf(System.currentTimeMillis()));
		
		stringFilters = new ArrayList<StringFilter>();
		gzipURLFilters = new ArrayList<GzipFilterBlock>();
		gzipMimeTypeFilters = new ArrayList<GzipFilterBlock>();
		
		config.put(UEM_ACTIVE, "false");
		config.put(UEM_ENDPOINT, ".cfm");
		
		} else {
			config = new HashMap<String, String>();
		}
	}

	public static String getRequiredTopic() {
		return "FusionReactorFilterConfiguration";
	}

	public static BaseConfiguration getDefaultConfiguration() {
		// Double-checked: the second null test inside the lock stops two threads that both saw
		// null from each building a default.
		if(defaultConfiguration == null) {
			synchronized(defaultConfigurationSychronizer) {
				if(defaultConfiguration == null) {
					defaultConfiguration = new BaseConfiguration(true);
				}
			}
		}
		return defaultConfiguration;
	}

	public BaseConfiguration getConfiguration(){
		return currentConfiguration;
	}

	public String getJ2eePath(){
		return config.get(J2EE_PATH);
	}

	public String getJ2eeSuffix(){
		return config.get(J2EE_SUFFIX);
	}

	public boolean isDefaultConfiguration(){
		// True only when the marker exists and reads "true" in any letter case.
		return config.containsKey("__default") && config.get("__default").equalsIgnoreCase("true");
	}

	public boolean isActive(){
		return Boolean.parseBoolean(config.get(ACTIVE));
	}
	public boolean isUemActive(){
		return Boolean.parseBoolean(config.get(UEM_ACTIVE));
	}

	public String getUemEndpoint(){
		return config.get(UEM_ENDPOINT);
	}

	/**
	 * Needs both the J2EE_ACTIVE flag and an administrator entry whose password hash differs from
	 * BLANK_PASSWORD_MD5_HASH.
	 */
	public boolean isJ2eeActive(){
		boolean j2ee = Boolean.parseBoolean(config.get(J2EE_ACTIVE));
		if(!j2ee) {
			return false;
		}
		
		return isAdminstratorUserActive();
	}
	
	/**
	 * Splits the USER_ADMIN value on commas and compares the third field. For "a,b,XYZ" the result
	 * is true unless "XYZ" equals BLANK_PASSWORD_MD5_HASH. A missing entry, or one with fewer than
	 * three fields, gives false.
	 */
	private boolean isAdminstratorUserActive() {
		String user = config.get(USER_ADMIN);
		if(user != null) {
			String[] elements = user.split(",");
			if(elements.length >= 3) {
				return !(elements[2].equals(BLANK_PASSWORD_MD5_HASH));
			}
		}
		return false;
	}

	public boolean isShowFullUrl() {
		return Boolean.parseBoolean(config.get(SHOW_FULL_URL));
	}

	public boolean isRequestLoggingActive() {
		return Boolean.parseBoolean(config.get(REQUEST_LOGGING));	
	}
	
	public boolean isUserAgentEnabled() {
		return Boolean.parseBoolean(config.get(REQUEST_USERAGENT_LOGGING));	
	}

	public boolean isUserAgentEnabledForMail() {
		return Boolean.parseBoolean(config.get(REQUEST_USERAGENT_LOGGING_MAIL));	
	}

	public boolean isStreamMetricsActive() {
		return Boolean.parseBoolean(config.get(STREAM_METRICS_ACTIVE));	
	}

	public int getSerializerMode() {
		return SerializerManager.encodeSerializerMode(config.get(SERIALIZER_ACTIVE));	
	}

	public String getWriteProbePath() {
		return config.get(SERIALIZER_PATH);	
	}

	public IncludeExcludeList getWatchlist() {
		return watchlist;
	}

	public IncludeExcludeList getStringSubstitutionFilterList() {
		return stringSubstitutionFilterList;
	}

	public List<StringFilter> getStringFilters() {
		return stringFilters;
	}
	
	public boolean isContentFilterActive() {
		return Boolean.parseBoolean(config.get(STRING_FILTER_ACTIVE));	
	}

	public List<GzipFilterBlock> getGzipMimeTypeFilters() {
		return gzipMimeTypeFilters;
	}

	public List<GzipFilterBlock> getGzipURLFilters() {
		return gzipURLFilters;
	}

	public boolean isGzipResponseActive() {
		return Boolean.parseBoolean(config.get(GZIP_RESPONSE_ACTIVE));
	}
	

	public boolean isGzipContentLengthWorkaroundActive() {
		return Boolean.parseBoolean(config.get(GZIP_CONTENT_LENGTH_WORKAROUND));
	}

	/**
	 * Parses the stored value as an integer code.
	 */
	public int getGzipMeaningOfList() {
		// Parsing works because the stored value is "0" or "1": the default constructor and
		// handleSingleKeys store the code, never the event text. A "__DELETE__" of this key leaves
		// null here and makes this throw.
		return Integer.valueOf(config.get(GZIP_RESPONSE_MEANING));
	}


	public int getMetricMemoryprobeFreememStatusthresholdOk2w() {
		// Defaults are 70 and 90; an event must supply numeric text, or these getters throw.
		return Integer.valueOf(config.get(METRIC_MEMORYPROBE_FREEMEM_STATUSTHRESHOLD_OK2W));
	}

	public int getMetricMemoryprobeFreememStatusthresholdW2c() {
		return Integer.valueOf(config.get(METRIC_MEMORYPROBE_FREEMEM_STATUSTHRESHOLD_W2C));
	}
	
	public String getRequestProxyHeader() {
		return config.get(REQUEST_PROXY_HEADER);
	}
	
	public long getStartTime() {
		// Milliseconds from System.currentTimeMillis at construction, unless an event supplied
		// another value.
		return Long.valueOf(config.get(START_TIME));
	}


	@Override
	public void handleEvent(IEvent iEvent) {
		// Working copy: keys are removed from it while the loop walks the payload's own key set,
		// so the set being iterated is never modified.
		Map<String,String> changes = new HashMap<String, String>();
		changes.putAll(iEvent.getPayload());
		
		for(Object obj : iEvent.getPayload().keySet()) {
			String key = (String)obj;
			// A "__DELETE__" value removes the key from both the working copy and config, so no
			// group handler sees it. A deleted key therefore does not trigger a rebuild of its
			// group's objects.
			if(changes.get(key).equals("__DELETE__")) {
				changes.remove(key);
				config.remove(key);
			}
		}
		
		// Order matters: handleSingleKeys turns GZIP_RESPONSE_MEANING into its code first, and
		// handleGzipKeys skips that key so the text never overwrites the code. One key can reach
		// several groups: "stringfilter.pagelist.*" also starts with "stringfilter", so it
		// rebuilds the string filters as well.
		handleSingleKeys(changes);
		handleWatchlistKeys(changes);
		handleStringSubstitutionKeys(changes);
		handleStringFilterKeys(changes);
		handleGzipKeys(changes);

		//These values are used by FusionReactorRequestHandler
		if(changes.containsKey(ACTIVE)) {
			config.put(ACTIVE, changes.get(ACTIVE));
		}

		// Stored before the setters below, so isJ2eeActive reads the new administrator entry.
		if(changes.containsKey(USER_ADMIN)) {
			config.put(USER_ADMIN, changes.get(USER_ADMIN));
		}

		if(changes.containsKey(J2EE_ACTIVE)) {
			config.put(J2EE_ACTIVE, changes.get(J2EE_ACTIVE));
		}
		if(changes.containsKey(UEM_ACTIVE)) {
			config.put(UEM_ACTIVE, changes.get(UEM_ACTIVE));
		}
		if (changes.containsKey(UEM_ENDPOINT)) {
			config.put(UEM_ENDPOINT, changes.get(UEM_ENDPOINT));
			// The suffix is pushed at once, while the three flags are pushed only after the
			// snapshot exists.
			FusionReactorRequestHandler.setUemSuffix(changes.get(UEM_ENDPOINT));
		}
		
		// A new snapshot for each event. Because it lacks "__default", its arrival ends
		// Configuration's startup polling.
		currentConfiguration = new BaseConfiguration(this);
		
		FusionReactorRequestHandler.setActive(this.isActive());
		FusionReactorRequestHandler.setJ2eeActive(this.isJ2eeActive());
		FusionReactorRequestHandler.setUemActive(this.isUemActive());
		
	}

	/**
	 * Copies every "reactor.watchlist*" key and, if any arrived, rebuilds the watchlist once from
	 * the whole map rather than once per key.
	 */
	private void handleWatchlistKeys(Map<String, String> changes) {
		boolean updateWatchlist = false;
		for(String key : changes.keySet()) {
			if(key.startsWith("reactor.watchlist")) {
				config.put(key, changes.get(key));
				updateWatchlist = true;
			}
		}
		if(updateWatchlist){
			setupWatchlist();
		}
	}

	private void handleStringSubstitutionKeys(Map<String, String> changes) {
		boolean updateWatchlist = false;
		for(String key : changes.keySet()) {
			if(key.startsWith("stringfilter.pagelist")) {
				config.put(key, changes.get(key));
				updateWatchlist = true;
			}
		}
		if(updateWatchlist){
			setupStringSubstitutionFilterList();
		}
	}

	/**
	 * The "stringfilter" prefix also matches STRING_FILTER_ACTIVE and the page-list keys, so
	 * changing either one rebuilds the string filters too.
	 */
	private void handleStringFilterKeys(Map<String, String> changes) {
		boolean updateWatchlist = false;
		for(String key : changes.keySet()) {
			if(key.startsWith("stringfilter")) {
				config.put(key, changes.get(key));
				updateWatchlist = true;
			}
		}
		if(updateWatchlist){
			setupStringFilters();
		}
	}

	private void handleGzipKeys(Map<String, String> changes) {
		boolean updateWatchlist = false;
		for(String key : changes.keySet()) {
			// Also matches GZIP_RESPONSE_ACTIVE and GZIP_CONTENT_LENGTH_WORKAROUND, so toggling
			// compression rebuilds the lists, and setupGzipFilterBlocks reads the new flag.
			if(key.startsWith("gzip") && !key.equals(GZIP_RESPONSE_MEANING)) {
				config.put(key, changes.get(key));
				updateWatchlist = true;
			}
		}
		if(updateWatchlist){
			setupGzipFilterBlocks();
		}
	}

	/**
	 * Copies the listed top-level keys one by one. A key not named here, in a prefix handler or in
	 * handleEvent is never stored.
	 */
	private void handleSingleKeys(Map<String, String> changes) {
		if(changes.containsKey(J2EE_PATH)) {
			config.put(J2EE_PATH, changes.get(J2EE_PATH));
		}
		if(changes.containsKey(J2EE_SUFFIX)) {
			config.put(J2EE_SUFFIX, changes.get(J2EE_SUFFIX));
		}
		if(changes.containsKey(SHOW_FULL_URL)) {
			config.put(SHOW_FULL_URL, changes.get(SHOW_FULL_URL));
		}
		if(changes.containsKey(REQUEST_LOGGING)) {
			config.put(REQUEST_LOGGING, changes.get(REQUEST_LOGGING));		
		}
		if(changes.containsKey(REQUEST_USERAGENT_LOGGING)) {
			config.put(REQUEST_USERAGENT_LOGGING, changes.get(REQUEST_USERAGENT_LOGGING));		
		}
		if(changes.containsKey(REQUEST_USERAGENT_LOGGING_MAIL)) {
			config.put(REQUEST_USERAGENT_LOGGING_MAIL, changes.get(REQUEST_USERAGENT_LOGGING_MAIL));		
		}
		if(changes.containsKey(STREAM_METRICS_ACTIVE)) {
			String value = changes.get(STREAM_METRICS_ACTIVE);
			config.put(STREAM_METRICS_ACTIVE, value);
			FusionReactor.log("FusionReactor " + (Boolean.valueOf(value) ? "will" : "will not") + " track stream metric data" + ".");
		}
		if(changes.containsKey(SERIALIZER_ACTIVE)) {
			config.put(SERIALIZER_ACTIVE, String.valueOf(changes.get(SERIALIZER_ACTIVE)));
			// Encoding and then decoding logs the mode as SerializerManager names it, rather than
			// the raw event text.
			FusionReactor.log("FusionReactor Request/Response Capture is " + SerializerManager.decodeSerializerMode(SerializerManager.encodeSerializerMode(config.get(SERIALIZER_ACTIVE))));		
		}
		if(changes.containsKey(SERIALIZER_PATH)) {
			String newPath = changes.get(SERIALIZER_PATH);
			File path = new File(newPath);
			boolean ok = true;
			// A missing directory is created first, and if mkdirs fails the old path stays in
			// config. An existing path is stored without further checks.
			if(!path.exists()) {
				ok = path.mkdirs();
				if(ok) {
					config.put(SERIALIZER_PATH, newPath);
				}
			} else {
				config.put(SERIALIZER_PATH, newPath);		
			}
		}
		if(changes.containsKey(STRING_FILTER_ACTIVE)) {
			config.put(STRING_FILTER_ACTIVE, changes.get(STRING_FILTER_ACTIVE));		
		}
		if(changes.containsKey(GZIP_RESPONSE_ACTIVE)) {
			config.put(GZIP_RESPONSE_ACTIVE, changes.get(GZIP_RESPONSE_ACTIVE));	
		}
		if(changes.containsKey(GZIP_CONTENT_LENGTH_WORKAROUND)) {
			config.put(GZIP_CONTENT_LENGTH_WORKAROUND, changes.get(GZIP_CONTENT_LENGTH_WORKAROUND));	
		}
		
		if(changes.containsKey(GZIP_RESPONSE_MEANING)) {
			String meaning = changes.get(GZIP_RESPONSE_MEANING);
			// Event text "INCLUDE" becomes "0". Any other text, including "EXCLUDE" or lowercase
			// "include", becomes "1", since equals is case-sensitive.
			config.put(GZIP_RESPONSE_MEANING, String.valueOf(meaning.equals("INCLUDE") ? gzipINCLUDE : gzipEXLCUDE));
		}
		if(changes.containsKey(METRIC_MEMORYPROBE_FREEMEM_STATUSTHRESHOLD_OK2W)) {
			config.put(METRIC_MEMORYPROBE_FREEMEM_STATUSTHRESHOLD_OK2W, changes.get(METRIC_MEMORYPROBE_FREEMEM_STATUSTHRESHOLD_OK2W));	
		}
		if(changes.containsKey(METRIC_MEMORYPROBE_FREEMEM_STATUSTHRESHOLD_W2C)) {
			config.put(METRIC_MEMORYPROBE_FREEMEM_STATUSTHRESHOLD_W2C, changes.get(METRIC_MEMORYPROBE_FREEMEM_STATUSTHRESHOLD_W2C));	
		}
		if(changes.containsKey(REQUEST_PROXY_HEADER)) {
			config.put(REQUEST_PROXY_HEADER, changes.get(REQUEST_PROXY_HEADER));	
		}
		if(changes.containsKey(START_TIME)) {
			config.put(START_TIME, changes.get(START_TIME));	
		}
	}


	/**
	 * Reuses the existing list object: zero() is called on it, then configure reads the
	 * "reactor.watchlist" keys from config. An exception from configure is printed, and startup
	 * messages are still output.
	 */
	private void setupWatchlist() {
		if(watchlist != null){
			watchlist.zero();
		} else {
			watchlist = new IncludeExcludeList();
		}
		try {
			watchlist.configure(config, "reactor.watchlist","Reactor Watchlist",null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		watchlist.outputStartupMessages();
	}

	/**
	 * Same pattern as setupWatchlist, applied to the "stringfilter.pagelist" keys.
	 */
	private void setupStringSubstitutionFilterList() {
		if(stringSubstitutionFilterList != null) {
			stringSubstitutionFilterList.zero();
		} else {
			stringSubstitutionFilterList = new IncludeExcludeList();
		}
		try {
			stringSubstitutionFilterList.configure(config, "stringfilter.pagelist", "Content Replacement Filter",null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		stringSubstitutionFilterList.outputStartupMessages();
	}
	
	private void setupStringFilters() {
		FusionReactor.log("Setting up string filters.");
		// A fresh list on each rebuild, so snapshots taken earlier keep the filters they had.
		stringFilters = new ArrayList<StringFilter>();
		// stringfilter.count must hold an integer. Each index below it needs its string,
		// match_strategy and replace keys.
		int nFilters = Integer.valueOf(config.get("stringfilter.count"));
		for(int i=0;i<nFilters;i++) {
			String string = 				config.get("stringfilter."+i+".string");
			String matchStrategy = 		config.get("stringfilter."+i+".match_strategy");
			String replacement = 		config.get("stringfilter."+i+".replace");
			boolean isRegex = 	Boolean.parseBoolean(config.get("stringfilter."+i+".regex"));

			// 1 = replace every match, 0 = replace the first match only
			int ms = 1;
			
			// Case-insensitive: "ONCE" gives 0 and "All" gives 1. Any other strategy text keeps
			// the starting value of 1.
			if(matchStrategy.equalsIgnoreCase("all")) {
				ms = 1;
			}
			else if(matchStrategy.equalsIgnoreCase("once")) {
				ms = 0;
			}
			
			StringFilter sf = new StringFilter(ms, string,replacement, isRegex);
			stringFilters.add(sf);
			FusionReactor.log(" Added filter "+i+": "+sf.toString());
		}
	}

	private void setupGzipFilterBlocks() {
		// Both lists are replaced before the active check, so with compression off they end up
		// empty.
		gzipURLFilters = new ArrayList<GzipFilterBlock>();
		gzipMimeTypeFilters = new ArrayList<GzipFilterBlock>();
		
		if(!Boolean.parseBoolean(config.get(GZIP_RESPONSE_ACTIVE))) {
			FusionReactor.log("FusionReactor is not compressing responses.");
			return;
		}
		
		// Only read when compression is active. The defaults set neither count key, so an event
		// that enables compression must also supply gzip.response.typelist.count and
		// gzip.response.urllist.count.
		int count = Integer.valueOf(config.get("gzip.response.typelist.count"));
		for(int i=0;i<count;i++) {
			boolean isRegex = Boolean.parseBoolean(config.get("gzip.response.typelist.type."+i+".regex"));
			String string = config.get("gzip.response.typelist.type."+i+".string");
			gzipMimeTypeFilters.add(new GzipFilterBlock(string,isRegex));
		}

		count = Integer.valueOf(config.get("gzip.response.urllist.count"));
		for(int i=0;i<count;i++) {
			boolean isRegex = Boolean.parseBoolean(config.get("gzip.response.urllist.url."+i+".regex"));
			String string = config.get("gzip.response.urllist.url."+i+".string");
			boolean prependHostname = Boolean.parseBoolean(config.get("gzip.response.urllist.url."+i+".prepend_hostname"));
			boolean appendParameters = Boolean.parseBoolean(config.get("gzip.response.urllist.url."+i+".append_parameters"));
			gzipURLFilters.add(new GzipFilterBlock(string,isRegex,prependHostname,appendParameters));
		}
		
		// The wording follows the stored code: "0" prints "included in" and "1" prints "excluded
		// from".
		FusionReactor.log("FusionReactor is compressing responses. The following MIME content types will be "+
								((Integer.valueOf(config.get(GZIP_RESPONSE_MEANING)) == gzipINCLUDE) ? "included in" : "excluded from") +
								" the compressor: ");
		for(GzipFilterBlock gfb :gzipMimeTypeFilters) {
			FusionReactor.log("     "+ gfb.toString());
		}

		FusionReactor.log("    Regardless of MIME types, the compressor will not compress the following URLs:");
		for(GzipFilterBlock gfb :gzipURLFilters) {
			FusionReactor.log("     "+ gfb.toString());

		}

	}

}
