package com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class StackHash {
    /**
     * Writes two lowercase hex digits per byte, padding single digits with a zero, so {0x0A, 0xFF}
     * becomes "0aff".
     */
    public static String toHex( byte[] hash ) {
        if ( hash == null )
            return null;
        StringBuffer hexString = new StringBuffer();
        for ( int i = 0; i < hash.length; i++ ) {
            String hex = Integer.toHexString( 0xFF & hash[i] );
            if ( hex.length() == 1 ) {
                hexString.append( '0' );
            }
            hexString.append( hex );
        }
        return hexString.toString();
    }

    /**
     * Includes line numbers by default, while the byte-array hash(trace) overload leaves them out.
     */
    public static String hashAsHex( StackTraceElement[] trace ) throws NoSuchAlgorithmException {
        return hashAsHex( trace, true );
    }

    public static String hashAsHex( StackTraceElement[] trace, boolean withLineNumbers ) throws NoSuchAlgorithmException {

        byte[] hash = hash( trace, withLineNumbers );
        return toHex( hash );
    }

    public static byte[] hash( StackTraceElement[] trace ) throws NoSuchAlgorithmException {
        return hash( trace, false );
    }

    /**
     * Frames are digested from the outermost frame inward. Any change to the order or fields
     * changes every stored hash.
     */
    public static byte[] hash( StackTraceElement[] trace, boolean includeLineNumber ) throws NoSuchAlgorithmException {
        if ( trace != null && trace.length > 0 ) {
            MessageDigest digest = MessageDigest.getInstance( "SHA-256" ); //$NON-NLS-1$
            // This define the order of the digested hash, changing it changes the hash
            for ( int i = trace.length - 1; i >= 0; i-- ) {
                StackTraceElement element = trace[i];
                digest.update( element.getClassName().getBytes() );
                digest.update( element.getMethodName().getBytes() );
                if ( includeLineNumber ) {
                    int ln = element.getLineNumber();
                    // Zero and negative line numbers (unknown or native frames) add nothing. The
                    // line number is fed least significant byte first.
                    if ( ln > 0 ) {
                        digest.update( (byte) ( ln ) );
                        digest.update( (byte) ( ( ln >> 8 ) & 0xFF ) );
                        digest.update( (byte) ( ( ln >> 16 ) & 0xFF ) );
                        digest.update( (byte) ( ( ln >> 24 ) & 0xFF ) );
                    }
                }
            }
            return digest.digest();
        } else {
            return null;
        }
    }

    /**
     * Similar hash function as {@link #hash(StackTraceElement[], boolean)} except takes a different approach at method
     * level.
     * <p>
     * If the frame we are looking at has already been seen, then we look back to compare that what we have already
     * seen and what we are now seeing are the same, and continue to go back until we get to the earlier
     * occurrence of this frame. This verifies the recursion, and the repeated frames are left out of the hash.
     *
     * @param trace             The stack trace to add to the hash.
     * @param includeLineNumber If the hash should contain the line numbers.
     *
     * @return The SHA-256 for the given trace, or {@code null} for a null or empty trace
     *
     * @throws NoSuchAlgorithmException if SHA-256 is not available
     */
    public static byte[] hashRemoveRecursion( StackTraceElement[] trace, boolean includeLineNumber ) throws NoSuchAlgorithmException {
        if ( trace != null && trace.length > 0 ) {
            MessageDigest digest = MessageDigest.getInstance( "SHA-256" ); //$NON-NLS-1$
            // This is a map of all the stack entries we have seen and the index of the last time we saw it.
            Map<StackTraceElement, Integer> seen = new HashMap<>();
            // Starts past the last index, so every frame is hashed until a repeat is confirmed.
            int skipTill = trace.length;
            // This define the order of the digested hash, changing it changes the hash
            for ( int i = trace.length - 1; i >= 0; i-- ) {
                StackTraceElement element = trace[i];

                // Depends on StackTraceElement equality, which covers class, method, file and
                // line.
                Integer found = seen.get( element );
                if ( found != null ) {
                    // we have a previous version of this element that is on the stack.
                    // lets check if this is recursion or not.
                    boolean recursive = true;
                    int left = found;
                    int right = i;
                    // Compares the run that ended at the earlier occurrence with the run ending
                    // here, stepping both back together. Hitting index below zero or a mismatch
                    // means this is not a repeat.
                    while ( recursive && left != i ) {
                        if ( left >= 0 && right >= 0 && trace[left].equals( trace[right] ) ) {
                            left--;
                            right--;
                        } else {
                            recursive = false;
                            break;
                        }
                    }
                    if ( recursive ) {
                        // After a match, right points below the repeated block, so frames with an
                        // index above it are left out of the hash.
                        skipTill = right;
                    }
                }
                // add this to the seen objects
                seen.put( element, i );

                // if we are at a point before we expect, then just add this to the hash.
                if ( i <= skipTill ) {
                    digest.update( element.getClassName().getBytes() );
                    digest.update( element.getMethodName().getBytes() );
                    if ( includeLineNumber ) {
                        int ln = element.getLineNumber();
                        if ( ln > 0 ) {
                            digest.update( (byte) ( ln ) );
                            digest.update( (byte) ( ( ln >> 8 ) & 0xFF ) );
                            digest.update( (byte) ( ( ln >> 16 ) & 0xFF ) );
                            digest.update( (byte) ( ( ln >> 24 ) & 0xFF ) );
                        }
                    }
                }
            }
            return digest.digest();
        } else {
            return null;
        }
    }

}
