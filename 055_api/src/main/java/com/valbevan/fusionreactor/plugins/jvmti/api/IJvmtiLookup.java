package com.valbevan.fusionreactor.plugins.jvmti.api;

import java.util.Map;

/**
 * Resolves source file names, file contents and line locations for loaded classes.
 */
public interface IJvmtiLookup {

    String getSourceFileName(Class cls);

    String loadFile(String filepath, String xpath);

    Map<Integer, Boolean> getLocationsForFile(String sourcePath);

    /**
     * Like {@link #getLocationsForFile(String)}, for a file whose full path is known as well (a
     * CFML template): a breakpoint installed in that file reports the state of that location.
     */
    Map<Integer, Boolean> getLocationsForFile(String sourcePath, String fullFileName);
}
