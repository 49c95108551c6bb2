package com.valbevan.fusionreactor.plugin.jvmti.smap;

import com.valbevan.fusionreactor.plugin.jvmti.api.JvmtiApi;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Finds the full path of the CFML template a Lucee (or Railo) class was compiled from. Lucee names
 * its page classes "...$cf" (and their inner classes "...$cf$..."), and records the template's path
 * either in an SMAP or, as current versions do, as the class's source file name.
 */
public class FRLuceeSourceMapParser {

    private FRLuceeSourceMapParser() {
    }

    /**
     * True for class names of compiled Lucee/Railo templates.
     */
    public static boolean isLuceeClassname(String classname) {
        return classname != null && (classname.endsWith("$cf") || classname.contains("$cf$"));
    }

    /**
     * The full path of the template the class was compiled from, or null when the class is null,
     * is not a Lucee template class, or records no full path.
     */
    public static String parseFullFileNameFromClass(Class clazz) {
        if (clazz == null || !isLuceeClassname(clazz.getName())) {
            return null;
        }
        try {
            String sourceDebug = JvmtiApi.getSourceDebugExtension(clazz);
            if (sourceDebug != null && !sourceDebug.isEmpty()) {
                String fromSmap = parseFullFileName(sourceDebug);
                if (fromSmap != null) {
                    return fromSmap;
                }
            }
            String sourceFile = JvmtiApi.getSourceFileName(clazz);
            if (sourceFile != null && (sourceFile.indexOf('/') != -1 || sourceFile.indexOf('\\') != -1)) {
                return sourceFile;
            }
        } catch (UnsatisfiedLinkError e) {
            // no native library: nothing known beyond the class name
        }
        return null;
    }

    /**
     * The path (or, without one, the name) of the first file of the SMAP's stratum, or null when
     * the SMAP cannot be parsed or names no file.
     */
    public static String parseFullFileName(String smap) {
        try {
            SourceMap sourceMap = new SourceMapParser(smap).parse();
            StratumSection stratum = sourceMap.getStratum();
            if (stratum == null || stratum.getFileSection() == null) {
                return null;
            }
            // the file of the first mapped line is the template itself; included files follow it
            FileSectionEntry first = null;
            if (stratum.getLineSection() != null) {
                Iterator<LineSectionEntry> lines = stratum.getLineSection().iterator();
                if (lines.hasNext()) {
                    first = stratum.getFileSection().get(lines.next().getFileId());
                }
            }
            if (first == null) {
                List<String> names = stratum.getFileSection().getFilenames();
                return names.isEmpty() ? null : names.get(0);
            }
            return first.getSourcePath() != null ? first.getSourcePath() : first.getSourceName();
        } catch (IOException e) {
            return null;
        }
    }
}
