/*
 * Reads every mixin setting from system properties, and loads the exclude and allow lists once in
 * the static initializer. Both lists are read line by line from files, with the allow list falling
 * back to, or merged with, a classpath default. isMixinExcludedClass combines the two lists with
 * prefix matching to decide whether a class may receive mixins. getResourceFromManagementJar reads
 * a class entry from a jar in a location derived from the agent jar's directory.
 */
package com.valbevan.fusionreactor.agent.transformer.mixin;

import com.valbevan.fusionreactor.agent.Agent;
import com.valbevan.fusionreactor.agent.utils.AgentManifestInfo;
import com.valbevan.fusionreactor.agent.utils.FileUtil;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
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
 * Static utility methods for use in the Mixins and associated classes
 */
public class MixinUtils {
    /**
     * Paths from system properties; null means the property is not set, and the static initializer
     * then uses its fallbacks.
     */
    public static final String MIXINS_WHITE_LIST_FILE = System.getProperty("fr.mixin.white.list");
    public static final String MIXINS_BLACK_LIST_FILE = System.getProperty("fr.mixin.black.list");
    /**
     * Defaults to true; any value other than "true", ignoring case, turns merging off.
     */
    public static final boolean MIXINS_WHITE_LIST_MERGE = Boolean.valueOf(System.getProperty("fr.mixin.white.list.merge", "true"));
    public static final String MIXINS_DEFAULT_WHITE_LIST_FILE = "/mixins.csv";
    /**
     * The java class of type {@link IMixinExcludeChecker}
     */
    public static final Class<IMixinExcludeChecker> MIXIN_EXCLUDE_CHECKER_CLASS = IMixinExcludeChecker.class;
    /**
     * True when the property is present with any value. NO_MIXIN_VALIDATION is true only for
     * "true", ignoring case, so -Dfr.no.mixin.validation=false makes this true but that one false.
     */
    private static final boolean MIXIN_VALIDATION_SET = System.getProperty("fr.no.mixin.validation") != null;
    private static final boolean NO_MIXIN_VALIDATION = Boolean.getBoolean("fr.no.mixin.validation");
    public static final boolean USE_SYNTHETIC = Boolean.valueOf(System.getProperty("fr.mixin.use.synthetic", "true"));
    public static final boolean ALLOW_LINE_NUMBERS = Boolean.getBoolean("fr.mixin.line.numbers");
    public static final boolean DISPLAY_LINE_NUMBERS = Boolean.getBoolean("fr.mixin.display.line.numbers");
    public static final boolean MIXIN_ENABLED = Boolean.valueOf(System.getProperty("fr.mixins.enabled", "true"));
    /**
     * Defaults to 20000 when the property is unset or not a valid integer.
     */
    public static final int LINE_OFFSET = Integer.getInteger("fr.mixin.line.offset", 20000);
    /**
     * Defaults to false, so classes on neither list are excluded.
     */
    public static final boolean MIXINS_DEFAULT_ALLOWANCE = Boolean.getBoolean("fr.mixins.allow.unknown.classes");
    private static String ROOT;
    private static Set<String> ALLOWED_CLASSES;
    private static Set<String> EXCLUDED_CLASSES;

