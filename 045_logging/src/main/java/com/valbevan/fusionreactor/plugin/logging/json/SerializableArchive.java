/*
 * Adapts archiver archives for the JSON sent to the viewer page: each archive becomes an object
 * named "archive" holding its file name as uuid, its time span and its log file names. The span is
 * itself a nested CustomSerializable named "period", and toSerializable converts a whole map of
 * archives into such objects.
 */
package com.valbevan.fusionreactor.plugin.logging.json;

import com.valbevan.fusionreactor.capi.archiver.IArchive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The archive that will be passed to the js to render the different archives
 */
public class SerializableArchive extends CustomSerializable {
    private static final String NAME = "archive";
    private static final String SPAN = "span";
    private static final String UUID = "uuid";
    private static final String LOG_FILES = "logs";

    private final Collection<String> logFiles;
    private SerializableArchiveSpan archiveSpan;
    private String uuid;

    public SerializableArchive(IArchive archive, Collection<String> logFiles) {
        super(NAME);
        this.logFiles = logFiles;
        this.archiveSpan = new SerializableArchiveSpan(archive.getSpanStart(), archive.getSpanEnd());
        // The uuid is the archive file's name, not a generated identifier.
        this.uuid = archive.getArchive().getName();
    }

    /**
     * List order follows the map's iteration order; ArchiveViewerPage passes a HashMap, so the
     * order is not that of getAll.
     */
    public static List<SerializableArchive> toSerializable(Map<IArchive, Collection<String>> logListFiles) {
        List<SerializableArchive> list = new ArrayList<>();
        for (Map.Entry<IArchive, Collection<String>> entry : logListFiles.entrySet()) {
            list.add(new SerializableArchive(entry.getKey(), entry.getValue()));
        }
        return list;
    }

    @Override
    protected Map<String, Object> getAttribs() {
        // LinkedHashMap keeps the keys in insertion order: uuid, span, logs.
        Map<String, Object> attrib = new LinkedHashMap<>();
        attrib.put(UUID, uuid);
        attrib.put(SPAN, archiveSpan);
        attrib.put(LOG_FILES, logFiles);
        return attrib;
    }

    public static class SerializableArchiveSpan extends CustomSerializable {
        private static final String NAME = "period";
        private static final String START = "start";
        private static final String END = "end";
        private final long start;
        private final long end;

        /**
         * Private constructor: only the enclosing class creates spans, from the archive's start
         * and end values.
         */
        private SerializableArchiveSpan(long start, long end) {
            super(NAME);
            this.start = start;
            this.end = end;
        }

        @Override
        protected Map<String, Object> getAttribs() {
            Map<String, Object> attribs = new LinkedHashMap<>();
            attribs.put(START, start);
            attribs.put(END, end);
            return attribs;
        }
    }
}
