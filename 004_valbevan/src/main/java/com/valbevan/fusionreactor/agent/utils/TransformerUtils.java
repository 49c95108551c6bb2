/*
 * Decides whether a class is excluded, either because its slash-separated internal name matches a
 * fixed set of rules or because it comes from the one excluded class loader. It can also write
 * class bytes to files. The rule set is built once in the static block and shared read-only. The
 * excluded loader is a single static field: the exclude methods set and clear it, and
 * isExcludedClassloader reads it. Each check can be switched off by its own system property, which
 * is read once when the class loads.
 */
package com.valbevan.fusionreactor.agent.utils;

import com.valbevan.fusionreactor.toolkit.rules.IRule;
import com.valbevan.fusionreactor.toolkit.rules.PatternRule;
import com.valbevan.fusionreactor.toolkit.rules.StartWithEndsWith;
import com.valbevan.fusionreactor.toolkit.rules.StartsWithButNotRule;
import com.valbevan.fusionreactor.toolkit.rules.StartsWithRule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class TransformerUtils {
    /**
     * True only when the property reads "true" in any case; when the property is absent, this is
     * false.
     */
    public static final boolean COMPUTE_FRAMES = Boolean.valueOf(System.getProperty("frcomputeframes", "false")).booleanValue();
    /**
     * Long.getLong falls back to 50 when the property is absent or not a number.
     */
    public static final long COMPUTE_ON_CLASS_VERSION = Long.getLong("fr.compute.class.version", 50);
    /**
     * When set to "false", isExcludedClassloader returns false for every loader; the next flag
     * does the same for class names.
     */
    private static final boolean CHECK_CLASS_LOADER = Boolean.valueOf(System.getProperty("fr.transform.class.loader.check", "true")).booleanValue();
    private static final boolean CHECK_CLASS_NAME = Boolean.valueOf(System.getProperty("fr.transform.class.name.check", "true")).booleanValue();
    /**
     * Holds one loader only: a second excludeClassloader call replaces the first.
     */
    private static ClassLoader EXCLUDED_CLASS_LOADERS;
    /**
     * Read once at class load; when it is null, saveClass writes nothing.
     */
    private static final String FR_AGENT_DISPATH = System.getProperty("fragentdispath");
    private static final Set<IRule<String>> RULES;

    static {
        HashSet<IRule<String>> iExclusionRules = new HashSet<IRule<String>>();
        iExclusionRules.add(new StartsWithRule("java/"));
        iExclusionRules.add(new StartsWithButNotRule("com/sun/", "com/sun/jersey"));
        iExclusionRules.add(new StartsWithButNotRule("sun/", "sun/net"));
        iExclusionRules.add(new StartsWithRule("com/valbevan/fusionreactor/"));
        iExclusionRules.add(new StartsWithRule("com/valbevan/apm/"));
        iExclusionRules.add(new StartsWithButNotRule("javax/servlet/", "javax/servlet/http/HttpServlet"));
        iExclusionRules.add(new StartsWithRule("com/oracle/"));
        iExclusionRules.add(new StartWithEndsWith("macromedia/jdbc/", "BaseDriver"));
        iExclusionRules.add(new PatternRule("io/undertow/servlet/spec/AsyncContextImpl"));
        // Wrapped read-only, so callers of getExclusionRules cannot change the shared set.
        RULES = Collections.unmodifiableSet(iExclusionRules);
    }

    public static void excludeClassloader(ClassLoader loader) {
        EXCLUDED_CLASS_LOADERS = loader;
    }

    /**
     * The argument is not used; whichever loader is currently excluded is cleared.
     */
    public static void unexcludeClassloader(ClassLoader loader) {
        EXCLUDED_CLASS_LOADERS = null;
    }

    public static boolean isExcludedClassloader(ClassLoader loader) {
        if (!CHECK_CLASS_LOADER)
            return false;
        if (EXCLUDED_CLASS_LOADERS == null)
            return false;
        return isExcludedClassLoader(loader, EXCLUDED_CLASS_LOADERS);
    }

    /**
     * Matches only the loader itself or its immediate parent: with excluded E and a chain L to P
     * to E, L is not matched.
     */
    private static boolean isExcludedClassLoader(ClassLoader loader, ClassLoader excludedClassLoader) {
        if (loader == null)
            return false;
        if (loader == excludedClassLoader)
            return true;
        ClassLoader parent = loader.getParent();
        if (loader == parent)
            return false;
        if (parent == excludedClassLoader)
            return true;
        return false;
    }

    public static void saveClass(String subdir, String className, byte[] byteArray) {
        String fragentdispath = FR_AGENT_DISPATH;
        if (fragentdispath == null) {
            return;
        } else if (subdir == null) {
            try {
                // Dots replace slashes in the file name, so "a/b/C" becomes "a.b.C.class" directly
                // in the dump directory.
                FileOutputStream fos = new FileOutputStream(fragentdispath + "/" + className.replace('/', '.') + ".class");
                fos.write(byteArray);
                fos.close();
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        } else {
            // Missing subdirectories are created first; write failures in either branch are
            // printed and swallowed.
            File file = new File(fragentdispath, subdir);
            if (!file.exists())
                file.mkdirs();
            try {
                FileOutputStream fos = new FileOutputStream(new File(file, className.replace('/', '.') + ".class"));
                fos.write(byteArray);
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isExcludedClass(String className) {
        return isExcludedClass(className, getExclusionRules());
    }

    public static boolean isExcludedClass(String className, Collection<IRule<String>> rules) {
        if (!CHECK_CLASS_NAME)
            return false;
        // Stops at the first passing rule; an empty collection yields false.
        for (IRule<String> exclusionRule : rules) {
            if (exclusionRule.passes(className))
                return true;
        }
        return false;
    }

    public static Set<IRule<String>> getExclusionRules() {
        return RULES;
    }
}
