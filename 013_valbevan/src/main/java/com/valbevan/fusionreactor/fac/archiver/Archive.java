/*
 * Holds the metadata for one archive file (source, comment, created date, timezone, lifecycle
 * mode, transfer flags, target URLs and a dated history) and saves it through the Archiver as a
 * table of custom properties. The package constructor takes that table and decodes it into fields
 * with setCustomProperties, while the String constructor rebuilds only the history from text
 * produced by serialize. Setters for the core fields push the change at once with
 * updatePropertiesUnsafe. Setters for lifecycle fields first encode every field back into the
 * table with writeCustomProperties, which needs the archive file to exist on disk.
 */
package com.valbevan.fusionreactor.fac.archiver;

import com.valbevan.fusionreactor.capi.archiver.IArchive;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.service.FusionReactorService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

/**
 * A File Archive
 * 
 */
public class Archive implements IArchive, Serializable {

	private String source;
	private String comment;
	private Date created;
	private File archive;

	private File sourceFile;
	private boolean inhibitPurge = false;
	/**
	 * Decoded from and encoded to the fac.fram.mode custom property as a decimal short.
	 */
	private short framMode = 0;

	private String tzString;
	private String framArchiveProperties;

	/**
	 * Saved only as the recovery custom property, and only while true.
	 */
	private boolean crashRecovery = false;

	// The epoch bounds of the logs the archive holds, read from and written to its properties
	// (IArchiver.PROPS_SPAN_START_EPOCH, PROPS_SPAN_END_EPOCH); 0 when the archive has none.
	long spanStart;
	long spanEnd;

	private transient String sourcePropertiesFile;

	/**
	 * Transient, so Java deserialization leaves it false; it is read back through
	 * isAllowedWriteProperties and is not checked anywhere else in this class.
	 */
	transient boolean writeProperties = true;

	/**
	 * The package constructor replaces this with the caller's table itself, so later writes here
	 * change that same table.
	 */
	private Hashtable customProperties = new Hashtable();

	/**
	 * Package level constructor
	 * 
	 */
	Archive(File archive, File sourceFile, String source, String comment, Date created, Hashtable customProperties, Archiver archiver, boolean inhibitPurge, String tzString , String framProperties
	) {

		super();

		this.archive = archive;
		this.sourceFile = sourceFile;
		this.source = source;
		this.comment = comment;
		this.created = created;
		this.customProperties = customProperties;
		this.archiver = archiver;
		this.inhibitPurge = inhibitPurge;
		this.tzString = tzString;

		// A null or empty value leaves framArchiveProperties null.
		if (framProperties != null && !framProperties.equals("")) {
			this.framArchiveProperties = framProperties;
		}

		// Must run after customProperties is assigned, because it reads mode, flags, targets and
		// history out of that table.
		setCustomProperties();

	}

	/**
	 * Transient, so Java deserialization leaves it null; the String constructor takes it from
	 * Archiver.instance() instead.
	 */
	private final transient Archiver archiver;

