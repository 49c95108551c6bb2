/*
 * Keeps copies of files in an archive root folder, each copy stored under a random name in a
 * folder named for the day it was stored, beside a sidecar properties file holding its source,
 * comment, creation time, original path, purge-inhibit flag, custom entries and optional log span.
 * A single instance is registered with OSGi both as the archive service and as a handler for
 * configuration-change events, and each such event reruns startup. Startup resolves the root
 * folder and builds the AGE or SIZE retention strategy, and the put, purge and retention methods
 * need it to have run first. Every listing or lookup re-reads the sidecars from disk and recreates
 * a missing one from the file's timestamp. Most changes bump a static serial number, so readers
 * can tell that the archive changed by comparing it with the last value they saw.
 */
package com.valbevan.fusionreactor.fac.archiver;

import com.valbevan.fusionreactor.capi.archiver.IArchive;
import com.valbevan.fusionreactor.capi.archiver.IArchiver;
import com.valbevan.fusionreactor.config.Configuration;
import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.core.BaseReactorLogger;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.fac.archiver.ret.AgeRetentionStrategy;
import com.valbevan.fusionreactor.fac.archiver.ret.SizeRetentionStrategy;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.Vector;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Public instance methods that touch the folder or the cached sizes are synchronized on this
 * single instance, so puts, deletes, purges and listings run one at a time within a VM.
 */
public class Archiver extends BaseReactorLogger implements EventHandler, IArchiver {
	/**
	 * Created on the first call to instance() and returned on every later call; handleEvent
	 * restarts the archiver through it.
	 */
	private static Archiver instance;

	/**
	 * Set by startup, and replaced by the fallback "archive" folder when the configured one is
	 * missing or not writable; relative archive paths are resolved against it.
	 */
	private File rootArchiveFolder;
	/**
	 * Chosen by startup from the configured strategy name; it stays null until a startup succeeds,
	 * so purging before then has nothing to call.
	 */
	private IArchiveRetentionStrategy retentionStrategy;
	
	
	private boolean purgeActive=true;
	
	// ARCHIVE PROPERTIES
	public final static String ARCHIVE_PROPERTIES_SUFFIX = ".__PROPS";
	/**
	 * Keys of the sidecar properties, written by createPropsBundle and read back by getArchive.
	 */
	private final static String PROPS_SOURCE = "source";
	private final static String PROPS_COMMENT = "comment";
	private final static String PROPS_CREATED = "created";
	private final static String PROPS_CREATED_STRING = "created_string";
	private final static String PROPS_SOURCEFILE = "sourcefile";
	private final static String PROPS_INHIBIT_PURGE = "purgeinhibit";
	private final static String PROPS_FRAM_ARCHIVE_PROPERTIES = "framprops";
	
	/**
	 * Keys looked up in the reactor configuration by startup, purge, getRoot and
	 * fixUpIncomingConfiguration.
	 */
	public final static String CK_RETENTION_STRATEGY = "fac.archive.retention.strategy";
	public final static String CK_RETENTION_VALUE = "fac.archive.retention.value";
	public final static String CK_PURGE_ENABLE = "fac.archive.retention.purge";
	public final static String CK_PURGE_ENABLE_MARKING = "fac.archive.retention.purge.marking";
	public final static String CK_ARCHIVE_ROOT = "fac.archive.root";
	
	public final static String PURGE_ENABLE_MARKING_ALWAYS="ALWAYS";
	public final static String PURGE_ENABLE_MARKING_POSTFAC="POSTFAC";
	
	private final static String SYSTEM_NAME="Archiver";

	public final static String STRATEGY_AGE="age";
	public final static String STRATEGY_SIZE="size";
	
	/**
	 * Copies of the configuration values taken at the most recent startup.
	 */
	String cfgStrategy;
	String rootFolder;
	int cfgValue;
	
    /**
     * Private, so instance() is the only way to create the archiver.
     */
    private Archiver() {
        super(SYSTEM_NAME);
    }

    /**
     * The first call creates the singleton and registers it with OSGi for "facChangeEvent", so
     * that configuration changes rerun startup, and as the IArchiver service the plugins use.
     */
    public static Archiver instance() {
        if (instance == null) {
            instance = new Archiver();
            // register as listener of FAC change events
            Dictionary<String, Object> props = new Hashtable<String, Object>();
            props.put(org.osgi.service.event.EventConstants.EVENT_TOPIC, "facChangeEvent");
            props.put("Service Name", Archiver.class.getName());
            FusionReactor.bundleContext.registerService(new String[] { EventHandler.class.getName(), IArchiver.class.getName() }, instance, props);            
        }
        return instance;
    }
    
