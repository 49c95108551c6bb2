/*
 * OSGi declarative-services component holding heap histogram and GC-root settings in volatile
 * fields and persisting them through a ConfigurationAdmin configuration under PID. On activation
 * it points the directory at a "heap" folder under the reactor's instance_location, then either
 * writes the current defaults into an empty configuration or loads stored values over them. Each
 * setter acts only when the value differs, then calls save, which rewrites all eight keys and logs
 * instead of throwing on IOException. Both references are dereferenced in activate, so they must
 * be bound before it runs.
 */
package com.valbevan.fusionreactor.plugin.jvmti.heap.config;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.jvmti.log.Log;

import java.io.File;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Properties;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;

/**
 * With the IGNORE policy, the component's own properties do not come from Configuration Admin;
 * settings are read and written explicitly through the configuration fetched in activate.
 */
@Component (immediate = true, policy = ConfigurationPolicy.IGNORE) 
@Service (value = { IHeapConfig.class }) 
public class HeapConfig implements IHeapConfig {
	
	// Used only in activate, to read instance_location.
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY) 
	protected IConfiguration reactorConfig; 
	
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY) 
	private ConfigurationAdmin configurationAdmin; 
	
	// Property keys in the stored configuration; load casts each value to the type that
	// setupDefaults and save write, so stored values must keep those types.
	public static final String HEAP_DIR = "heap.dir";
	public static final String HEAP_DIR_MAX_ENTRIES = "heap.dir.max.entries";
	public static final String HEAP_DIR_TRIM_OLD = "heap.dir.trim.old";
	public static final String HEAP_MAX_ROWS = "heap.max.rows";
	public static final String HEAP_FILTERS = "heap.filter.packages";
	public static final String HEAP_API_TIMEOUT = "heap.api.timeout";
	public static final String GCROOT_API_TIMEOUT = "gcroot.api.timeout";
	public static final String GCROOT_MAX_DEPTH = "gcroot.max.depth";
	protected ComponentContext context; 
	protected Configuration config; 
	// Volatile so getters see the latest value without locking, while load and save synchronize on
	// this instance.
	private volatile File dir;
	private volatile int maxEntries = -1;
	private volatile int maxRows = 250;
	private volatile boolean trimOld = false;
	private volatile String filters = "com.valbevan";
	private volatile long heapApiTimeout = 1000;
	private volatile long gcRootsApiTimeout = 1000;
	private volatile int gcRootsMaxDepth = 10;

	@Activate
	protected void activate(ComponentContext componentContext) throws IOException {
		this.context = componentContext; 
		// Creates the configuration if none exists for PID; a new one has null properties, which
		// initConfiguration treats as a first start.
		this.config = this.configurationAdmin.getConfiguration(PID, null); 
		String frRootPath = reactorConfig.getStringValue("instance_location");
		// dir must be set before initConfiguration, because setupDefaults writes its absolute
		// path.
		dir = new File(frRootPath, "heap");
		initConfiguration();
	}
	
	protected void initConfiguration() throws IOException {
		@SuppressWarnings("unchecked")
		Dictionary <String, Object> configuration = config.getProperties(); 
		// With nothing stored yet, the field defaults are written out; otherwise the stored values
		// overwrite the fields.
		if (configuration == null || configuration.isEmpty()) { 
			setupDefaults(); 
		} else { 
			load(); 
		}
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected void setupDefaults() throws IOException {
		// Properties is a Hashtable and so can serve as the Dictionary; values go in boxed as
		// String, Integer, Boolean and Long, matching the casts in load.
		Dictionary configuration = new Properties();
		configuration.put(HEAP_DIR, dir.getAbsolutePath());
		configuration.put(HEAP_DIR_MAX_ENTRIES, maxEntries);
		configuration.put(HEAP_DIR_TRIM_OLD, trimOld);
		configuration.put(HEAP_MAX_ROWS, maxRows); 
		configuration.put(HEAP_FILTERS, filters);
		configuration.put(HEAP_API_TIMEOUT, heapApiTimeout);
		configuration.put(GCROOT_API_TIMEOUT, gcRootsApiTimeout);
		configuration.put(GCROOT_MAX_DEPTH, gcRootsMaxDepth);
		// An IOException here propagates out of activate.
		config.update(configuration);
		
	}
	
	private synchronized void load() {
		Dictionary <String, Object> configuration = config.getProperties();
		// These first three keys have no fallback: a missing value throws in the File constructor
		// or on unboxing.
		dir = new File((String) configuration.get(HEAP_DIR));
		maxEntries = (Integer)configuration.get(HEAP_DIR_MAX_ENTRIES);
		trimOld = (Boolean)configuration.get(HEAP_DIR_TRIM_OLD);
		// The remaining keys keep the current field value when absent; filters falls back to its
		// hard-coded prefix.
		Integer i = (Integer)configuration.get(HEAP_MAX_ROWS);
		if(i != null) {
			maxRows = i;
		}
		filters = (String)configuration.get(HEAP_FILTERS);
		if(filters == null) {
			filters = "com.valbevan";
		}
		// Timeouts must be stored as Long, so a value stored as Integer throws ClassCastException
		// here.
		Long l = (Long)configuration.get(HEAP_API_TIMEOUT);
		if(l != null) {
			heapApiTimeout = l;
		}
		Long gc = (Long)configuration.get(GCROOT_API_TIMEOUT);
		if(gc != null) {
			gcRootsApiTimeout = gc;
		}
		Integer maxDepth = (Integer)configuration.get(GCROOT_MAX_DEPTH);
		if(maxDepth != null) {
			gcRootsMaxDepth = maxDepth;
		}
	}
	
	protected synchronized void save() {
		// This needs stored properties to exist, which activate ensures by writing defaults on a
		// first start.
		Dictionary <String, Object> configuration = config.getProperties();
		configuration.put(HEAP_DIR, dir.getAbsolutePath());
		configuration.put(HEAP_DIR_MAX_ENTRIES, maxEntries);
		configuration.put(HEAP_DIR_TRIM_OLD, trimOld);
		configuration.put(HEAP_MAX_ROWS, maxRows);
		configuration.put(HEAP_FILTERS, filters);
		configuration.put(HEAP_API_TIMEOUT, heapApiTimeout);
		configuration.put(GCROOT_API_TIMEOUT, gcRootsApiTimeout);
		configuration.put(GCROOT_MAX_DEPTH, gcRootsMaxDepth);
		try {
			config.update(configuration);
		} catch (IOException ioe) {
			Log.logError("Failed to save heap config", ioe);
		}
	}

	public File getDirectory() {
		return dir;
	}

	// Change detection means setting the same value again causes no configuration update; this
	// pattern repeats in every setter below.
	public void setDirectory(File dir) {
		if(!this.dir.equals (dir)) {
			this.dir = dir;
			save();
		}
	}
	
	public int getMaxEntries() {
		return maxEntries;
	}

	public void setMaxEntries(int max) {
		if(maxEntries != max) {
			maxEntries = max;
			save();
		}
	}
	
	public boolean canTrimOld() {
		return trimOld;
	}
	
	public void setCanTrimOld(boolean trimOld) {
		if(this.trimOld != trimOld) {
			this.trimOld = trimOld;
			save();
		}
	}
	
	public int getMaxRows() {
		return maxRows;
	}
	
	public void setMaxRows(int maxRows) {
		if(this.maxRows != maxRows) {
			this.maxRows  = maxRows;
			save();
		}
	}
	
	public String getFilters() {
		return filters;
	}
	
	public void setFilters(String filters) {
		if(!this.filters.equals (filters)) {
			this.filters = filters;
			save();
		}
	}
	
	public long getHeapApiTimeout() {
		return heapApiTimeout;
	}
	
	public void setHeapApiTimeout(long heapApiTimeout) {
		if(heapApiTimeout != this.heapApiTimeout) {
			this.heapApiTimeout = heapApiTimeout;
			save();
		}
	}
	
	public long getGcRootsApiTimeout() {
		return gcRootsApiTimeout;
	}
	
	public void setGcRootsApiTimeout(long gcRootsApiTimeout) {
		if(gcRootsApiTimeout != this.gcRootsApiTimeout) {
			this.gcRootsApiTimeout = gcRootsApiTimeout;
			save();
		}
	}
	
	public int getGcRootsMaxDepth() {
		return gcRootsMaxDepth;
	}
	
	public void setGcRootsMaxDepth(int gcRootsMaxDepth) {
		if(this.gcRootsMaxDepth != gcRootsMaxDepth) {
			this.gcRootsMaxDepth = gcRootsMaxDepth;
			save();
		}
	}
	
	// Bind and unbind methods for the SCR references.
	protected void bindReactorConfig(IConfiguration reactorConfig) { 
		this.reactorConfig = reactorConfig; 
	} 
	
	// The field is cleared only when the departing service is the one held, so a replacement bound
	// earlier is kept.
	protected void unbindReactorConfig(IConfiguration configuration) { 
		if (this.reactorConfig == configuration) { 
			this.reactorConfig = null; 
		} 
	} 
	
	protected void bindConfigurationAdmin(ConfigurationAdmin configurationAdmin) { 
		this.configurationAdmin = configurationAdmin; 
	} 
	
	protected void unbindConfigurationAdmin(ConfigurationAdmin admin) { 
		if (this.configurationAdmin == admin) { 
			this.configurationAdmin = null; 
		} 
	} 
	// Configuration PID under which activate fetches these settings and save writes them.
	public static final String PID = "com/valbevan/fusionreactor/plugin/jvmti/HeapConfig";
	
}
