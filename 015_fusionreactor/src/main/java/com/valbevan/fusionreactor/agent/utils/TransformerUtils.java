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
 * Decides which classes and loaders the agent leaves untransformed, and optionally dumps
 * transformed bytes to disk.
 */
public class TransformerUtils {

    final public static boolean COMPUTE_FRAMES =     Boolean.valueOf( System.getProperty( "frcomputeframes","false"));
    /**
     * Classes at or above this class file version default to 50; how it is compared is decided by
     * the callers.
     */
    final public static long COMPUTE_ON_CLASS_VERSION = Long.getLong( "fr.compute.class.version" , 50);

    private static final boolean CHECK_CLASS_LOADER = Boolean.valueOf(System.getProperty("fr.transform.class.loader.check", "true"));
    private static final boolean CHECK_CLASS_NAME = Boolean.valueOf(System.getProperty("fr.transform.class.name.check", "true"));

    /**
     * Holds a single loader, not a collection; a later exclude call replaces the earlier one.
     */
    private static ClassLoader EXCLUDED_CLASS_LOADERS;
    private static final String FR_AGENT_DISPATH = System.getProperty( "fragentdispath" );

    // ASM API version 7
    public static final int ASM_VERSION = 458752;
    private static final Set<IRule<String>> RULES;

    static {
      /**
       * We need to exclude classes that we don't ever want to transform.
       */
      Set<IRule<String>> iExclusionRules = new HashSet<IRule<String>>();

      /**
       *	Obvious one we never want to instrument
       */
      iExclusionRules.add(new StringStartsWithRule("java/"));

      // Excludes com/sun/ except Jersey classes, which stay eligible for instrumentation.
      iExclusionRules.add(new StringStartsWithButNotRule("com/sun/", "com/sun/jersey"));
      // Excludes sun/ except sun/net/ and sun/rmi/.
      iExclusionRules.add(new StringStartsWithButNotRule("sun/", "sun/net/", "sun/rmi/"));

      /**
       * Make sure we don't intercept our own classes
       */
      iExclusionRules.add(new StringStartsWithRule("com/valbevan/fusionreactor/"));
      iExclusionRules.add(new StringStartsWithRule("com/valbevan/apm/"));

      // Servlet API classes are excluded except HttpServlet, which must stay instrumentable.
      iExclusionRules.add(new StringStartsWithButNotRule("javax/servlet/", "javax/servlet/http/HttpServlet"));

      iExclusionRules.add(new StringStartsWithRule("com/oracle/"));

      iExclusionRules.add(new StringStartsWithEndsWith("macromedia/jdbc/", "BaseDriver"));

      iExclusionRules.add(new StringPatternMatchRule("io/undertow/servlet/spec/AsyncContextImpl"));

      /**
       * Now set the exclusions
       */
      RULES = Collections.unmodifiableSet( iExclusionRules );
    }

  /**
   * Sets the class loader whose classes (and those of its direct children) are excluded from transformation.
   *
   * @param loader the class loader to exclude
   */
    public static void excludeClassloader( ClassLoader loader ) {
    EXCLUDED_CLASS_LOADERS = loader;
  }

  /**
   * Clears the exclusion regardless of which loader is passed.
   */
  public static void unexcludeClassloader( ClassLoader loader ) {
    EXCLUDED_CLASS_LOADERS = null;
  }

  public static boolean isExcludedClassloader (ClassLoader loader) {
    if( !CHECK_CLASS_LOADER ){
      return false;
    }
    if (EXCLUDED_CLASS_LOADERS == null) {
      return false;
    }

    return isExcludedClassLoader( loader, EXCLUDED_CLASS_LOADERS );
  }

  /**
   * Only the loader itself and its immediate parent are checked, so a grandchild of the excluded
   * loader is not excluded.
   */
  private static boolean isExcludedClassLoader (ClassLoader loader, ClassLoader excludedClassLoader) {
    if (loader == null) {
      return false;
    }
    if (loader == excludedClassLoader) {
      return true;
    }

    final ClassLoader parent = loader.getParent();
    // Guards against a loader that reports itself as its own parent.
    if (loader == parent) {
      return false;
    }
    if (parent == excludedClassLoader) {
      return true;
    }
    return false;
  }


  /**
   * Does nothing unless the fragentdispath property is set; the class name's slashes become dots,
   * so a/b/C is written as a.b.C.class.
   */
  public static void saveClass( String subdir, String className, byte[] byteArray ) {
    // don't write classes unless we have enabled it
    String fragentdispath = FR_AGENT_DISPATH;
    if ( fragentdispath == null ) {
      return;
    }
    if ( subdir == null ) {
      try {
        // Write failures are printed and swallowed, and the stream is not closed if write throws.
        FileOutputStream fos = new FileOutputStream( fragentdispath +"/" + className.replace( '/', '.' ) + ".class" );
        fos.write( byteArray );
        fos.close();
      } catch ( IOException ie ) {
        ie.printStackTrace();
      }
    } else {

      File file = new File( fragentdispath, subdir );

      if ( !file.exists() ) {
        // The mkdirs result is not checked; a failure shows up as an IOException on open.
        file.mkdirs();
      }
      try {
        FileOutputStream fos = new FileOutputStream( new File( file, className.replace( '/', '.' ) + ".class" ) );
        fos.write( byteArray );
        fos.close();
      } catch ( IOException ie ) {
        ie.printStackTrace();
      }
    }
  }

  public static boolean isExcludedClass( String className ) {
    return isExcludedClass( className, getExclusionRules() );
  }

  /**
   * Check if the supplied class is excluded from instrumentation
   *
   * @param className class name to check
   * @param rules the exclusion rules to apply
   * @return true if the class should be exclude
   */
  public static boolean isExcludedClass( String className, Collection<IRule<String>> rules ) {

    // With the name check disabled, no class is excluded by name, whatever rules are passed.
    if (!CHECK_CLASS_NAME){
      return false;
    }
    // go through and check excluded packaged rules
    for ( IRule<String> exclusionRule : rules ) {
      if ( exclusionRule.passes( className ) ) {
        return true;
      }
    }

    return false;
  }

  /**
   * Get the standard rules for excluding class names
   *
   * @return the unmodifiable set of default exclusion rules
   */
  public static Set<IRule<String>> getExclusionRules() {
    return RULES;
  }
}