	/**
	 * Parses Properties text in the form serialize writes, but only Source, Comment, Timezone,
	 * Archive, SourceFile and the history entries are restored; other custom keys are read only to
	 * find history.
	 */
	public Archive(String propertyData, boolean allowPropertiesWrite) {
		archiver = Archiver.instance();
		Properties p = new Properties();
		this.writeProperties = allowPropertiesWrite;	

		try {
			p.load(new ByteArrayInputStream(propertyData.getBytes()));
		} catch (IOException x) {
			x.printStackTrace();
			// On a load failure the object is left with every text and file field null.
			return;
		}

		this.source = p.getProperty("Source");
		this.comment = p.getProperty("Comment");
		this.tzString = p.getProperty("Timezone");
		// The Archive and SourceFile keys must be present, since new File rejects a null path.
		this.archive = new File(p.getProperty("Archive"));
		this.sourceFile = new File(p.getProperty("SourceFile"));
		Map historyPairs = new LinkedHashMap();
		Map target_customProperties = new LinkedHashMap();

		// serialize stores each custom property as a pair, Custom.N.name holding the original key
		// and Custom.N.value its value. Here only pairs whose name is a history key are used, and
		// they are grouped by history index.
		Iterator customKeyIterator = p.entrySet().iterator();
		while (customKeyIterator.hasNext()) {
			Map.Entry cEntry = (Map.Entry) customKeyIterator.next();
			String cKey = (String) cEntry.getKey();
			String cValue = (String) cEntry.getValue();
			if (isCustomKey(cKey)) {
				// For example, the key Custom.5.name gives 5, and the value is then read from
				// Custom.5.value.
				int x = getCustomKeyIndex(cKey);
				String value = p.getProperty("Custom." + x + ".value");
				if (isHistoryKey(cValue)) {
					Integer i = getHistoryKeyIndex(cValue);
					NVPair nvp = (NVPair) historyPairs.get(i);
					if (nvp == null) {
						nvp = new NVPair();
					}
					// A .dts entry supplies the timestamp (NVPair name) and any other history key
					// supplies the text (NVPair value). Both entries for one history index land in
					// the same NVPair.
					boolean dts = isHistoryKeyDateTimeStamp(cValue);
					if (dts) {
						nvp.setName(value);
					} else {
						nvp.setValue(value);
					}
					historyPairs.put(i, nvp);
				}
			}

		}

		List pairs = new ArrayList(historyPairs.values());
		// The N in Custom.N follows Hashtable order, so the pairs are sorted by parsed timestamp
		// to get back chronological order. Every history index must have a numeric .dts entry, or
		// parseLong fails here.
		Collections.sort(pairs, new Comparator() {
			public int compare(Object o1, Object o2) {
				long first = Long.parseLong(((NVPair) o1).getName());
				long second = Long.parseLong(((NVPair) o2).getName());

				return (first < second ? -1 : (first > second ? 1 : 0));// Ascending
			}

		});
		Iterator entries = pairs.iterator();
		while (entries.hasNext()) {
			NVPair entry = (NVPair) entries.next();
			// Inserted in sorted order, so the LinkedHashMap iterates oldest first.
			historyEntries.put(new Date(Long.parseLong(entry.getName())),
					(String) entry.getValue());
		}
	}

	private static final boolean isCustomNameKey(String key) {
		return key.endsWith(".name");
	}

	private static final Integer getHistoryKeyIndex(String value) {
		// Skips the 12 characters of "fac.history."; for example, "fac.history.3.dts" gives 3.
		return Integer.valueOf(value.substring(12, value.lastIndexOf(".")));
	}

	private static final Integer getCustomKeyIndex(String key) {
		// Skips the 7 characters of "Custom."; for example, "Custom.12.name" gives 12.
		return Integer.valueOf(key.substring(7, key.lastIndexOf(".")));
	}

	private static final boolean isHistoryKeyDateTimeStamp(String value) {
		return value.endsWith(".dts");
	}

	private static final boolean isCustomKey(String key) {
		return key.startsWith("Custom.") && key.endsWith(".name");
	}

	private static final boolean isHistoryKey(String key) {
		// The count key shares the prefix but holds no entry, so it is excluded.
		return key.startsWith("fac.history.") && !key.equals(CP_KEY_HISTORY_COUNT);
	}

	private static final boolean isHistoryKeyText(String key) {
		return key.endsWith(".text");
	}

	public String serialize() {
		Properties p = new Properties();
		// Source, comment and timezone must be non-null, because Properties, as a Hashtable,
		// rejects null values.
		p.setProperty("Source", this.source);
		p.setProperty("Comment", this.comment);
		p.setProperty("Timezone", this.tzString);
		p.setProperty("Archive", this.archive.getPath().toString());
		p.setProperty("SourceFile", this.archive.getPath().toString());

		// write history and custom props
		this.writeCustomPropertiesUnsafe();
		int count = 0;
		Map hm = this.customProperties();
		Iterator i = hm.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry entry = (Map.Entry) i.next();
			// Values are written with toString, so URL targets become their text form.
			p.setProperty("Custom." + count + ".name", (String) entry.getKey());
			p.setProperty("Custom." + count + ".value", entry.getValue()
					.toString());

			count++;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		try {
			p.store(baos, null);
		} catch (IOException x) {
			x.printStackTrace();
		}

		return baos.toString();
	}

