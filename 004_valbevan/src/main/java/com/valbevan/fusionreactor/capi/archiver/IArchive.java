/*
 * Describes one archive on disk as a set of properties: source and source file, comment, creation
 * date and timezone, span start and end, mode, targets, history entries, and flags for purging,
 * remote storage, crash recovery and transfer errors. Setters change these values.
 * updateProperties is the one member declared to throw ArchiveException.
 */
package com.valbevan.fusionreactor.capi.archiver;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * An archive, represented by the collection of files that form it on disk.<br>
 * Most operations on an IArchive should occur by using the getter/setter on this interface.<br>
 */
public interface IArchive {

    /**
     * A raw Hashtable, so any map returned rejects null keys and values.
     */
    Hashtable customProperties();

    boolean archiveExists();

    long getArchiveLength();

    String getLengthBytes();

    String getLengthMb();

    File getArchive();

    void setArchive(File archive);

    String getSource();

    String getComment();

    String getTimezone();

    void setTimezone(String timezone);

    Date getCreated();

    void setCreated(Date created);

    File getSourceFile();

    boolean isPurgable();

    void setWriteProperties(boolean writeProperties);

    boolean isAllowedWriteProperties();

    String getFramArchiveProperties();

    boolean getTransferException();

    void addHistoryEntry(String name, String value);

    void addHistoryEntryRaw(String name, String value);

    boolean isInhibitPurge();

    void setInhibitPurge(boolean inhibitPurge);

    void setTransferException(boolean transferException);

    /**
     * Typed as LinkedHashMap, so the returned map iterates in insertion order.
     */
    LinkedHashMap getHistoryEntries();

    List getTargets();

    void setTargets(List targets);

    /**
     * The mode exists both as a short here and as a string through getMode and setMode.
     */
    void setFramMode(short m);

    short getFramMode();

    String serialize();

    String getMode();

    void setMode(String m);

    void updateProperties() throws ArchiveException;

    void setSource(String source);

    void setSourceFile(File sourceFile);

    boolean getCrashRecovery();

    void setCrashRecovery(boolean crashRecovery);

    long getSpanStart();

    long getSpanEnd();

    void setRemoteFile(String remoteFile);

    void setComment(String comment);

    boolean isRemote();

    String getRemoteFile();

    void setRemote(boolean r);

    void clearLifecycleTimes();

    void setHistoryEntries(LinkedHashMap historyEntries);

    String getPropertiesFile();

    void setFramProperties(String props);

    String decodeMode();

}