    /**
     * Deletes every file directly under the root and one level down in the day folders, sidecars
     * included. Deeper directories are only logged and are not entered. Empty day folders are then
     * pruned, and the serial is bumped. The results of the delete calls are not checked.
     */
    public synchronized void clear() {
    	File[] files = rootArchiveFolder.listFiles();
    	for(int i=0;i<files.length;i++) {
    		if(files[i].isFile()) {
    			files[i].delete();
    		}
    		if(files[i].isDirectory()) {
    			File[] innerFiles = files[i].listFiles();
    			for(int j=0;j<innerFiles.length;j++) {
    				if(innerFiles[j].isFile()) {
    					innerFiles[j].delete();
    				} else {
    					log("Warning: didn't expect a directory here: "+innerFiles[j].getPath());
    				}
    			}
    		}
    	}
    	pruneEmptyFolders();
    	updateSerial();
    }
    
    
	/**
	 * May run many times, because each configuration-change event calls it again; each run
	 * re-reads the configuration and replaces the strategy.
	 */
	public synchronized void startup() throws ArchiveException {
		log("Starting Up");
		
		rootArchiveFolder = getRoot();
		// Falls back to a folder named "archive" obtained from FusionReactor.checkAndCreateFolder
		// whenever the configured root cannot be used.
		if(!rootArchiveFolder.exists() || !rootArchiveFolder.canWrite()) {
			rootArchiveFolder = FusionReactor.checkAndCreateFolder("archive");
		}
		
		cfgStrategy = FusionReactor.configuration.getStringValue(CK_RETENTION_STRATEGY);
		cfgValue = FusionReactor.configuration.getIntValue(CK_RETENTION_VALUE);
		rootFolder = FusionReactor.configuration.getStringValue(CK_ARCHIVE_ROOT);
		
		// The match is exact and case-sensitive, so "age" throws. When it throws, the root folder
		// has already been re-resolved but the previous strategy object is kept.
		if(cfgStrategy.equals("AGE")) {
			retentionStrategy = new AgeRetentionStrategy();
		} else if(cfgStrategy.equals("SIZE")) {
			retentionStrategy = new SizeRetentionStrategy();			
		} else {
			throw new ArchiveException("Configured archive retention strategy (key "+CK_RETENTION_STRATEGY+") must be one of AGE or SIZE");
		}
		// The strategy receives the configured integer value and the resolved root, which is the
		// folder it purges.
		retentionStrategy.configure(cfgValue,rootArchiveFolder);

		log("Automatic purge: "+FusionReactor.configuration.getBooleanValue(CK_PURGE_ENABLE,true));
		log("Ready.");
		// Bumped so readers notice that the archiver was restarted.
		updateSerial();
	}
	
	
	/**
	 * An absolute configured root is returned unchanged; a relative one such as "archive" with
	 * instance_location "/srv/inst" becomes "/srv/inst/archive". No existence check is made here.
	 */
	public File getRoot() {
		String rootConfig = FusionReactor.configuration.getStringValue(CK_ARCHIVE_ROOT);
		File root = new File(rootConfig);
		if(root.isAbsolute()) {
			return root;
		} else {
			File rootArea = new File(FusionReactor.configuration.getStringValue("instance_location"));
			return new File(rootArea,root.getPath());
		}
	}
	
	/**
	 * Walks the whole tree and turns every non-sidecar file into an Archive; files whose metadata
	 * cannot be read are dropped.
	 */
	public synchronized List getAll() throws ArchiveException {
		return doGetAll(false);
	}
	
	/**
	 * Takes the day as yyyy-MM-dd, e.g. "2020-01-05", which selects folder 20200105.
	 */
	public synchronized List getAll(String yyyyMMdd) throws ArchiveException {
		return doGetAll(false, yyyyMMdd);
	}
	
	/**
	 * Keeps only the archives that report themselves purgable.
	 */
	public synchronized List getAllPurgable() throws ArchiveException {
		return doGetAll(true);
	}
	
	/**
	 * Uses the current time as the creation date and leaves purging allowed.
	 */
	public synchronized Archive put(File file, String source, String comment) throws ArchiveException {
		return put(file,source,comment,new Date(),false);		
	}
	
	
	/**
	 * The archive must report itself remote, otherwise doPut throws IllegalArgumentException.
	 */
	public synchronized Archive put(IArchive archive) throws ArchiveException {
		return doPut(archive);	
	}
	
	public synchronized Archive put(File file, String source, String comment, Date creation, boolean inhibitPurge) throws ArchiveException {
		return doPut(file,source,comment,creation, inhibitPurge);	
	}
	
	/**
	 * Stores the file as an archive of the given source, in the given lifecycle mode, with the
	 * epoch bounds of the logs it holds written under the span properties.
	 */
	public synchronized Archive put(File file, String mode_framed, String name, Date date, boolean purgeInhibit, long spanStart, long spanEnd) throws ArchiveException {
		// The name becomes the stored source and the comment is empty; the sidecar written by
		// doPut has no span yet, so the span fields are set on the object before setMode.
		Archive archive = doPut(file, name, "", date, purgeInhibit);
		archive.spanStart = spanStart;
		archive.spanEnd = spanEnd;
		archive.setMode(mode_framed); // writes the mode and the span to disk
		return archive;
	}
	