	/**
	 * Returns a <code>Map</code> containing the custom property keys and
	 * values of this archive.
	 * 
	 * @return the custom properties
	 */
	public Hashtable customProperties() {
		return this.customProperties;
	}

	/**
	 * Updates the stored properties through the archiver, should be called for
	 * this instance if the <code>Map</code> in <code>customProperties</code>
	 * is modified.
	 * 
	 * @throws ArchiveException
	 */
	public void updateProperties() throws ArchiveException {
		this.archiver.updateProperties(this);
	}

	/**
	 * ArchiveException is dropped here, so the setters that call this give no sign of a failed
	 * save.
	 */
	public void updatePropertiesUnsafe() {
		try {
			this.archiver.updateProperties(this);
		} catch (ArchiveException ae) {
		}
	}

	public boolean archiveExists() {
		return this.archive.exists();
	}

	public long getArchiveLength() {
		// File.length returns 0 for a missing file, so both size strings then show zero.
		return this.archive.length();
	}

	private static final DecimalFormat bFormatter = new DecimalFormat(
			"###,###,###,##0");
	private static final DecimalFormat mbFormatter = new DecimalFormat(
			"###,###,##0.00");

	public String getLengthBytes() {
		// DecimalFormat is not thread-safe, so each shared static formatter is locked while in
		// use.
		synchronized (Archive.bFormatter) {
			return Archive.bFormatter.format(this.getArchiveLength()) + "B";
		}
	}

	public String getLengthMb() {
		synchronized (Archive.mbFormatter) {
			// For example, 1572864 bytes gives 1572864 / 1048576 = 1.5, shown as "1.50MB".
			return Archive.mbFormatter.format(this.getArchiveLength()
					/ (float) (1024 * 1024))
					+ "MB";
		}
	}

	public static final String RECOVERY_PROPERTY = "recovery";

	/**
	 * @return Returns the archive.
	 */
	public File getArchive() {
		return archive;
	}

	/**
	 * @param archive
	 *            The archive to set.
	 */
	public void setArchive(File archive) {
		this.archive = archive;
		this.updatePropertiesUnsafe();
	}

	/**
	 * @return Returns the source.
	 */
	public String getSource() {
		return source;
	}

	/**
	 * @param source
	 *            The source to set.
	 */
	public void setSource(String source) {
		this.source = source;
		this.updatePropertiesUnsafe();
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
		this.updatePropertiesUnsafe();
	}

	public String getTimezone() {
		return tzString;
	}

	public void setTimezone(String timezone) {
		this.tzString = timezone;
		this.updatePropertiesUnsafe();
	}

	/**
	 * @return Returns the created.
	 */
	public Date getCreated() {
		return created;
	}

	/**
	 * @param created
	 *            The created to set.
	 */
	public void setCreated(Date created) {
		this.created = created;
		this.updatePropertiesUnsafe();
	}

	/**
	 * @return Returns the sourceFile.
	 */
	public File getSourceFile() {
		return sourceFile;
	}

	/**
	 * @param sourceFile
	 *            The sourceFile to set.
	 */
	public void setSourceFile(File sourceFile) {
		this.sourceFile = sourceFile;
		this.updatePropertiesUnsafe();
	}

	public boolean isInhibitPurge() {
		return inhibitPurge;
	}

	public void setInhibitPurge(boolean value) {
		this.inhibitPurge = value;
		this.updatePropertiesUnsafe();
	}

	public boolean isPurgable() {
		return !inhibitPurge;
	}

	@Override
	public String toString() {
		return "Archive [source=" + source + ", comment=" + comment
				+ ", created=" + created + ", archive=" + archive
				+ ", sourceFile=" + sourceFile + ", timzone=" + tzString
				+ ", historyEntries=" + historyEntries + "]";
	}

	public String decodeMode() {
		return decodeMode(mode);
	}

