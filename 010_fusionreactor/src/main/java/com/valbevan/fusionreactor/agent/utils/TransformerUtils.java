package com.valbevan.fusionreactor.agent.utils;

import com.valbevan.fusionreactor.toolkit.rules.AndRule;
import com.valbevan.fusionreactor.toolkit.rules.IRule;
import com.valbevan.fusionreactor.toolkit.rules.NotRule;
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
 * Helper utilities for operating on bytecode. As per their name they are centred around the
 * operations used by the bytecode transformer.
 */
public class TransformerUtils {

	/**
	 * Set to true if we are required to compute the omitted frames in the class
	 */
	public static final boolean COMPUTE_FRAMES = Boolean.valueOf( System.getProperty( "frcomputeframes", "false" ) );

	/**
	 * The class version we will compute the frames for
	 */
	public static final long COMPUTE_ON_CLASS_VERSION = Long.getLong( "fr.compute.class.version", 50 );

	/**
	 * Flag indicating whether we should apply a check against the excluded class loader when transforming
	 * a class. Disabling it avoids the additional check and its overhead.
	 */
	private static final boolean CHECK_CLASS_LOADER = Boolean.valueOf( System.getProperty( "fr.transform.class.loader.check", "true" ) );

	/**
	 * Flag indicating whether we should check the class name against the exclude list. Again disabling this
	 * will improve performance.
	 */
	private static final boolean CHECK_CLASS_NAME = Boolean.valueOf( System.getProperty( "fr.transform.class.name.check", "true" ) );

	/**
	 * The current {@link ClassLoader} to exclude from transformation, or null if none
	 */
	private static ClassLoader EXCLUDED_CLASS_LOADERS;

	/**
	 * When unset, saveClass writes nothing; otherwise it names the directory that receives dumped
	 * class files.
	 */
	private static final String FR_AGENT_DISPATH = System.getProperty( "fragentdispath" );
	/**
	 * The ASM API version (ASM 9) used by all of FusionReactor.
	 */
	public static final int ASM_VERSION = 589824;
	/**
	 * A class name matching any of these rules is excluded from transformation; names use
	 * slash-separated internal form.
	 */
	private static final Set<IRule<String>> RULES;

	static {

		final Set<IRule<String>> iExclusionRules = new HashSet<>();

		// JDK packages/classes that should not be transformed
		iExclusionRules.add( new StringStartsWithRule( "java/" ) );
		// Everything under com/sun/ is excluded except the com/sun/jersey prefix.
		iExclusionRules.add( new StringStartsWithButNotRule( "com/sun/", "com/sun/jersey" ) );
		// sun/ is excluded except sun/net/ and sun/rmi/.
		iExclusionRules.add( new AndRule<String>( new StringStartsWithButNotRule( "sun/", "sun/net/" ), new NotRule<String>( new StringStartsWithRule( "sun/rmi/" ) ) ) );

		// ignore fusionreactor classes
		iExclusionRules.add( new StringStartsWithRule( "com/valbevan/fusionreactor/" ) );
		// The agent's own classes are never instrumented.
		iExclusionRules.add( new StringStartsWithRule( "com/valbevan/apm/" ) );

		// allow instrumentation of HttpServlet only
		iExclusionRules.add( new StringStartsWithButNotRule( "javax/servlet/", "javax/servlet/http/HttpServlet" ) );

		// same for the jakarta servlets
		iExclusionRules.add( new StringStartsWithButNotRule( "jakarta/servlet/", "jakarta/servlet/http/HttpServlet" ) );

		iExclusionRules.add( new StringStartsWithRule( "com/oracle/" ) );

		iExclusionRules.add( new StringStartsWithEndsWith( "macromedia/jdbc/", "BaseDriver" ) );

		iExclusionRules.add( new StringPatternMatchRule( "io/undertow/servlet/spec/AsyncContextImpl" ) );

		// Wrapped unmodifiable so callers of getExclusionRules cannot change the rule set.
		RULES = Collections.unmodifiableSet( iExclusionRules );
	}