	/**
	 * Finds an archive by the name it is stored under in the folder of the day it was archived
	 * (the day as getAll(String) takes it, e.g. 2020-01-05); null when there is none.
	 */
	public synchronized Archive getByArchivedName(String yyyyMMdd, String archivedName) throws ArchiveException {
		// "2020-01-05" and "abc.log" give the relative path "20200105/abc.log", which getArchive
		// resolves under the root and refuses if it leaves the root.
		return getArchive(new File(yyyyMMdd.replaceAll("-",""), archivedName));
	}
	
	public boolean isPurgeActive() {
		return this.purgeActive;
	}
	
	public synchronized void setPurgeActive(boolean isActive) {
		this.purgeActive=isActive;
	}
	
	/**
	 * Purges whatever the purge-enable setting says; the serial is bumped even when nothing was
	 * removed.
	 */
	public synchronized void purgeImmediate() throws ArchiveException {
		retentionStrategy.purge();
		updateSerial();
	}
	
	/**
	 * Purges only when the purge-enable key is true, which is also the result when the key is
	 * absent; the serial is bumped either way.
	 */
	public synchronized void purge() throws ArchiveException {
		if(FusionReactor.configuration.getBooleanValue(CK_PURGE_ENABLE,true)) {
			retentionStrategy.purge();
		}
		updateSerial();
	}
	
	
	/**
	 * @param archive   Archive whose properties are to be stored
	 */
	public synchronized void updateProperties(IArchive archive) throws ArchiveException {
		// Returns without writing anything when the archive has no custom map or does not allow
		// its properties to be written.
		if(archive.customProperties()==null) {
			return;
		}
		if( !archive.isAllowedWriteProperties() ) {
			return;
		}
		// The whole sidecar is rebuilt from the archive's current fields, so storeProperties
		// replaces the old file instead of merging with it.
		Properties props = createPropsBundle(archive.getSource(),archive.getComment(),
		                                archive.getCreated(),archive.getSourceFile(),
		                                archive.isInhibitPurge(),
		                                archive.getFramArchiveProperties());
		// Each custom entry is stored as "custom." plus its key, with its toString() value;
		// getArchive strips that prefix again.
		Hashtable customs = archive.customProperties();
		for(Enumeration e = customs.keys(); e.hasMoreElements();) {
			String key = (String)e.nextElement();
			props.setProperty("custom."+key, customs.get(key).toString() );			
		}
		// The span is written only when its end is non-zero; getArchive reads absent span keys as
		// 0, so an end of 0 means "no span".
		if(archive.getSpanEnd()!=0) {
			props.setProperty(PROPS_SPAN_START_EPOCH, String.valueOf(archive.getSpanStart()));
			props.setProperty(PROPS_SPAN_START_HUMAN, new Date(archive.getSpanStart()).toString());
			props.setProperty(PROPS_SPAN_END_EPOCH, String.valueOf(archive.getSpanEnd()));
			props.setProperty(PROPS_SPAN_END_HUMAN, new Date(archive.getSpanEnd()).toString());
		}

		
		storeProperties(archive.getArchive(),props);
	}
	
	/**
	 * Removes the archive and its sidecar. Returns true when the archive existed before the
	 * delete, without checking whether the delete itself succeeded.
	 */
	public synchronized boolean delete(IArchive archive) {
		if(archive.getArchive().exists()) {
			archive.getArchive().delete();
			// The sidecar name is derived from the archive's own folder and name.
			File props = new File(archive.getArchive().getParentFile(), archive.getArchive().getName()+ARCHIVE_PROPERTIES_SUFFIX);
			props.delete();
			updateSerial();
			return true;
		}
		updateSerial();
		return false;
	}
	
	/**
	 * Takes a path relative to the root, e.g. "20200105/abc.log". Absolute paths and paths that
	 * leave the root through ".." are refused with false. The result is true only when the archive
	 * file existed.
	 */
	public synchronized boolean delete(File f) {
		boolean ret=false;
		if(f.isAbsolute()) {
			log("Warning, attempt to delete absolute file "+f);
			updateSerial();
			return false;
		}
		File archive = new File(rootArchiveFolder, f.toString() );
		// Canonical paths are compared, so a path such as "../other/x" is caught even though it
		// was built under the root.
		if(!isWithinArchiveRoot(archive)) {
			log("Warning, attempt to delete file outside the archive folder "+f);
			updateSerial();
			return false;
		}
		if(archive.exists()) {
			archive.delete();
			ret=true;
		}
		// The sidecar is removed even when the archive itself was not there, which clears orphaned
		// metadata.
		File props = new File(rootArchiveFolder, f.toString()+ARCHIVE_PROPERTIES_SUFFIX);
		if(props.exists()) {
			props.delete();
		}
		updateSerial();
		return ret;
	}
	
	public synchronized IArchiveRetentionStrategy getRetentionStrategy() {
		return retentionStrategy;
	}
	
	/**
	 * Delegates to the strategy chosen at startup.
	 */
	public String getRetentionStrategyName() {
		return getRetentionStrategy().getName();
	}
	
	public String getRetentionStrategyValue() {
		return getRetentionStrategy().getValue();
	}
	
	// note - computeArchiveSizes iterates over every archive, which can be expensive on a large archive
	