	/**
	 * Maps a known mode constant to a display label. Null gives "Unknown", and any other string is
	 * returned unchanged.
	 */
	public static String decodeMode(String tmpMode) {

		if (tmpMode == null) {
			return "Unknown";
		} else if (tmpMode.equals(MODE_STANDALONE)) {
			return "Generated Locally";
		} else if (tmpMode.equals(MODE_STANDALONE_REMOTEZIP)) {
			return "Generated Locally (Processed by FRAM)";
		} else if (tmpMode.equals(MODE_FALLBACK)) {
			return "Fallback";
		} else if (tmpMode.equals(MODE_FRAM_IN_REF)) {
			return "Injected via FR/REST";
		} else if (tmpMode.equals(MODE_FRAM_IN_JUMBO)) {
			return "Injected via FR/REST (File Transffered)";
		} else if (tmpMode.equals(MODE_FRAM_IN_FRAMZIP)) {
			return "Injected via FR/REST (Processed by FRAM)";
		} else {
			return tmpMode;
		}

	}

	/**
	 * Stays standalone unless the fac.lc.mode custom property overrides it.
	 */
	private String mode = MODE_STANDALONE;
	private Date lcQueueComplete = null;
	private boolean facException = false;
	private boolean remote = false;
	/**
	 * Maps each entry Date to its text. Entries added in the same millisecond share a key, so the
	 * later one replaces the earlier.
	 */
	private LinkedHashMap historyEntries = new LinkedHashMap();

	private static final String CP_KEY_HISTORY_COUNT = "fac.history.count";
	private static final String CP_KEY_HISTORY_DTS = "fac.history.{n}.dts";
	private static final String CP_KEY_HISTORY_TEXT = "fac.history.{n}.text";

	private static final String CP_KEY_LC_COMPLETED = "fac.lc.queue.complete";

	private static final String SER_KEY_ORIGINAL_FILENAME = "fac.archive.original";
	private static final String SER_KEY_DISK_FILENAME = "fac.archive.disk";
	private static final String SER_KEY_DTS_CREATED = "fac.archive.created";
	private static final String SER_KEY_SOURCE = "fac.archive.source";
	private static final String SER_KEY_COMMENT = "fac.archive.comment";
	private static final String SER_KEY_TIMEZONE = "fac.archive.timezone";

	// Custom properties
	private static final String CP_KEY_FAC_EXCEPTION = "fac.archive.exception";
	private static final String CP_KEY_REMOTE_FILE = "fac.remote_file";
	private static final String CP_KEY_LC_MODE = "fac.lc.mode";
	private static final String CP_KEY_TARGET = "fac.target.{n}";
	private static final String CP_KEY_FRAM_MODE = "fac.fram.mode";

	String remoteFile = null;
	public static final String MODE_STANDALONE = "standalone";
	public static final String MODE_FALLBACK = "fallback";
	public static final String MODE_FRAM_IN_REF = "fram-in-ref";
	public static final String MODE_FRAM_IN_JUMBO = "fram-in-jumbo";
	public static final String MODE_FRAM_IN_FRAMZIP = "fram-in-zipped";
	public static final String MODE_STANDALONE_REMOTEZIP = "standalone-remote-zipped";

	public static final String HISTORY_DELIMITER = "_,_";