    static {
        // ROOT keeps the jar's directory including the trailing separator. For example,
        // "/opt/a/agent.jar" gives "/opt/a/". A path with no separator gives lastIndexOf -1 + 1 =
        // 0, which yields the same empty ROOT as a null path.
        final String jarPath = Agent.getJarPath();
        if (jarPath == null) {
            ROOT = "";
        } else {
            ROOT = jarPath.substring(0, jarPath.lastIndexOf(File.separatorChar) + 1);
        }

        // Every failure path for the exclude list ends in an empty set, meaning no class is
        // excluded by list.
        if (MIXINS_BLACK_LIST_FILE == null) {
            EXCLUDED_CLASSES = Collections.emptySet();
        } else {
            PointCutUtil.debugLogException("Trying to use fr.mixin.black.list=" + MIXINS_BLACK_LIST_FILE, null);
            InputStream stream = getFileStream(MIXINS_BLACK_LIST_FILE);
            if (stream == null) {
                EXCLUDED_CLASSES = Collections.emptySet();
            } else {
                Set<String> classes = readCsv(stream);
                if (classes == null) {
                    EXCLUDED_CLASSES = Collections.emptySet();
                } else {
                    EXCLUDED_CLASSES = Collections.unmodifiableSet(classes);
                }
            }
        }
        PointCutUtil.debugLogException("EXCLUDED_CLASSES=" + EXCLUDED_CLASSES, null);

        // A missing or unreadable allow file falls back to the default list. With merging on, the
        // default entries are added to the file's entries; with merging off, only the file's
        // entries are used.
        if (MIXINS_WHITE_LIST_FILE == null) {
            ALLOWED_CLASSES = loadDefaultWhiteList();
        } else {
            PointCutUtil.debugLogException("Trying to use fr.mixin.white.list=" + MIXINS_WHITE_LIST_FILE, null);
            InputStream stream = getFileStream(MIXINS_WHITE_LIST_FILE);
            if (stream == null) {
                ALLOWED_CLASSES = loadDefaultWhiteList();
            } else {
                Set<String> classes = readCsv(stream);
                if (classes == null) {
                    ALLOWED_CLASSES = loadDefaultWhiteList();
                } else if (!MIXINS_WHITE_LIST_MERGE) {
                    ALLOWED_CLASSES = Collections.unmodifiableSet(classes);
                } else {
                    // readCsv returns a fresh HashSet, so adding to classes is permitted before it
                    // is wrapped as unmodifiable.
                    Set<String> defaultClasses = loadDefaultWhiteList();
                    for (String className : defaultClasses) {
                        classes.add(className);
                    }

                    ALLOWED_CLASSES = Collections.unmodifiableSet(classes);
                }
            }
        }
        PointCutUtil.debugLogException("ALLOWED_CLASSES=" + ALLOWED_CLASSES, null);
    }