	private long archiveSize=-1;
	/**
	 * Both totals stay -1 until computeArchiveSizes first completes, and the refresh date stays
	 * null until then.
	 */
	private long houseKeepingSize=-1;
	private Date lastRefresh=null;
	/**
	 * Sums the file lengths of existing archives and of their sidecars separately, then replaces
	 * the cached totals and records the time; the size getters only return these cached values.
	 */
	public synchronized void computeArchiveSizes() throws ArchiveException {
		long archives=0;
		long houseKeeping=0;

		Iterator iterator = getAll().iterator();
		while(iterator.hasNext()) {
			Archive archive = (Archive)iterator.next();
			if(archive.archiveExists()) {
				archives+=archive.getArchiveLength();
				houseKeeping+=new File(archive.getArchive().getParentFile(), archive.getArchive().getName()+ARCHIVE_PROPERTIES_SUFFIX).length();	
			}
		}
		archiveSize=archives;
		houseKeepingSize=houseKeeping;
		lastRefresh=new Date();
	}
	
	public synchronized long getTotalArchiveSize() {
		return archiveSize;
	}
	
	public synchronized long getHousekeepingArchiveSize() {
		return houseKeepingSize;
	}
	
	public synchronized Date getSizingRefreshDate() {
		return lastRefresh;
	}
	
	/**
	 * Reads the configuration on every call and treats an absent key as enabled.
	 */
	public boolean isPurgeEnabled() {
		return FusionReactor.configuration.getBooleanValue(CK_PURGE_ENABLE,true);
	}
	
	/**
	 * Only builds the path under the current root; the disk is not touched.
	 */
	public synchronized File getArchiveFile(String file) {
		return new File(this.rootArchiveFolder, file);
	}
	
	//// Private workers ////////////////////////////////////////////////////
	
