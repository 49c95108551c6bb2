package com.valbevan.fusionreactor.agent.transformer.mixin;

import com.valbevan.fusionreactor.agent.Agent;
import com.valbevan.fusionreactor.agent.utils.AgentManifestInfo;
import com.valbevan.fusionreactor.agent.utils.FileUtil;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.toolkit.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.mixins.fusionreactor.annotations.IMixinExcludeChecker;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads the mixin settings from system properties once, when the class loads. It also builds the
 * exclude and allow prefix sets that decide which classes may take mixins.
 */
public class MixinUtils {

	//@formatter:off
	public static final String MIXINS_WHITE_LIST_FILE = System.getProperty("fr.mixin.white.list");
	public static final String MIXINS_BLACK_LIST_FILE = System.getProperty("fr.mixin.black.list");
	/**
	 * Merging defaults to true, so a custom allow list is added to the bundled one unless this
	 * property is set to false.
	 */
	public static final boolean MIXINS_WHITE_LIST_MERGE = Boolean.valueOf(System.getProperty("fr.mixin.white.list.merge", "true"));
	public static final String MIXINS_DEFAULT_WHITE_LIST_FILE = "/mixins.csv";
	public static final Class<IMixinExcludeChecker> MIXIN_EXCLUDE_CHECKER_CLASS = IMixinExcludeChecker.class;
	/**
	 * Kept apart from the value below so that isNoMixinValidation can tell an unset property from
	 * one set to false.
	 */
	private static final boolean MIXIN_VALIDATION_SET = System.getProperty("fr.no.mixin.validation") != null;
	private static final boolean NO_MIXIN_VALIDATION = Boolean.getBoolean("fr.no.mixin.validation");
	public static final boolean USE_SYNTHETIC = Boolean.valueOf(System.getProperty("fr.mixin.use.synthetic", "true"));
	public static final boolean ALLOW_LINE_NUMBERS = Boolean.getBoolean("fr.mixin.line.numbers");
	public static final boolean DISPLAY_LINE_NUMBERS = Boolean.getBoolean("fr.mixin.display.line.numbers");
	public static final boolean MIXIN_ENABLED = Boolean.valueOf(System.getProperty("fr.mixins.enabled", "true"));
	public static final int LINE_OFFSET = Integer.getInteger("fr.mixin.line.offset", 20000);

	/**
	 * Decides classes found on neither list. When this is false, unlisted classes are excluded.
	 */
	public static final boolean MIXINS_DEFAULT_ALLOWANCE = Boolean.getBoolean("fr.mixins.allow.unknown.classes");
	//@formatter:on

	private static String ROOT;
	private static Set<String> ALLOWED_CLASSES;
	private static Set<String> EXCLUDED_CLASSES;

	static {

		// ROOT keeps the trailing separator, so "/opt/fr/agent.jar" gives "/opt/fr/". With no jar
		// path it stays empty.
		String jarPath = Agent.getJarPath();
		if(jarPath == null) {
			ROOT = "";
		} else
			ROOT = jarPath.substring(0, jarPath.lastIndexOf(File.separatorChar) + 1);

		//Load the excluded classes
		if(MIXINS_BLACK_LIST_FILE == null) {
			// If the exclude list is unset, missing or unreadable, the set is empty and no class
			// is excluded by list.
			EXCLUDED_CLASSES = Collections.emptySet();
		} else {
			InputStream file = getFileStream(MIXINS_BLACK_LIST_FILE);
			if(file == null) {
				EXCLUDED_CLASSES = Collections.emptySet();
			} else {
				Set<String> strings = readCsv(file);
				if(strings == null) {
					EXCLUDED_CLASSES = Collections.emptySet();
				} else
					EXCLUDED_CLASSES = Collections.unmodifiableSet(strings);
			}
		}

		//Load the allowed classes
		if(MIXINS_WHITE_LIST_FILE == null) {
			// A missing or unreadable custom allow list falls back to the bundled defaults rather
			// than to an empty set.
			ALLOWED_CLASSES = loadDefaultWhiteList();
		} else {
			InputStream file = getFileStream(MIXINS_WHITE_LIST_FILE);
			if(file == null) {
				ALLOWED_CLASSES = loadDefaultWhiteList();
			} else {
				Set<String> strings = readCsv(file);

				if(strings == null) {
					ALLOWED_CLASSES = loadDefaultWhiteList();
				} else if(!MIXINS_WHITE_LIST_MERGE) {
					ALLOWED_CLASSES = Collections.unmodifiableSet(strings);
				} else {
					// strings is the fresh HashSet from readCsv, so it is still mutable here and
					// the defaults can be added before it is wrapped.
					Set<String> defaultWhiteList = loadDefaultWhiteList();
					for(String item : defaultWhiteList) {
						strings.add(item);
					}
					ALLOWED_CLASSES = Collections.unmodifiableSet(strings);
				}
			}
		}

	}

	/**
	 * Counts the non-null arguments. With no arguments the count is 0.
	 */
	static int count(Object... obj) {
		int count = 0;
		for(Object o : obj) {
			if(o != null)
				count++;
		}
		return count;
	}

	static boolean onlyOne(Object... obj) {
		return count(obj) == 1;
	}

	static boolean atLeastOne(Object... obj) {
		return count(obj) >= 1;
	}

