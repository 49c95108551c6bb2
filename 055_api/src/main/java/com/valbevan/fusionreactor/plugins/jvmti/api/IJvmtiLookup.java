package com.valbevan.fusionreactor.plugins.jvmti.api;

import java.util.Map;

/**
 * Resolves source file names, file contents and line locations for loaded classes.
 */
public interface IJvmtiLookup {

    String getSourceFileName(Class cls);

    String loadFile(String filepath, String xpath);

    Map<Integer, Boolean> getLocationsForFile(String sourcePath);
}
