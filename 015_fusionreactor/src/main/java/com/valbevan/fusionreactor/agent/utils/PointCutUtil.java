/*
 * Unpacks a positional Object[] handed to pointcut code, and answers class-hierarchy questions
 * from ASM ClassReader bytes. The getters all read fixed slots of that array through getArgs, so
 * callers must pass an array laid out with those slots. implementsInterface and extendsType look
 * only at class headers, loading further class bytes through a supplied loader. The remaining
 * methods build and query string sets, where a system property can replace the defaults, and log
 * only when the debug flag is on.
 */
package com.valbevan.fusionreactor.agent.utils;

import com.valbevan.fusionreactor.agent.transformer.ClassInfo;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

public class PointCutUtil {

    /**
     * The cast is unchecked, so a wrong type for T shows up as a ClassCastException at the
     * caller's assignment. An index past the array's end throws ArrayIndexOutOfBoundsException.
     */
    public static <T> T getArgs( Object[] args, int i ) {
        return ( T ) args[i];
    }

    public static <T> T getMethodArguments( Object[] args ) {
        return getArgs( args, 4 );
    }


    public static <T> T getTarget( Object[] args ) {
        return getArgs( args, 1 );
    }

    public static <T> T getMethodArgument( Object[] args, int n ) {
        // Slot 4 must hold an Object[], and n indexes into that inner array, not into args.
        final Object[] methodArgs = getArgs( args, 4 );
        return ( T ) methodArgs[n];

    }

    public static <T> T getReturnedValue( Object[] args ) {
        return getArgs( args, 9 );
    }

    public static String getMethodName( Object[] args ) {
        return getArgs( args, 2 );
    }

    public static boolean implementsInterface( ClassReader cr, String interfaceName, ClassLoader cl ) {
        if ( FusionLoggerServiceHook.FR_DEBUG )
            System.out.println( "WARNING FusionReactor: implementsInterface called for "+cr.getClassName()+" looking for "+interfaceName );

        String[] interfaces = cr.getInterfaces();
        // Only directly declared interfaces match here, by exact name in the form ClassReader
        // reports them.
        if ( Arrays.asList( interfaces ).contains( interfaceName ) ) {
            return true;
        } else if ( cl == null ) {
            return false;
        }
        try {
            final ClassInfo interfaceInfo = ClassInfo.loadClassInfo( interfaceName, cl );
            if ( interfaceInfo == null ) {
                return false;
            }
            final ClassInfo classInfo = new ClassInfo( cr.getClassName(), cl, cr );
            return classInfo.implementsInterface( interfaceInfo );
        }

        catch( Exception ignored ) {
            if ( FusionLoggerServiceHook.FR_DEBUG ) {
                FusionLoggerServiceHook.getLogger()
                        .log( "pointcuts",
                                Level.FINEST,
                                String.format( "Error testing implements interface %s on class %s", interfaceName, cr.getClassName() ),
                                ignored );
            }
        }
        return false;
    }

    public static String getMethodDescription( Object[] args ) {
        return getArgs( args, 3 );
    }

    public static Class<?> getTargetClass( Object[] args ) {
        return getArgs( args, 6 );
    }

    public static boolean extendsType( ClassReader classReader, String typeName, ClassLoader loader ) {
        ClassReader classToRead = classReader;
        // Walks up one superclass at a time. Example: A extends B, and B extends
        // java/util/AbstractList. Asking for java/util/AbstractCollection returns false, because
        // the walk stops at the first java/ superclass without reading it.
        while ( true ) {
            final String superName = classToRead.getSuperName();
            if ( superName == null ) return false;
            if ( superName.equals( typeName ) ) return true;
            if ( superName.startsWith( "java/" ) ) return false;
            try {
                // Reads the superclass bytes through the supplied loader, falling back to
                // ClassReader's name-based lookup when the loader is null or cannot find it.
                final InputStream in = loader == null ? null : loader.getResourceAsStream( superName + ".class" );
                if ( in == null ) {
                    classToRead = new ClassReader( superName );
                } else {
                    try {
                        classToRead = new ClassReader( in );
                    } finally {
                        in.close();
                    }
                }
            }
            catch( IOException e ) {
                return false;
            }
        }
    }

    public static Object[] getPointCutProperties( Object[] args ) {
        return getArgs( args, 5 );
    }

    public static void debugLogException( String msg, Throwable t ) {
        if ( FusionLoggerServiceHook.FR_DEBUG ) {
            FusionLoggerServiceHook.getLogger().log( "pointcuts", Level.INFO, msg, t );
        }
    }

    public static void debugLogException( Throwable t ) {
        // A null throwable is dropped. A throwable with no message is logged with a null message.
        if ( t == null ) return;
        debugLogException( t.getMessage(), t );
    }

    /**
     * A set property replaces the defaults entirely. For example, "a, b,,c" gives {a, b, c}, and
     * an empty value gives an empty set rather than the defaults.
     */
    public static Set<String> makeDefaultSetOrFromProperty( String propName, String... args ) {
        String fromProp = System.getProperty( propName );
        if ( fromProp != null ) {
            Set<String> set = new HashSet<String>();
            final String[] vals = fromProp.split( "," );
            for ( String val : vals ) {
                final String trimmed = val.trim();
                if ( !trimmed.isEmpty() ) {
                    set.add( trimmed );
                }
            }
            return Collections.unmodifiableSet( set );
        }
        return unmodifiableSet( args );
    }


    /**
     * Returns a mutable set, and duplicate arguments collapse to one entry.
     */
    public static Set<String> set( String... args ) {
        Set<String> set = new HashSet<String>();
        for ( String arg : args ) {
            set.add( arg );
        }
        return set;
    }

    public static Set<String> unmodifiableSet( String... args ) {
        Set<String> set = set( args );
        return Collections.unmodifiableSet( set );
    }

    /**
     * Returns false for an empty set, and an empty-string entry matches every string.
     */
    public static boolean startsWith( Set<String> listOfStartsWithStrings, String stringToCheck ) {
        for ( String startsWith : listOfStartsWithStrings ) {
            if ( stringToCheck.startsWith( startsWith ) ) return true;
        }
        return false;
    }

}
