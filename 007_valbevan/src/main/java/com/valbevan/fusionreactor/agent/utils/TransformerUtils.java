package com.valbevan.fusionreactor.agent.utils;

import com.valbevan.fusionreactor.toolkit.rules.IRule;
import com.valbevan.fusionreactor.toolkit.rules.StringPatternMatchRule;
import com.valbevan.fusionreactor.toolkit.rules.StringStartsWithButNotRule;
import com.valbevan.fusionreactor.toolkit.rules.StringStartsWithEndsWith;
import com.valbevan.fusionreactor.toolkit.rules.StringStartsWithRule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Decides which class loaders and class names the agent skips, and can dump transformed bytes to
 * disk.
 */
public class TransformerUtils {

	/**
	 * Set this to true to have the agent compute stack frames for the classes transformed.
	 */
	public static final boolean COMPUTE_FRAMES = Boolean.valueOf(System.getProperty("frcomputeframes", "false"));
	/**
	 * If computing frames this value will be the minimum class version that the agent will compute stack frames for.
	 * Classes with a class version that is lower than this value will not have stack frames computed.
	 */
	public static final long COMPUTE_ON_CLASS_VERSION = Long.getLong("fr.compute.class.version", 50); // J6
	// property by which to check class loaders
	private static final boolean CHECK_CLASS_LOADER = Boolean.valueOf(System.getProperty("fr.transform.class.loader.check", "true"));

	// property by which to check base class name
	private static final boolean CHECK_CLASS_NAME = Boolean.valueOf(System.getProperty("fr.transform.class.name.check", "true"));

	/**
	 * Holds at most one loader; a second exclude call replaces the first.
	 */
	private static ClassLoader EXCLUDED_CLASS_LOADERS = null;

	private static final String FR_AGENT_DISPATH = System.getProperty("fragentdispath");

	private static final Set<IRule<String>> RULES; // The list of rules to run on.

	static {
		HashSet<IRule<String>> iExclusionRules = new HashSet<>();
		// Rules are checked in set order and the first match excludes, so order among them carries
		// no meaning.
		iExclusionRules.add(new StringStartsWithRule("java/")); // We should never need to transform the core java classes!

		iExclusionRules.add(new StringStartsWithButNotRule("com/sun/", "com/sun/jersey")); // We should never need to transform
		// the sun java classes! except for jersey
		iExclusionRules.add(new StringStartsWithButNotRule("sun/", "sun/net")); // We should never need to transform the sun java classes!
		// except for sun/net
		iExclusionRules.add(new StringStartsWithRule("com/valbevan/fusionreactor/")); // We should never transform our own classes
		iExclusionRules.add(new StringStartsWithRule("com/valbevan/apm/")); // We should never transform our own classes
		iExclusionRules.add(new StringStartsWithButNotRule("javax/servlet/", "javax/servlet/http/HttpServlet")); // We should never need to transform the servlet core
		iExclusionRules.add(new StringStartsWithRule("com/oracle/")); // Oracle classes
		// Excludes only names starting with "macromedia/jdbc/" and ending with "BaseDriver".
		iExclusionRules.add(new StringStartsWithEndsWith("macromedia/jdbc/", "BaseDriver"));

		iExclusionRules.add(new StringPatternMatchRule("io/undertow/servlet/spec/AsyncContextImpl"));

		RULES = Collections.unmodifiableSet(iExclusionRules);
	}

	public static void excludeClassloader(ClassLoader loader) {
		TransformerUtils.EXCLUDED_CLASS_LOADERS = loader;
	}

	public static void unexcludeClassloader(ClassLoader loader) {
		// Clears the exclusion whatever loader is passed.
		TransformerUtils.EXCLUDED_CLASS_LOADERS = null;
	}

	/**
	 * Checks the loader itself and its direct parent only; grandparents are not walked. The
	 * bootstrap loader (null) is never excluded.
	 */
	private static boolean isExcludedClassloader(ClassLoader loader, ClassLoader excludedClassloader) {
		if (loader == null) {
			return false;
		}

		if (loader == excludedClassloader) {
			return true;
		}

		final ClassLoader parent = loader.getParent();
		// Guards a loader that reports itself as its own parent.
		if (loader == parent) {
			return false;
		}
		if (parent == excludedClassloader) {
			return true;
		}

		return false;
	}

	public static boolean isExcludedClassloader(ClassLoader loader) {
		if (!CHECK_CLASS_LOADER) {
			return false;
		}

		if (EXCLUDED_CLASS_LOADERS == null) {
			return false;
		}

		return isExcludedClassloader(loader, EXCLUDED_CLASS_LOADERS);
	}

	public static void saveClass(String subdir, String className, byte[] byteArray) {
		// Dumping is off unless the fragentdispath property is set.
		if (FR_AGENT_DISPATH == null) {
			return;
		}
		if (subdir == null) {
			try {
				// Slashes become dots, e.g. "a/b/C" is written as "a.b.C.class".
				FileOutputStream fos = new FileOutputStream((FR_AGENT_DISPATH + "/") + className.replace('/', '.') + ".class");
				fos.write(byteArray);
				fos.close();
			} catch (IOException ie) {
				ie.printStackTrace();
			}
		} else {
			File file = new File(FR_AGENT_DISPATH, subdir);
			// mkdirs failure is not checked; the write then fails and the IOException is only
			// printed.
			if (!file.exists()) {
				file.mkdirs();
			}
			try {
				FileOutputStream fos = new FileOutputStream(new File(file, className.replace('/', '.') + ".class"));
				// The stream is not closed if write throws.
				fos.write(byteArray);
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Is the class excluded in the default java rules.
	 *
	 * @param className the class name to check.
	 * @return if excluded.
	 */
	public static boolean isExcludedClass(String className) {
		return isExcludedClass(className, getExclusionRules());
	}

	/**
	 * Pass a list of rules to run through. The first rule that passes will cause the className to be excluded.
	 *
	 * @param className The class to test
	 * @param rules     The set of IRules.
	 * @return if the class is excluded.
	 */
	public static boolean isExcludedClass(final String className, final Collection<IRule<String>> rules) {
		// With the name check disabled no class is ever excluded, whatever the rules.
		if (!CHECK_CLASS_NAME) {
			return false;
		}
		for (IRule<String> exclusionRule : rules) {
			if (exclusionRule.passes(className)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the rules to be applied.
	 */
	public static Set<IRule<String>> getExclusionRules() {
		return RULES;
	}

}
