/*
 * Declares the service that holds archives under a root directory: listing archives, looking them
 * up by name, adding, deleting and purging them, and reporting sizes and the retention strategy.
 * Many of its methods declare ArchiveException.
 */
package com.valbevan.fusionreactor.capi.archiver;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * The archiver that manages the archives stored on disk under the root archive directory.<br>
 * Most operations on an archive should occur by using the getter/setter on {@link IArchive}.<br>
 */
public interface IArchiver {
    /**
     * The PROPS_ keys are fixed strings; span start and end each have an epoch key and a human
     * key.
     */
    String PROPS_SOURCE = "source";
    String PROPS_COMMENT = "comment";
    String PROPS_CREATED = "created";
    String PROPS_CREATED_STRING = "created_string";
    String PROPS_SOURCEFILE = "sourcefile";
    String PROPS_INHIBIT_PURGE = "purgeinhibit";
    String PROPS_FRAM_ARCHIVE_PROPERTIES = "framprops";
    String PROPS_SPAN_START_EPOCH = "span.start.epoch";
    String PROPS_SPAN_START_HUMAN = "span.start.human";
    String PROPS_SPAN_END_EPOCH = "span.end.epoch";
    String PROPS_SPAN_END_HUMAN = "span.end.human";

    void clear();

    void startup() throws ArchiveException;

    File getRoot();

    List<IArchive> getAll() throws ArchiveException;

    List<IArchive> getAll(String subDirectory) throws ArchiveException;

    List<IArchive> getAllPurgable() throws ArchiveException;

    IArchive getArchive(String name) throws ArchiveException;

    boolean isPurgeActive();

    void setPurgeActive(boolean purgeActive);

    void purgeImmediate() throws ArchiveException;

    void purge() throws ArchiveException;

    void updateProperties(IArchive archive) throws ArchiveException;

    /**
     * Overloaded with delete(File) below; both report their result as a boolean.
     */
    boolean delete(IArchive archive);

    void computeArchiveSizes() throws ArchiveException;

    Date getSizingRefreshDate();

    long getTotalArchiveSize();

    long getHousekeepingArchiveSize();

    boolean isPurgeEnabled();

    IArchive getArchiveNoCache(String name) throws ArchiveException;

    String getRetentionStrategyName();

    String getRetentionStrategyValue();

    File getArchiveFile(String fileName);

    boolean delete(File object);

    File getArchiveSystemFolder();

    /**
     * Two forms of put: one takes a ready IArchive, the other builds one from a file, mode string,
     * name, date, purge-inhibit flag and span bounds.
     */
    IArchive put(IArchive archive) throws ArchiveException;

    IArchive put(File file, String mode_framed, String name, Date date, boolean purgeInhibit, long spanStart, long spanEnd) throws ArchiveException;

    IArchive getByArchivedName(String source, String archivedName) throws ArchiveException;

}
