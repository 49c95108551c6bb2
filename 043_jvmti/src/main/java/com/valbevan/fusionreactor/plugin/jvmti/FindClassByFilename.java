/*
 * Collects classes whose source file matches a searched filename. Three checks are tried in order:
 * the last path component of the class's recorded source file name, then the whole recorded name,
 * and, for sources ending in _jsp.java, the file names in the source map parsed from the class's
 * SourceDebugExtension. Matches build up in a list that getMatches returns.
 */
package com.valbevan.fusionreactor.plugin.jvmti;

import com.valbevan.fusionreactor.plugin.jvmti.api.JvmtiApi;
import com.valbevan.fusionreactor.plugin.jvmti.log.Log;
import com.valbevan.fusionreactor.plugin.jvmti.smap.SourceMap;
import com.valbevan.fusionreactor.plugin.jvmti.smap.SourceMapParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FindClassByFilename implements IClassListener {
    private final String searchFilename;

    private final List<Class> found = new ArrayList<Class>();

    public FindClassByFilename(String filename) {
        this.searchFilename = filename;
    }

    @Override
    public void classFound(Class clazz) {
        String filename = JvmtiApi.getSourceFileName(clazz);
        File f = new File(filename);

        // The branches exclude each other, so one call adds a class at most once.
        if (f.getName().equals(searchFilename)) {
            found.add(clazz);
        } else if (filename.equals(searchFilename)) {
            found.add(clazz);
        } else if (filename.endsWith("_jsp.java")) {
            // deal with jsp
            String classSourceDebug = JvmtiApi.getSourceDebugExtension(clazz);
            // An empty extension carries no source map, so parsing is skipped and the class is not
            // added.
            if (!classSourceDebug.isEmpty()) {
                SourceMapParser parser = new SourceMapParser(classSourceDebug);
                try {
                    SourceMap sourceMap = parser.parse();
                    if (sourceMap.getFilenames().contains(searchFilename)) {
                        found.add(clazz);
                    }
                } catch (IOException ioe) {
                    // A parse failure only logs a warning; the class is left out and the search
                    // carries on.
                    Log.logWarning("Failed to parse SourceDebugExtension for " + clazz.getName(), ioe);
                }
            }
        }
    }

    public List<Class> getMatches() {
        return found;
    }

}
