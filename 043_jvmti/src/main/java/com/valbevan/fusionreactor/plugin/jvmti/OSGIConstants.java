/*
 * Adds property key strings for enabling, triggering and locating by file, line, class, field or
 * method to the inherited OSGi framework constants.
 */
package com.valbevan.fusionreactor.plugin.jvmti;

import org.osgi.framework.Constants;

public interface OSGIConstants extends Constants {
	public static final String ENABLED = "enabled";
	public static final String TRIGGER = "trigger";
	public static final String FILENAME = "filename";
	public static final String LINE_NUMBER = "linenumber";
	public static final String CLASS_NAME = "classname";
	public static final String FIELD_NAME = "fieldname";
	public static final String METHOD_NAME = "methodname";

}