	private synchronized void setCustomProperties() {

		// Only the exact string "true" sets the flag; any other stored value leaves it false.
		if (customProperties().containsKey(CP_KEY_FAC_EXCEPTION)) {
			this.facException = ((String) customProperties().get(
					CP_KEY_FAC_EXCEPTION)).equals("true");
		}

		if (customProperties().containsKey(CP_KEY_REMOTE_FILE)) {
			this.remoteFile = (String) customProperties().get(CP_KEY_REMOTE_FILE);
		}

		if (customProperties().containsKey(CP_KEY_LC_MODE)) {
			this.mode = (String) customProperties().get(CP_KEY_LC_MODE);
		}
		
		if (customProperties().containsKey(CP_KEY_FRAM_MODE)) {
			// A stored value that is not a decimal short throws NumberFormatException out of the
			// constructor.
			this.framMode = Short.parseShort((String) customProperties().get(CP_KEY_FRAM_MODE));
		}

		Iterator keys = customProperties().keySet().iterator();
		targets = new ArrayList();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			// Targets are collected in Hashtable key order, not by their index. Malformed URLs are
			// printed and skipped.
			if (key.startsWith("fac.target.")) {
				try {
					targets.add(new URL((String) customProperties().get(key)));
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
		}

		// History helpers
		if (customProperties().containsKey(CP_KEY_HISTORY_COUNT)) {
			// Indices from 0 to count minus 1 with no .dts entry are skipped, and the text may be
			// null.
			int count = Integer.parseInt((String) customProperties().get(
					CP_KEY_HISTORY_COUNT));

			for (int i = 0; i < count; i++) {
				Object val = customProperties().get(
						CP_KEY_HISTORY_DTS.replaceFirst("\\{n\\}",
								String.valueOf(i)));
				if (val != null) {
					Date dts = new Date(Long.parseLong((String) val));
					String text = (String) customProperties().get(
							CP_KEY_HISTORY_TEXT.replaceFirst("\\{n\\}",
									String.valueOf(i)));

					historyEntries.put(dts, text);
				}
			}
		}
	}

	private synchronized void writeCustomProperties() throws ArchiveException {
		// This is unchecked, so the Unsafe wrapper, which catches only ArchiveException, lets it
		// through to the caller.
		if (!this.archiveExists()) {
			throw new IllegalStateException("Archive does not exist: "
					+ this.getArchive());
		}

		customProperties().put(CP_KEY_FAC_EXCEPTION,
				String.valueOf(getTransferException()));
		// A null remote file leaves any value already stored under this key in place.
		if (getRemoteFile() != null) {
			customProperties().put(CP_KEY_REMOTE_FILE, getRemoteFile());
		}
		customProperties().put(CP_KEY_LC_MODE, String.valueOf(getMode()));
		customProperties().put(CP_KEY_FRAM_MODE, String.valueOf(getFramMode()));
		if (getCrashRecovery()) {
			customProperties().put(RECOVERY_PROPERTY,
					String.valueOf(getCrashRecovery()));
		}

		// All old target keys are removed first, so a shorter list leaves no leftovers. For
		// example, going from 3 targets to 1 removes entries 0 to 2 and then writes only entry 0.
		Iterator keys = customProperties().keySet().iterator();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			if (key.startsWith("fac.target.")) {
				keys.remove();
			}
		}
		// targets is null after the String constructor or Java deserialization; in that case no
		// target keys are written.
		if (targets != null) {
			for (int i = 0; i < targets.size(); i++) {
				customProperties().put(
						CP_KEY_TARGET.replaceFirst("\\{n\\}",
								String.valueOf(i)), targets.get(i));
			}
		}

		// Removes every fac.history key, the count included, before rewriting 0 to n minus 1 in
		// the map's iteration order.
		keys = customProperties().keySet().iterator();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			if (key.startsWith("fac.history.")) {
				keys.remove();
			}
		}
		// Write History Entries
		customProperties().put(CP_KEY_HISTORY_COUNT,
				String.valueOf(historyEntries.size()));
		Iterator dates = historyEntries.keySet().iterator();
		int i = 0;
		while (dates.hasNext()) {
			Date dts = (Date) dates.next();

			customProperties().put(
					CP_KEY_HISTORY_DTS.replaceFirst("\\{n\\}",
							String.valueOf(i)), String.valueOf(dts.getTime()));

			Object text = historyEntries.get(dts);
			customProperties().put(
					CP_KEY_HISTORY_TEXT.replaceFirst("\\{n\\}",
							String.valueOf(i)), text);
			i++;
		}
		// Pushes the rebuilt table through the archiver; any ArchiveException goes back to the
		// caller.
		this.updateProperties();
	}

	public void addHistoryEntry(String server, String entry) {
		// Builds "name_,_server_,_entry" from the configured name, the server and the entry text,
		// and keys it by the current time.
		String message = FusionReactor.configuration.getStringValue("name") + Archive.HISTORY_DELIMITER;
		message += server + Archive.HISTORY_DELIMITER;
		message += entry;
		this.historyEntries.put(new Date(),message);
		writeCustomPropertiesUnsafe();

	}
	
	public void addHistoryEntryRaw(String key, String message) {
		// The key must be a decimal epoch-millisecond string, or parseLong throws
		// NumberFormatException.
		this.historyEntries.put(new Date(Long.parseLong(key)), message);
		writeCustomPropertiesUnsafe();

	}

	/**
	 * Logs an ArchiveException, with its detail at FINEST, instead of passing it on.
	 */
	private void writeCustomPropertiesUnsafe() {
		try {
			writeCustomProperties();
		} catch (ArchiveException ae) {
			FusionReactor.log("Error while writing custom properties. Error: " + ae.getMessage());
			FusionReactorService.logService.log(Level.FINEST, ae);
		}
	}

	/**
	 * 
	 * @return Lifecycle mode the archive was processed in.
	 */
	public String getMode() {
		return this.mode;
	}

	/**
	 * Set the lifecycle mode the archive was processed in.
	 * 
	 */
	public void setMode(String modeString) {
		this.mode = modeString;
		writeCustomPropertiesUnsafe();
	}

	/**
	 * 
	 * @return True if an exception occured during transfer.
	 */
	public boolean getTransferException() {
		return this.facException;
	}

	/**
	 * Set to true if an exception occured during transfer.
	 * 
	 */
	public void setTransferException(boolean exception) {
		this.facException = exception;
		writeCustomPropertiesUnsafe();
	}

	public LinkedHashMap getHistoryEntries() {
		return this.historyEntries;
	}

	@Override
    public boolean equals(Object obj) {
		// Two archives are equal when their archive File objects are equal, whatever their other
		// fields hold.
		if (obj instanceof Archive) {
			Archive check = (Archive) obj;

			if (check.getArchive().equals(this.getArchive())) {
				return true;
			}

		}
		return false;
	}

	public boolean isRemote() {
		return remote;
	}

	public void setRemote(boolean isRemote) {
		this.remote = isRemote;
		writeCustomPropertiesUnsafe();
	}

	public void clearLifecycleTimes() {
		// Changes only this instance; nothing is written to the properties.
		lcQueueComplete = null;
	}

	public void setHistoryEntries(LinkedHashMap lastMap) {
		// Replaces the map without saving it; the new entries are stored on the next
		// custom-property write.
		historyEntries = lastMap;
	}

	public void setRemoteFile(String remoteFile) {
		this.remoteFile = remoteFile;
		writeCustomPropertiesUnsafe();
	}

	public String getRemoteFile() {
		return remoteFile;
	}

	public void setWriteProperties(boolean writeProperties) {
		this.writeProperties = writeProperties;
	}

	public boolean isAllowedWriteProperties() {
		return this.writeProperties;
	}

	/**
	 * Transient, so Java deserialization resets it to null; writeCustomProperties stores each
	 * entry as fac.target.N.
	 */
	private transient List targets;

	public List getTargets() {
		return targets;
	}

	public void setTargets(List targets) {
		this.targets = targets;
		writeCustomPropertiesUnsafe();
	}

	public void setFramMode(short framMode) {
		this.framMode = framMode;
		writeCustomPropertiesUnsafe();
	}

	public short getFramMode() {
		return framMode;
	}

	public String getPropertiesFile() {
		// For example, /data/x.zip gives /data/x.zip.__PROPS.
		return getArchive().getPath() + ".__PROPS";
	}

	public void setFramProperties(String framArchiveProps) {
		this.framArchiveProperties = framArchiveProps;
		writeCustomPropertiesUnsafe();
	}

	public String getFramArchiveProperties() {
		return framArchiveProperties;
	}

	public long getSpanStart() {
		return spanStart;
	}

	public long getSpanEnd() {
		return spanEnd;
	}

	public boolean getCrashRecovery() {
		return this.crashRecovery;
	}

	public void setCrashRecovery(boolean crashRecovery) {
		// Once stored, the recovery key is not removed by writing false.
		this.crashRecovery = crashRecovery;
		writeCustomPropertiesUnsafe();
	}

}