	/**
	 * Sets the {@link ClassLoader} to exclude
	 */
	public static void excludeClassloader( ClassLoader loader ) {
		// Only one loader is held; a later call replaces the earlier one.
		TransformerUtils.EXCLUDED_CLASS_LOADERS = loader;
	}

	/**
	 * Removes the excluded class loader
	 */
	public static void unexcludeClassloader( ClassLoader loader ) {
		// The argument is ignored; whichever loader is set gets cleared.
		TransformerUtils.EXCLUDED_CLASS_LOADERS = null;
	}

	/**
	 * Checks whether the given {@link ClassLoader} is a class loader we are excluding
	 *
	 * @return true if it is, false if it isn't or we don't know what to exclude
	 */
	public static boolean isExcludedClassloader( ClassLoader loader ) {
		// we are not checking at all...
		if ( !CHECK_CLASS_LOADER ) {
			return false;
		}
		// we are not excluding any class loaders, so abort...
		if ( EXCLUDED_CLASS_LOADERS == null ) {
			return false;
		}

		return isExcludedClassLoader( loader, EXCLUDED_CLASS_LOADERS );
	}

	/**
	 * Checks whether the given {@link ClassLoader} should be excluded. That is the loader matches the provided {@link ClassLoader}
	 * or the parent of the current loader is the {@link ClassLoader} to exclude.
	 *
	 * @param loader            the current loader
	 * @param excludedClassLoader the {@link ClassLoader} we want to exclude
	 * @return true if this loader should be excluded, or false if it is not excluded
	 */
	private static boolean isExcludedClassLoader( ClassLoader loader, ClassLoader excludedClassLoader ) {
		// current loader is null
		if ( loader == null ) {
			return false;
		}

		// the loader matches ours
		if ( loader == excludedClassLoader ) {
			return true;
		}

		// get the next parent
		ClassLoader parent = loader.getParent();

		// we are self referencing, so quiet exit
		if ( loader == parent ) {
			// A loader that is its own parent ends the check here, which avoids comparing it
			// against itself again.
			return false;
		}

		// is the parent the excluded loader
		return parent == excludedClassLoader;
	}

	/**
	 * Writes bytecode as "<dir>[/subdir]/<dotted class name>.class" for inspection, for example
	 * a/b/C becomes a.b.C.class; I/O errors are printed and ignored.
	 */
	public static void saveClass( String subdir, String className, byte[] byteArray ) {
		if ( FR_AGENT_DISPATH == null ) {
			return;
		}
		if ( subdir == null ) {
			try {
				FileOutputStream fos = new FileOutputStream( FR_AGENT_DISPATH + "/" + className.replace( '/', '.' ) + ".class" );
				fos.write( byteArray );
				fos.close();
			}
			catch ( IOException ie ) {
				ie.printStackTrace();
			}
		}
		else {
			File file = new File( FR_AGENT_DISPATH, subdir );
			if ( !file.exists() ) {
				// Missing subdirectories are created before writing; the subdir-less path assumes
				// the base directory already exists.
				file.mkdirs();
			}
			try {
				FileOutputStream fos = new FileOutputStream( new File( file, className.replace( '/', '.' ) + ".class" ) );
				fos.write( byteArray );
				fos.close();
			}
			catch ( IOException e ) {
				e.printStackTrace();
			}
		}
	}

	public static boolean isExcludedClass( String className ) {
		return isExcludedClass( className, getExclusionRules() );
	}

	public static boolean isExcludedClass( String className, Collection<IRule<String>> rules ) {
		// With name checking disabled nothing is excluded, including JDK and agent classes.
		if ( !CHECK_CLASS_NAME ) {
			return false;
		}
		for ( final IRule<String> rule : rules ) {
			if ( rule.passes( className ) ) {
				return true;
			}
		}
		return false;
	}

	public static Set<IRule<String>> getExclusionRules() {
		return RULES;
	}
}