    /**
     * Counts the objects that are not null
     *
     * @param obj the input objects
     * @return the count
     */
    static int count(Object... obj) {
        int count = 0;
        for (Object o : obj) {
            if (o != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Checks if there is only one object that is not null
     *
     * @param obj the objects to test
     * @return {@code true} if only one object
     */
    static boolean onlyOne(Object... obj) {
        return count(obj) == 1;
    }

    /**
     * Checks if there is at least one object that is not null
     *
     * @param obj the objects to test
     * @return {@code true} if there is at least one object
     */
    static boolean atLeastOne(Object... obj) {
        return count(obj) >= 1;
    }

    /**
     * Returns a stream over type + ".class" from fr-management.jar, found in the directory that
     * FileUtil.createInstanceLocation gives for ROOT. It returns null when the jar cannot be
     * opened or lacks the entry. The caller owns the stream and must close it.
     */
    public static InputStream getResourceFromManagementJar(final String type, final ClassLoader loader) throws IOException {
        ZipFile zipFile;
        try {
            File temp = FileUtil.createInstanceLocation(ROOT);

            zipFile = new ZipFile(new File(temp, "fr-management.jar"));
        } catch (final Exception e) {
            FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST, "Unable to load resource from fr-management.jar.", e);
            return null;
        }
        // type is expected in internal slash form, matching the jar entry path. The ZipFile stays
        // open while the returned stream is used and is closed when that stream is closed.
        final ZipFile openZip = zipFile;
        ZipEntry entry = openZip.getEntry(type + ".class");
        if (entry == null) {
            // The jar is closed here because no stream will exist to close it later.
            openZip.close();
            return null;
        }

        InputStream in;
        try {
            in = openZip.getInputStream(entry);
        } catch (IOException e) {
            // Closing before rethrowing keeps the jar handle from leaking when the entry cannot be
            // read.
            openZip.close();
            throw e;
        }
        return new FilterInputStream(in) {
            @Override
            public void close() throws IOException {
                try {
                    // The finally clause closes the jar even if closing the entry stream throws.
                    super.close();
                } finally {
                    openZip.close();
                }
            }
        };
    }

    /**
     * If the validation property is set, or the version is unknown or ends with -SNAPSHOT, return
     * NO_MIXIN_VALIDATION, otherwise return true
     *
     * @return {@code true} if mixins should not be validated
     */
    public static boolean isNoMixinValidation() {
        // An explicitly set property overrides the version check.
        if (MIXIN_VALIDATION_SET) {
            return NO_MIXIN_VALIDATION;
        }
        String version = AgentManifestInfo.getVersionString();
        if (version == null) {
            // The property is unset on this path, so this is false and validation runs. Likewise,
            // "2.0-SNAPSHOT" reaches the final return and gets false, while "2.0" returns true and
            // skips validation.
            return NO_MIXIN_VALIDATION;
        }
        if (!version.endsWith("-SNAPSHOT")) {
            return true;
        }
        return NO_MIXIN_VALIDATION;
    }

    public static boolean isStatic(int acc) {
        // Tests only the ACC_STATIC bit of an access flags value, such as a method's access.
        return (acc & Opcodes.ACC_STATIC) == Opcodes.ACC_STATIC;
    }

    public static boolean isMixinExcludedClass(String name) {
        // Exclusion is checked first, so a name matching both lists is excluded. A name matching
        // neither is excluded unless fr.mixins.allow.unknown.classes is true.
        if (contains(EXCLUDED_CLASSES, name)) {
            return true;
        }

        if (contains(ALLOWED_CLASSES, name)) {
            return false;
        }

        return !MIXINS_DEFAULT_ALLOWANCE;
    }

    /**
     * Entries are prefixes, so an entry "scala/collection/" matches
     * "scala/collection/immutable/HashMap". The lookup is a linear scan over the set.
     */
    private static boolean contains(Set<String> classList, String className) {
        for (String excludedClass : classList) {
            if (className.startsWith(excludedClass)) {
                return true;
            }
        }
        return false;
    }

    private static Set<String> loadDefaultWhiteList() {
        // The leading slash resolves the name from the root of the classpath visible to
        // MixinUtils's class loader.
        InputStream defaultStream = MixinUtils.class.getResourceAsStream(MIXINS_DEFAULT_WHITE_LIST_FILE);
        if (defaultStream == null) {
            FusionLoggerServiceHook.getLogger().log(Level.WARNING, "Cannot load file: " + MIXINS_DEFAULT_WHITE_LIST_FILE);
            return Collections.emptySet();
        }
        Set<String> classes = readCsv(defaultStream);
        // A null result means the read failed, which is treated the same as an empty list.
        return classes == null ? Collections.<String>emptySet() : Collections.unmodifiableSet(classes);
    }

    private static InputStream getFileStream(String filePath) {
        File file = new File(filePath);
        // Missing or unreadable files log a warning and give null, which the static initializer
        // treats as "use the fallback".
        if (!file.exists() || !file.canRead()) {
            FusionLoggerServiceHook.getLogger().log(Level.WARNING, "Cannot load file: " + file.getPath());
            return null;
        }

        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            FusionLoggerServiceHook.getLogger().log(Level.WARNING, "Cannot load file: " + file.getPath(), e);
            return null;
        }
    }

    private static Set<String> readCsv(InputStream stream) {
        try {
            // Each line becomes one entry exactly as read. There is no comma splitting or trimming
            // here, and duplicate lines collapse in the set.
            Collection<String> list = FileUtils.readLines(stream);
            Set<String> classes = new HashSet<String>();
            for (String clazz : list) {
                classes.add(clazz);
            }
            return classes;
        } catch (IOException e) {
            FusionLoggerServiceHook.getLogger().log(Level.WARNING, "Cannot load file.", e);
            return null;
        }
    }
}