	private boolean isWithinArchiveRoot(File file) {
		try {
			String root = rootArchiveFolder.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(root.endsWith(File.separator) ? root : root + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Depth-first walk that adds accepted files and descends into every directory, so directories
	 * themselves are never collected; a missing start folder adds nothing.
	 */
	private void collect(File from, Vector files, FileFilter filter) {
		if(!from.exists()) {
			return;
		}
		File[] children = from.listFiles();
		for(int i=0; i<children.length; i++) {
			if(children[i].isDirectory()) {
				collect(children[i],files,filter);
			} else if(filter.accept(children[i])) {
				files.add(children[i]);
			}
		}
		
	}
	
	/**
	 * Runs two passes: every archive file gets a sidecar, recreated when missing, and then every
	 * sidecar whose archive is gone is deleted.
	 */
	private void reconcileProperties() throws ArchiveException {
		log("Checking archive...");
		// get all archives 
		Vector childrenVector = new Vector();
		collect(rootArchiveFolder,childrenVector, new FileFilter() {
			public boolean accept(File pathname) {
				if(pathname.isFile() && !pathname.getName().endsWith(ARCHIVE_PROPERTIES_SUFFIX)) {
					return true;
				}
				return false;
			}
		});
		File[] children = (File[])childrenVector.toArray(new File[childrenVector.size()]);
		// check their properties
		debug("Checking archives have housekeeping data...");
		for(int i=0; i<children.length; i++) {
			File archive = children[i];
			reconcileArchive(archive);
		}
		// check the reverse -- every properties file has a corresponding archive
		debug("Checking housekeeping data has corresponding archive.");
		childrenVector.clear();
		collect(rootArchiveFolder, childrenVector, new FileFilter() {
			public boolean accept(File pathname) {
				if(pathname.getName().endsWith(ARCHIVE_PROPERTIES_SUFFIX) ) {
					return true;
				}
				return false;
			}			
		});
		children = (File[])childrenVector.toArray(new File[childrenVector.size()]);
		for(int i=0; i<children.length; i++) {
			File prop = children[i];
			// Strips the suffix to find the archive, e.g. "abc.log.__PROPS" gives "abc.log";
			// indexOf cuts at the first occurrence of the suffix.
			File archive = new File(prop.getParentFile(), prop.getName().substring(0,prop.getName().indexOf(ARCHIVE_PROPERTIES_SUFFIX)));
			if(!archive.exists()) {
				log("WARNING: archive '"+archive.getName()+"' has housekeeping data but does not exist.  ["+prop.getName()+"]");
				prop.delete();
			}
		}
		log("... done.");
	}
	
	/**
	 * Returns the sidecar file, whether it already existed or was just written, and returns null
	 * for a directory.
	 */
	private File reconcileArchive(File archive) throws ArchiveException {
		if(archive.isDirectory()) {
			log("WARNING: archive contains directory: "+archive.getName());
			return null;
		}
		// check there is a corresponding properties file
		File property = new File(archive.getParentFile(),archive.getName()+ARCHIVE_PROPERTIES_SUFFIX);
		if(!property.exists()) {
			// if not, create a bogus one
			log("WARNING: archive '"+archive.getName()+"' properties are being recreated. ["+property.getPath()+"]");
			createFallbackProperties(archive);
		}
		return property;
	}
	
	private void createFallbackProperties(File archive) throws ArchiveException {
		// The fallback uses the configured "name" as source, the file's last-modified time as
		// creation, "Unknown" as the source path, and leaves purging allowed.
		Properties props = createPropsBundle(FusionReactor.configuration.getStringValue("name"), "Created automatically for missing archive properties.", new Date(archive.lastModified()), null, false, null);
		storeProperties(archive,props);		
	}
	
	
	/**
	 * Deletes any old sidecar and writes a new one. A write failure is wrapped in
	 * ArchiveException; a failure while closing is ignored.
	 */
	private void storeProperties(File archive, Properties props) throws ArchiveException {
		File propFile = new File(archive.getParentFile(),archive.getName()+ARCHIVE_PROPERTIES_SUFFIX);
		if(propFile.exists()) {
			propFile.delete();
		}
		FileOutputStream fos=null;
		try {
			fos=new FileOutputStream(propFile);
			props.store(fos,"Stored by #storeProperties for "+archive.getName());
		} catch (IOException e1) {
			throw new ArchiveException("Could not create fallback properties file for "+archive.getName(), e1);
		} finally {
			if(fos!=null) {
				try {
					fos.close();
				} catch (IOException e) {
					// nothing to do
				}
			}
		}
	}
	
	/**
	 * Properties rejects null values, so source and comment must be non-null. The creation time is
	 * stored as epoch milliseconds, and getArchive parses only that value; the date string beside
	 * it is never read back.
	 */
	private Properties createPropsBundle(String source, String comment, Date date, File sourceFile, boolean inhibitPurge, String framArchiveProperties) {
		Properties props = new Properties();
		props.setProperty(PROPS_SOURCE,source);
		props.setProperty(PROPS_COMMENT,comment);
		props.setProperty(PROPS_CREATED,String.valueOf(date.getTime()));
		props.setProperty(PROPS_CREATED_STRING,date.toString()); // for informational purposes
		props.setProperty(PROPS_SOURCEFILE,(sourceFile==null?"Unknown":sourceFile.getPath()));
		props.setProperty(PROPS_INHIBIT_PURGE,String.valueOf(inhibitPurge));
		if(framArchiveProperties!=null) {
			props.setProperty(PROPS_FRAM_ARCHIVE_PROPERTIES, framArchiveProperties);
		}
		return props;
	}
	
	private Archive doPut(IArchive remoteArchive) throws ArchiveException {
		// Only remote archives are accepted; others raise IllegalArgumentException instead of
		// ArchiveException.
		if(!remoteArchive.isRemote()) {
			throw new IllegalArgumentException("Archive is not remote: "+remoteArchive.toString());
		}
		// The remote archive's source file is copied like a local one, and purging is always
		// inhibited for it.
		Archive result = doPut(remoteArchive.getSourceFile(),remoteArchive.getSource(),remoteArchive.getComment(),remoteArchive.getCreated(), true);
		result.setHistoryEntries( remoteArchive.getHistoryEntries() );
		result.setMode( remoteArchive.getMode() );
		result.setRemote(true);
		result.setRemoteFile(remoteArchive.getRemoteFile());
		// The sidecar written by the inner doPut lacks history, mode and remote details, so it is
		// written again after they are set.
		result.updateProperties(); // push it to disk
		updateSerial();
		return result;
	}
	
	// A workhorse method for archiving a file.  Call with File f, a string representing the
	// 'source' of the archive - something to indicate who initiated the archive - and a string
	// comment for any user annotation.
	private Archive doPut(File sourceFile, String source, String comment, Date creation, boolean inhibitPurge) throws ArchiveException {
		// The target already exists as an empty file in today's folder, and copyFile overwrites
		// it.
		File archive = generateNewFile(sourceFile);
		try {
			copyFile(sourceFile,archive);
		} catch (IOException e) {
			throw new ArchiveException("Could not copy source file "+sourceFile.getPath(),e);
		}
		Properties props = createPropsBundle(source,comment,creation,sourceFile, inhibitPurge, null);
		// The sidecar is on disk before the Archive object is built, so a concurrent listing never
		// finds this archive without metadata.
		storeProperties(archive, props);
		
		Archive result = new Archive(archive,
				sourceFile,
				source,
				comment,
				creation,
				new Hashtable(),
				this,
				inhibitPurge,
				getTimezoneString(),
				null
		);
		// A purge runs after every put when purging is enabled. An ArchiveException from it
		// propagates to the caller, while any other failure is only logged, so the put still
		// returns its archive.
		try {
			if(isPurgeEnabled()) {
				retentionStrategy.purge();
			}
		} catch(ArchiveException e) {
			throw e;
		} catch(Throwable t) {
			String logString = "Unhandled exception purging the archive: "+t.getClass().getName()+", "+t.getMessage();
			System.err.println(logString);
			FusionReactor.log(logString);
		}
		updateSerial();
		return result;
	}
	
	/**
	 * Uses the default zone and its offset at the moment of the call, e.g. an offset of 3600000 ms
	 * gives "<zone id>;offset=+01:00".
	 */
	public static final String getTimezoneString() {
		return java.util.TimeZone.getDefault().getID()+";offset="+getHoursMinutes(java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()));
	}
	
	/**
	 * Splits the absolute offset into hours and minutes, e.g. -19800000 ms gives 330 minutes, so 5
	 * hours and 30 minutes, and the result "-05:30".
	 */
	private static String getHoursMinutes(long offset) {
		long hours = (Math.abs(offset)/1000/60/60);
		long minutes = (Math.abs(offset)/1000/60%60);
		String sign = offset >= 0 ? "+" : "-";
		String hoursPad = (hours<10 ? "0"+hours : String.valueOf(hours) ); 
		String minutesPad = (minutes<10 ? "0"+minutes : String.valueOf(minutes) );
		return sign+hoursPad+":"+minutesPad;
	}

	
	
	/**
	 * A non-null day switches to the targeted listing of that day's folder; null lists the whole
	 * tree.
	 */
	private List doGetAll(boolean observePurgableFlag, String yyyyMMdd) throws ArchiveException {
		if(yyyyMMdd!=null) {
			return targetedDoGetAll(observePurgableFlag,yyyyMMdd);
		}
		
		
		ArrayList ret = new ArrayList();
		Vector allArchives = new Vector();
		collect(rootArchiveFolder,allArchives, new FileFilter() {
			public boolean accept(File pathname) {
				if(pathname.isFile() && !pathname.getName().endsWith(ARCHIVE_PROPERTIES_SUFFIX)) {
					return true;
				}
				return false;
			}
		});
		File[] archives = (File[])allArchives.toArray(new File[allArchives.size()]);
		
		for(int i=0;i<archives.length;i++) {
			File archive = archives[i];
			Archive entry = getArchive(archive);
			// With the flag set only purgable entries are kept; without it every readable entry is
			// kept.
			if(entry!=null && observePurgableFlag && entry.isPurgable() ) {
				ret.add(entry);
			} else if(entry!=null && !observePurgableFlag) {
				ret.add(entry);
			}
		}
		return ret;
	}
	
	
	/**
	 * Lists one day folder and then keeps only entries whose creation date, taken in the default
	 * calendar, falls on that day. The day must have three numeric parts separated by dashes, or
	 * the parsing throws.
	 */
	private List targetedDoGetAll(boolean observePurgableFlag, String yyyyMMdd) throws ArchiveException {
		ArrayList ret = new ArrayList();
		Vector allArchives = new Vector();
		collect(new File(rootArchiveFolder, yyyyMMdd.replaceAll("-","")),allArchives, new FileFilter() {
			public boolean accept(File pathname) {
				if(pathname.isFile() && !pathname.getName().endsWith(ARCHIVE_PROPERTIES_SUFFIX)) {
					return true;
				}
				return false;
			}
		});
		File[] archives = (File[])allArchives.toArray(new File[allArchives.size()]);
		for(int i=0;i<archives.length;i++) {
			File archive = archives[i];
			Archive entry = getArchive(archive);
			if(entry!=null) {
				String[] splits = yyyyMMdd.split("-");
				int year = Integer.parseInt(splits[0]);
				int month = Integer.parseInt(splits[1]);
				int day = Integer.parseInt(splits[2]);
				Calendar cal = Calendar.getInstance();
				cal.setTime(entry.getCreated());
				// The +1 is needed because Calendar.MONTH counts January as 0.
				if( cal.get(Calendar.YEAR)==year && cal.get(Calendar.MONTH)+1==month && cal.get(Calendar.DAY_OF_MONTH)==day) {
					if(observePurgableFlag && entry.isPurgable() ) {
						ret.add(entry);
					} else {
						ret.add(entry);
					}					
				}
			}
		}
		return ret;
	}
	
	private List doGetAll(boolean observePurgableFlag) throws ArchiveException {
		return doGetAll(observePurgableFlag,null);
	}
	

	/**
	 * A relative name is resolved under the root; an absolute one is read as given.
	 */
	public synchronized Archive getArchive(String filename) throws ArchiveException {
		return getArchive(new File(filename));
	}
	
	/**
	 * Goes through the same disk read as getArchive(String).
	 */
	public synchronized Archive getArchiveNoCache(String filename) throws ArchiveException {
		return getArchive(filename);
	}
	
	// Reads the properties off disk on every call.
	// A relative path is resolved against the archive root folder.
	private synchronized Archive getArchive(File archive) throws ArchiveException {
		// Only relative paths get the containment check, because only they are built from caller
		// text under the root.
		if(!archive.isAbsolute()) {        // relative path, let rootarchive folder sort it out
			archive = new File(rootArchiveFolder, archive.toString());
			if(!isWithinArchiveRoot(archive)) {
				log("Requested archive lies outside the archive folder: "+archive.toString());
				return null;
			}
		}
		
		FileInputStream fis=null;
		Properties props = new Properties();
		try {
			fis = new FileInputStream( new File(archive.getParent(), archive.getName()+".__PROPS"));
			
			props.load(fis);
		} catch (IOException e) {
			// When the sidecar cannot be read but the archive exists, fallback metadata is written
			// and read again; when the archive is missing as well, null is returned.
			if(!archive.exists()) {
				log("Possible archive corruption.  Couldn't find requested archive file: "+archive.toString());
				return null;
			} else {
				// make dummy properties
				reconcileArchive(archive);
				try {
					fis = new FileInputStream( new File(archive.getParent(), archive.getName()+".__PROPS"));
					props.load(fis);
				} catch(IOException f) {
					throw new ArchiveException("Couldn't load properties for "+archive,f);
				}
			}
		} finally {
			try {
				if(fis!=null)
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// matching properties should always be available now
		Hashtable customProperties = new Hashtable();
		Enumeration keys = props.keys();
		while(keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			// "custom.fac.x" becomes "fac.x"; 7 is the length of the "custom." prefix.
			if(key.startsWith("custom.")) {
				customProperties.put( key.substring(7,key.length()), props.getProperty(key) );
			}
		}
		Archive found = null;
		try {
			// A missing sourcefile or purgeinhibit key raises NullPointerException here, which is
			// logged and makes the method return null.
			found = new Archive(
					archive,
					new File(props.getProperty(PROPS_SOURCEFILE)),
					props.getProperty(PROPS_SOURCE),
					props.getProperty(PROPS_COMMENT),
					new Date(Long.parseLong(props.getProperty(PROPS_CREATED))),
					customProperties,
					this,
					props.getProperty(PROPS_INHIBIT_PURGE).equals("true"),
					getTimezoneString(),
					props.getProperty(PROPS_FRAM_ARCHIVE_PROPERTIES)
			);
			// Absent span keys default to "0", which is the value updateProperties uses to mean
			// "no span".
			found.spanStart = Long.parseLong(props.getProperty(PROPS_SPAN_START_EPOCH, "0"));
			found.spanEnd = Long.parseLong(props.getProperty(PROPS_SPAN_END_EPOCH, "0"));
		} catch (NullPointerException npe) {
			String logString = "Archive exception - probable corruption to archive metadata (NPE); "+npe.getStackTrace()[0];
			FusionReactor.log(logString);
		}
		return found;
	}
	
	/**
	 * Streams the file through a 2 MB direct buffer: read fills it, flip prepares it for writing,
	 * and clear empties it for the next read, until read reports end of file.
	 */
	private static void copyFile(File inf, File outf) throws IOException {
		ByteBuffer buffer = 	ByteBuffer.allocateDirect(1024*1024*2); // 2 MB
		FileChannel in = new FileInputStream(inf).getChannel();
		FileChannel out = new FileOutputStream(outf).getChannel();
		while (in.read(buffer) > 0) {
			buffer.flip();
			out.write(buffer);
			buffer.clear();
		}
		out.close();
		in.close();
	}
	
	/**
	 * Names the day folders, e.g. 20200105. SimpleDateFormat keeps internal state, and this one is
	 * used only inside the synchronized generateNewFile.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
	
	/**
	 * The new name is a random UUID plus the original's last extension, e.g. "report.tar.gz" gives
	 * "<uuid>.gz", in a folder for today's date. The method returns the file as soon as it exists
	 * on disk and throws ArchiveException after 10 checks.
	 */
	private synchronized File generateNewFile(File original) throws ArchiveException {
		// Uniqueness relies on a random UUID name; nothing coordinates multiple VMs sharing the archive.
		int limit = 10;
		String name = UUID.randomUUID().toString();
		int j;
		if(  (j = original.getName().lastIndexOf("."))>-1 ) {
			name = name+original.getName().substring(j);
		}
		// Re-checks the root on every put, so a root removed while running is replaced by the
		// fallback folder.
		if(!rootArchiveFolder.exists() || !rootArchiveFolder.canWrite()) {
			rootArchiveFolder = FusionReactor.checkAndCreateFolder("archive");
		}
		
		// The folder is named for the date of the put, not the creation date passed by the caller.
		File datedFolder = new File(rootArchiveFolder,sdf.format(new Date()));
		if(!datedFolder.exists()) {
			datedFolder.mkdir();
		}
		
		for(int i=0;i<limit;i++) {
			File f = new File(datedFolder,name);
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(f.exists()) {
				return f;
			}
		}
		String message = "Warning: could not generate new archive file name after "+limit+" attempts. Discarding.";
		log(message);
		throw new ArchiveException(message);
	}
	
	// archives need to know their root folder.  if it's a relative
	// path it is resolved against "instance_location", and the
	// folder must exist and be readable and writable.
	public static void fixUpIncomingConfiguration(Configuration newConfig) throws ConfigurationInvalidException {
		// Rewrites the key to the resolved path, so getRoot finds the archive root later without
		// joining it to instance_location again.
		File stub = new File(newConfig.getStringValue(CK_ARCHIVE_ROOT));
		if(!stub.isAbsolute()) {
			stub = new File(newConfig.getStringValue("instance_location"),stub.getPath());
		}
		// Only an existing directory that can be both read and written is accepted; anything else
		// rejects the whole configuration.
		if(stub.isDirectory() && stub.canRead() && stub.canWrite()) {
			newConfig.setValue(CK_ARCHIVE_ROOT, stub.getPath());
		} else {
			throw new ConfigurationInvalidException("The archive folder '"+stub.getPath()+"' either did not exist, could not be read from, or could not be written to.");
		}
	}
	
	public File getArchiveSystemFolder() {
		return this.rootArchiveFolder;
	}

	/**
	 * Starts at 0 and is shared by every instance and caller, which poll it to detect changes.
	 */
	private static long update = 0;

	public static synchronized long getUpdateSerial() {
		return update;
	}
	
	/**
	 * After Long.MAX_VALUE it wraps to 0 and then increments to 1, so the counter never overflows
	 * to a negative value.
	 */
	public static synchronized void updateSerial() {
		if(update==Long.MAX_VALUE) {
			update=0;
		}
		update++;
	}

	/**
	 * Reads "custom.fac.history.count" as N and appends the entries 0 to N-1 from their .dts and
	 * .text keys. Any failure, such as a missing file or a non-numeric count, is recorded as a
	 * history entry on the archive instead of being thrown; entries added before the failure stay.
	 */
	public void appendHistoryEntriesFrom(Archive archive, String framArchiveProps) throws ArchiveException {
		Properties framProps = new Properties();
		FileInputStream fis = null;

		try {
			fis = new FileInputStream(framArchiveProps);
			framProps.load(fis);
			int nHistoryEntries = Integer.parseInt(framProps.getProperty("custom.fac.history.count"));
			for (int i = 0; i < nHistoryEntries; i++) {
				String dts = framProps.getProperty("custom.fac.history." + i + ".dts");
				String text = framProps.getProperty("custom.fac.history." + i + ".text");
				archive.addHistoryEntryRaw(dts, text);
			}
		} catch (Exception e) {
			e.printStackTrace();
			archive.addHistoryEntry("Archiver", "Could not append history entries from FRAM archive " + framArchiveProps + ": " + e.getClass().getName() + " " + e.getMessage());
		} finally{
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}
	/**
	 * Overwrites the archive's sidecar byte for byte with the given file. A missing or unreadable
	 * source throws ArchiveException.
	 */
	public void copyPropertiesFrom(Archive archive, String framArchiveProps) throws ArchiveException {
		File props = new File(archive.getArchive().getParent(), archive.getArchive().getName() + ARCHIVE_PROPERTIES_SUFFIX); // props file
		File newProps = new File(framArchiveProps);											// props file from FRAM
		if (newProps.exists() && newProps.canRead()) {
			int attempt = 0;
			int maxAttempt = 4; 		// retry up to 4 times after the first attempt
			long delay_millis = 200; 	// with a fixed wait between attempts
			int bufferSize = 2048; 		// read file in 2K chunks
			int read = 0;
			// A successful copy breaks out with attempt at most 4. Only five failed attempts leave
			// attempt at 5, which is the case the check below reports on stderr without throwing.
			for (attempt = 0; attempt <= maxAttempt; attempt++) {
				try {
					InputStream in = new FileInputStream(newProps);
					OutputStream out = new FileOutputStream(props, false);
					byte[] buf = new byte[bufferSize];
					while ((read = in.read(buf)) != -1) {
						out.write(buf, 0, read);
					}
					in.close();
					out.close();
					break; // success

				} catch (Exception e) {
					try {
						Thread.sleep(delay_millis);
					} catch (InterruptedException ignored) {
					}
				}
			}
			if (attempt > maxAttempt) {
				// all attempts failed
				System.err.println("Caution: FusionReactor Archiver could not update archive properties for " + archive + " from " + newProps);
			}
		} else {
			throw new ArchiveException("Couldn't update archive " + archive.toString() + " properties from " + newProps + ": file does not exist or cannot be read. ");
		}
	}

	/**
	 * Looks only at the folders directly under the root, and deletes those with no entries left.
	 */
	public synchronized void pruneEmptyFolders() {
		File[] dateFolders = rootArchiveFolder.listFiles(new FileFilter() {
			public boolean accept( File file ) {
				return file.isDirectory();
			}
		});
		for(int i=0;i<dateFolders.length;i++) {
			if(dateFolders[i].listFiles().length==0) {
				if(!dateFolders[i].delete()) {
					log("Warning:  Could not prune empty archive folder "+dateFolders[i]);
				}
			}
		}
	}
	
	/**
	 * Any event delivered for the registered topic reruns startup. Failures are logged and not
	 * rethrown, so the event source does not see them.
	 */
	public void handleEvent(Event event) {
		// the FAC configuration was changed - the archiver can't reconfigure itself in place,
		// so it is restarted to pick up the new settings
		try {
			instance.startup();
		} catch (ArchiveException e) {
			e.printStackTrace();
			log("WARNING: Could not restart archive object: "+e.getMessage());
		}
	}


}
