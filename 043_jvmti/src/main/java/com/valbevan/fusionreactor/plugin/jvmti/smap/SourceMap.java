package com.valbevan.fusionreactor.plugin.jvmti.smap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A parsed SMAP (JSR-45 SourceDebugExtension). Lookups use the default stratum named in the
 * header, or the first stratum when that one is not present.
 */
public class SourceMap {

    private final String outputFilename;
    private final String defaultStratum;
    private final List<StratumSection> strata = new ArrayList<StratumSection>();

    public SourceMap(String outputFilename, String defaultStratum) {
        this.outputFilename = outputFilename;
        this.defaultStratum = defaultStratum;
    }

    public String getOutputFilename() {
        return outputFilename;
    }

    public String getDefaultStratumName() {
        return defaultStratum;
    }

    public void addStratum(StratumSection stratum) {
        strata.add(stratum);
    }

    public List<StratumSection> getStrata() {
        return strata;
    }

    /**
     * The stratum used for the lookups, or null when the SMAP holds none.
     */
    public StratumSection getStratum() {
        for (StratumSection stratum : strata) {
            if (stratum.getName().equals(defaultStratum)) {
                return stratum;
            }
        }
        return strata.isEmpty() ? null : strata.get(0);
    }

    /**
     * The source names of the files in the stratum.
     */
    public List<String> getFilenames() {
        StratumSection stratum = getStratum();
        if (stratum == null || stratum.getFileSection() == null) {
            return new ArrayList<String>();
        }
        return stratum.getFileSection().getFilenames();
    }

    /**
     * The generated line ranges that a line of the named source file maps to, in the order of the
     * line section. The name may be the file's source name or its source path.
     */
    public List<SourceMapLineStartEnd> map(String filename, int lineNumber) {
        List<SourceMapLineStartEnd> result = new ArrayList<SourceMapLineStartEnd>();
        StratumSection stratum = getStratum();
        if (stratum == null || stratum.getFileSection() == null || stratum.getLineSection() == null) {
            return result;
        }
        FileSection files = stratum.getFileSection();
        for (Iterator<LineSectionEntry> it = stratum.getLineSection().iterator(); it.hasNext(); ) {
            LineSectionEntry entry = it.next();
            FileSectionEntry file = files.get(entry.getFileId());
            if (file != null && file.matches(filename)) {
                SourceMapLineStartEnd range = entry.mapInputLine(lineNumber);
                if (range != null) {
                    result.add(range);
                }
            }
        }
        return result;
    }

    /**
     * The source file and line a generated line comes from (the first line section entry that
     * covers it), or null when no entry covers it.
     */
    public SourceMapLookup lookup(int outputLineNumber) {
        StratumSection stratum = getStratum();
        if (stratum == null || stratum.getFileSection() == null || stratum.getLineSection() == null) {
            return null;
        }
        FileSection files = stratum.getFileSection();
        for (Iterator<LineSectionEntry> it = stratum.getLineSection().iterator(); it.hasNext(); ) {
            LineSectionEntry entry = it.next();
            int inputLine = entry.lookupOutputLine(outputLineNumber);
            if (inputLine != -1) {
                FileSectionEntry file = files.get(entry.getFileId());
                if (file != null) {
                    return new SourceMapLookup(file.getSourceName(), file.getSourcePath(), inputLine);
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "SourceMap:" + outputFilename + " " + strata;
    }
}
