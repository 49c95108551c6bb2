package com.valbevan.fusionreactor.agent.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utility class operations on files
 * 
 */
public class FileUtil {

    /**
     * Returns a path expression suitable for the current operating system i.e. using the appropriate
     * separator char for that OS
     * 
     * @param filename
     * @return the path with corrected separators, or null if filename is null
     */
    public static String correctFileSeparators( String filename ) {

        if (filename == null) {
            return null;
        }
        // Only the foreign separator needs replacing on the two common platforms.
        switch (File.separatorChar) {
            case '/' :
                return filename.replace( '\\', File.separatorChar );
            case '\\' :
                return filename.replace( '/', File.separatorChar );
        }
        // Any other separator char gets both slash kinds mapped to it.
        return filename.replace( '/', File.separatorChar ).replace( '\\', File.separatorChar );
    }

    /**
     * Resolves the instance folder to utilise based on any JVM argument "-Dfrinstancepath=<filepath>"
     * that may be supplied.
     * 
     * @param defaultLoc The default folder location used when no frinstancepath argument is given.
     * @return The instance location
     * @throws Exception If the resolved instance folder is not a readable and writable location.
     */
    public static File createInstanceLocation( String defaultLoc ) throws Exception {

        // An explicit frinstancepath always takes precedence over defaultLoc.
        if (System.getProperties().containsKey( "frinstancepath" )) {
            try {
                File instance = new File( correctFileSeparators( System.getProperty( "frinstancepath" ) ) );
                if (!instance.exists()) {
                    // The mkdirs result is ignored; the read/write check below decides whether the
                    // folder is usable.
                    instance.mkdirs();
                }
                if (instance.canWrite() && instance.canRead()) {
                    return instance;
                }
            } catch (Throwable t) {
                // Wraps unexpected errors such as a SecurityException so the cause reaches the
                // caller with the path.
                throw new Exception(
                                    " A problem occurred trying to access the instance folder -Dfrinstancepath="
                                            + correctFileSeparators( System.getProperty( "frinstancepath" ) )
                                            + ". FusionReactor will not start due to the following problem.",
                                    t );
            }
            // Reached when the folder exists but lacks read or write access, or could not be
            // created.
            throw new Exception(
                                "The FusionReactor instance folder specified with -Dfrinstancepath="
                                        + correctFileSeparators( System.getProperty( "frinstancepath" ) )
                                        + " is not read/writable. FusionReactor requires the instance folder to be read/writable by this process to start." );
        } else {
            try {
                // Unlike the frinstancepath branch, the default folder is never created; it must
                // already exist.
                File defaultInstance = new File( defaultLoc );
                if (defaultInstance.canWrite() && defaultInstance.canRead()) {
                    return defaultInstance;
                }
            } catch (Throwable t) {
                throw new Exception(
                                    "A problem occurred trying to access the FusionReactor instance folder "
                                            + defaultLoc
                                            + ". FusionReactor will not start due to the following problem.",
                                    t );

            }
            throw new Exception(
                                "The FusionReactor instance folder "
                                        + defaultLoc
                                        + " is not read/writable. FusionReactor requires the instance folder to be read/writable by this process to start." );
        }
    }

    /**
     * Both streams are closed on return, including the caller's input stream; an existing file is
     * overwritten.
     */
    public static void inputStreamToFile( InputStream inputStream, File out ) throws IOException {

        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream( out );
            int read = 0;
            byte[] bytes = new byte[1024];
            // Copies in 1 KB chunks until end of stream.
            while ((read = inputStream.read( bytes )) != -1) {
                outputStream.write( bytes, 0, read );
            }
        } finally {
            // Close failures are printed rather than thrown so that both streams get a close
            // attempt.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

}