	/**
	 * Open the named class file from the management jar.
	 *
	 * @param type class to be loaded
	 * @param target classLoader to be loaded
	 * @return a stream of the class file, or null if it cannot be found
	 * @throws IOException if an exception occurs
	 */
	public static InputStream getResourceFromManagementJar(String type, ClassLoader target) throws IOException {
		ZipFile zipFile;
		try {
			// Any failure to locate or open the jar is logged at FINEST and returned as null, not
			// thrown. type is used as an entry path, so "a/b/C" looks up "a/b/C.class".
			File agentLocation = FileUtil.createInstanceLocation(ROOT);
			File jar = new File(agentLocation, "fr-management.jar");
			zipFile = new ZipFile(jar);
		} catch(Exception ex) {
			FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST, "Unable to load resource from fr-management.jar.", ex);
			return null;
		}
		// The jar is closed when the returned stream is closed, or here when there is no stream.
		final ZipFile openZip = zipFile;
		ZipEntry entry = openZip.getEntry(type + ".class");
		if(entry == null) {
			openZip.close();
			return null;
		}
		InputStream in;
		try {
			in = openZip.getInputStream(entry);
		} catch(IOException e) {
			openZip.close();
			throw e;
		}
		return new FilterInputStream(in) {
			@Override
			public void close() throws IOException {
				try {
					super.close();
				} finally {
					openZip.close();
				}
			}
		};
	}

	/**
	 * If the {@literal fr.no.mixin.validation} system property has been specified, return that value.
	 * Otherwise validation is skipped for non-snapshot versions.
	 *
	 * @return TRUE if mixin validation should be skipped.
	 */
	public static boolean isNoMixinValidation() {
		// An explicit property always wins. Otherwise non-SNAPSHOT builds skip validation.
		// SNAPSHOT builds, or an unknown version, use the property value, which is false when
		// unset.
		if(MIXIN_VALIDATION_SET) {
			return NO_MIXIN_VALIDATION;
		}
		String versionString = AgentManifestInfo.getVersionString();
		if(versionString == null)
			return NO_MIXIN_VALIDATION;
		if(!versionString.endsWith("-SNAPSHOT")) {
			return true;
		}
		return NO_MIXIN_VALIDATION;
	}

	/**
	 * Calculate if a access code is static.
	 *
	 * @param access the access code to test
	 * @return TRUE if the access code is static
	 */
	public static boolean isStatic(int access) {
		// 8 is the ACC_STATIC flag
		return (access & 8) == 8;
	}

	/**
	 * Calculate if a class should be excluded from instrumentation.
	 *
	 * @param classname the classname to test
	 * @return TRUE if the class should be excluded from instrumentation.
	 */
	public static boolean isMixinExcludedClass(String classname) {

		// Exclusion is checked first, so a name matching both lists is excluded.
		if(contains(EXCLUDED_CLASSES, classname)) {
			return true;
		}
		if(contains(ALLOWED_CLASSES, classname)) {
			return false;
		}
		return !MIXINS_DEFAULT_ALLOWANCE;
	}

	/**
	 * Calculate if the passed className starts with an element of the set.
	 *
	 * @param classList the list to check
	 * @param className the className to match
	 * @return true if the list contains an element matching te passed className.
	 */
	private static boolean contains(Set<String> classList, String className) {

		// Entries match as prefixes, so "a.b" matches "a.bc.D" as well as "a.b.D".
		for(String excludedClass : classList) {

			if(className.startsWith(excludedClass)) {
				return true;
			}

		}
		return false;
	}

	/**
	 * Load the default bundled {@code mixins.csv} file
	 * @return the resulting set of classes
	 */
	private static Set<String> loadDefaultWhiteList() {
		// The leading slash resolves the name from the classpath root of this class's loader.
		InputStream resourceAsStream = MixinUtils.class.getResourceAsStream(MIXINS_DEFAULT_WHITE_LIST_FILE);
		if(resourceAsStream == null) {
			FusionLoggerServiceHook.getLogger().log(Level.WARNING, "Cannot load file: " + MIXINS_DEFAULT_WHITE_LIST_FILE);
			return Collections.emptySet();
		}

		Set<String> strings = readCsv(resourceAsStream);

		if(strings == null) {
			return Collections.emptySet();
		}

		return Collections.unmodifiableSet(strings);
	}

	/**
	 * Open the file for reading and return an open file stream to this resource.
	 * @param filePath the path of the file to open.
	 * @return an open stream to the resource, or null if the file cannot be read.
	 */
	private static InputStream getFileStream(String filePath) {
		File input = new File(filePath);
		// This check only gives a clear warning. The catch below still covers a file that becomes
		// unreadable after the check.
		if(!input.exists() || !input.canRead()) {
			FusionLoggerServiceHook.getLogger().log(Level.WARNING, "Cannot load file: " + input.getPath());
			return null;
		}
		try {
			return new FileInputStream(input);
		} catch(FileNotFoundException e) {
			FusionLoggerServiceHook.getLogger().log(Level.WARNING, "Cannot load file: " + input.getPath(), e);
			return null;
		}
	}

	/**
	 * Read a CSV file from the passed stream
	 * @param resourceAsStream a stream containing a CSV file
	 * @return a {@link Set} of the class names in use, or null if the stream cannot be read
	 */
	private static Set<String> readCsv(InputStream resourceAsStream) {
		try {
			Collection<String> strings = FileUtils.readLines(resourceAsStream);
			// Duplicate entries collapse into one. Each element returned by readLines becomes one
			// entry as is.
			Set<String> out = new HashSet<String>();
			for(String string : strings) {
				out.add(string);
			}
			return out;
		} catch(IOException e) {
			FusionLoggerServiceHook.getLogger().log(Level.WARNING, "Cannot load file.", e);
			return null;
		}
	}

}
