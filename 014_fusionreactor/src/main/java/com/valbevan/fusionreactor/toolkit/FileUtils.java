package com.valbevan.fusionreactor.toolkit;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * A Utility class for the managing of files
 */
public class FileUtils {
    /**
     * Pattern for detecting valid glob characters - see {@link
     * java.nio.file.FileSystem#getPathMatcher(String)}.
     */
    private static final Pattern VALID_GLOB = Pattern.compile( "([!{@(+\\[*?])" );
    /** the prefix for all glob expressions - see {@link java.nio.file.FileSystem#getPathMatcher(String)} */
    private static final String GLOB_PREFIX = "glob:";

    /**
     * Private constructor to prevent this being called
     */
    private FileUtils() {
        super();
    }

    /**
     * Read a file into a string.
     *
     * @param file     the file to read in
     * @return the contents of the file as String
     * @throws IOException if the file can not be read
     */
    public static String readFile( final File file ) throws IOException {
        return readFile( file, StandardCharsets.UTF_8 );
    }

    /**
     * Read a file into a string.
     *
     * @param file        the file to read in
     * @param charsetName the name of the charset to use reading the file
     * @return the contents of the file as String
     * @throws IOException if the file can not be read
     */
    public static String readFile( final File file, final String charsetName ) throws IOException {
        // Charset.forName throws an unchecked exception for an unknown or illegal charset name
        // rather than an IOException.
        Charset charSet = Charset.forName( charsetName );
        return readFile( file, charSet );
    }

    /**
     * Read a file into a string.
     *
     * @param file        the file to read in
     * @param charSet the name of the charset to use reading the file
     * @return the contents of the file as String
     * @throws IOException if the file can not be read
     */
    public static String readFile( final File file, final Charset charSet ) throws IOException {
        // The stream opened here is closed by the try-with-resources in the overload that takes
        // the stream.
        return readFile( new FileInputStream( file ), charSet );
    }

    /**
     * Read data from an input stream as a string.
     *
     * @param inputStream the input stream to read
     * @param charSet     the character set to use reading the file
     * @return the contents read from the input stream as String
     * @throws IOException if the file can not be read
     */
    public static String readFile( final FileInputStream inputStream, final Charset charSet ) throws IOException {
        // Closing the reader also closes the caller's stream, so the stream cannot be reused after
        // this call.
        try( BufferedReader in = new BufferedReader( new InputStreamReader( inputStream, charSet ) ) ) {
            StringBuilder fileData = new StringBuilder();
            char[] buf = new char[8192];
            for( ; ; ) {
                int rsz = in.read( buf, 0, buf.length );
                if( rsz < 0 )
                    break;
                fileData.append( buf, 0, rsz );
            }
            return fileData.toString();
        }
    }

    /**
     * Read the lines of an input stream as UTF-8.
     *
     * @param inputStream the input stream to read
     * @return the lines read from the input stream
     * @throws IOException if the file can not be read
     */
    public static Collection<String> readLines( final InputStream inputStream ) throws IOException {
        return readLines( inputStream, StandardCharsets.UTF_8 );
    }

    /**
     * Read the lines of a file.
     *
     * @param file        the file to read in
     * @return the lines of the file
     * @throws IOException if the file can not be read
     */
    public static Collection<String> readLines( final File file ) throws IOException {
        // This reads as UTF-8, and the stream is closed by the overload that reads the lines.
        return readLines( new FileInputStream( file ));
    }

    /**
     * Read the lines of a stream.
     *
     * @param inputStream the stream to read in
     * @param charsetName the name of the charset to use reading the file
     * @return the lines of the stream
     * @throws IOException if the file can not be read
     */
    public static Collection<String> readLines( final InputStream inputStream, final String charsetName ) throws IOException {
        Charset charSet = Charset.forName( charsetName );
        return readLines( inputStream, charSet );
    }

    /**
     * Read the lines of a stream.
     *
     * @param inputStream the stream to read in
     * @param charSet     the name of the charset to use reading the file
     * @return the lines of the stream
     * @throws IOException if the file can not be read
     */
    public static Collection<String> readLines( final InputStream inputStream, final Charset charSet ) throws IOException {
        // Line terminators are stripped, and an empty stream gives an empty list.
        List<String> lines = new ArrayList<>();

        try( BufferedReader in = new BufferedReader( new InputStreamReader( inputStream, charSet ) ) ) {
            String line;
            while( ( line = in.readLine() ) != null ) {
                lines.add( line );
            }
        }
        return lines;
    }

    /**
     * Write a string to a file.
     *
     * @param file     the file to write
     * @param contents the contents of the file as String
     * @throws IOException if the file can not be written
     */
    public static void writeFile( final File file, final String contents ) throws IOException {
        writeFile( file, contents, StandardCharsets.UTF_8 );
    }

    /**
     * Write a string to a file.
     *
     * @param file        the file to write
     * @param contents    the contents of the file as String
     * @param charsetName the name of the charset to use reading the file
     * @throws IOException if the file can not be written
     */
    public static void writeFile( final File file, final String contents, final String charsetName ) throws IOException {
        Charset charSet = Charset.forName( charsetName );
        writeFile( file, contents, charSet );
    }

    /**
     * Write a string to a file.
     *
     * @param file        the file to write
     * @param contents    the contents of the file as String
     * @param charSet the name of the charset to use reading the file
     * @throws IOException if the file can not be written
     */
    public static void writeFile( final File file, final String contents, final Charset charSet ) throws IOException {
        // An existing file is truncated, and the BufferedWriter is closed first so its buffer is
        // flushed before the underlying stream closes.
        try( FileOutputStream fout = new FileOutputStream( file );
                OutputStreamWriter streamWriter = new OutputStreamWriter( fout, charSet );
                BufferedWriter out = new BufferedWriter( streamWriter ) ) {
            out.append( contents );
        }
    }

    /**
     * Generate a checksum for the file
     *
     * @param file the file to check
     * @return the checksum
     *
     * @throws IOException if there is an issue reading the file
     * @throws NoSuchAlgorithmException if there is an issue getting the algorithm from the JVM
     */
    public static byte[] generateMD5Checksum( File file ) throws IOException, NoSuchAlgorithmException {
        try( InputStream fis = new FileInputStream( file ) ) {
            byte[] buffer = new byte[8096];
            MessageDigest complete = MessageDigest.getInstance( "MD5" );

            int numRead = 0;
            // read returns -1 only at end of stream; a read of 0 bytes is skipped and the loop
            // carries on.
            while( numRead != -1 ) {
                numRead = fis.read( buffer );
                if( numRead > 0 ) complete.update( buffer, 0, numRead );
            }
            return complete.digest();
        }
    }

    /**
     * Get the string of the digest
     *
     * @param file the file to check
     * @return the string value of the digest
     * @throws IOException if there is an issue generating the checksum
     */
    public static String getMD5Checksum( File file ) throws IOException {
        try {
            byte[] buffer = generateMD5Checksum( file );
            StringBuilder hexString = new StringBuilder();
            for( byte aByte : buffer ) {
                // The mask turns a negative byte into 0 to 255, and a single hex digit is padded,
                // so every byte gives two characters; for example 0x0A gives "0a" and 16 bytes
                // give 32 characters.
                String hex = Integer.toHexString( 0xff & aByte );
                if( hex.length() == 1 ) hexString.append( '0' );
                hexString.append( hex );
            }
            return hexString.toString();
        } catch( NoSuchAlgorithmException nsae ) {
            // The checked digest exception is wrapped so that callers only need to handle
            // IOException.
            throw new IOException( nsae );
        }
    }

    /**
     * Compress a byte array
     *
     * @param bytes the bytes to compress.
     * @return the bytes compressed
     * @throws IOException if there is an issue compressing the data
     */
    public static byte[] gzipCompress( byte[] bytes ) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream( bytes.length );
        try {
            // The GZIP stream must be closed before toByteArray so the trailer is written; closing
            // a ByteArrayOutputStream has no effect, so its bytes can still be read afterwards.
            try( GZIPOutputStream gzipOS = new GZIPOutputStream( baos ) ) {
                gzipOS.write( bytes );
            }
        } finally {
            baos.close();

        }
        return baos.toByteArray();
    }

    /**
     * Method to return a list of {@link File} objects that match the supplied paths
     * <br/>If any relative path is supplied this will be relative to the base of the application.
     * @see #pollFilePaths(String[])
     *
     * @param filePaths - A String [] of File paths that can contain glob values
     * @return List<File>
     * @throws IOException if there is a matching issue
     */

    public static List<File> pollFiles(String[] filePaths ) throws IOException{
        List<File>  matchedFiles = new ArrayList<>();
        // Each pattern is walked separately, so a file that matches several patterns is added once
        // per pattern.
        for (String filesPath : filePaths) {
            filesPath = filesPath.trim();
            // The glob is matched against the full path as the walk produces it, so a relative
            // pattern only matches paths walked from a relative root.
            PathMatcher matcher = FileSystems.getDefault().getPathMatcher( GLOB_PREFIX + filesPath );
            // The walk starts at the deepest directory before the first glob segment, which limits
            // the traversal to the fixed prefix of the pattern.
            Files.walkFileTree( Paths.get( getLatestPath( filesPath ) ), new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile( Path file, BasicFileAttributes attrs ) throws IOException {
                    if( matcher.matches( file ) ) {
                        matchedFiles.add( file.toFile() );
                    }
                    // Returning the default result keeps the walk going into every subdirectory.
                    return super.visitFile( file, attrs );
                }
            } );
        }
        return matchedFiles;
    }

    /**
     * Method to return a list of {@link File} absolute paths that match the supplied paths
     * <br/>If any relative path is supplied this will be relative to the base of the application.
     * @see #pollFiles(String[])
     *
     * @param filePaths - A String [] of File paths that can contain glob values
     * @return List<String> of absolute paths
     * @throws IOException if there is a matching issue
     */
    public static List<String> pollFilePaths(String[] filePaths ) throws IOException{
        List<String> matchedFiles = new ArrayList<>();
        for (String filesPath : filePaths) {
            filesPath = filesPath.trim();
            PathMatcher matcher = FileSystems.getDefault().getPathMatcher( GLOB_PREFIX + filesPath );
            // This walk follows the same rules as pollFiles but collects absolute path strings
            // instead of files.
            Files.walkFileTree( Paths.get( getLatestPath( filesPath ) ), new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile( Path file, BasicFileAttributes attrs ) throws IOException {
                    if( matcher.matches( file ) ) {
                        matchedFiles.add( file.toAbsolutePath().toString() );
                    }
                    return super.visitFile( file, attrs );
                }
            } );
        }
        return matchedFiles;
    }

    /**
     * If the glob {@link String} is for deep matching of all files then none of the existing node names
     * may contain a valid glob character. This method returns the longest node path from the root that
     * doesn't contain a valid glob character.
     *
     * @param filesPath The {@link String} glob used for matching {@link File}s.
     * @return Latest nodes in path string containing no valid glob characters.
     */
    private static String getLatestPath( String filesPath ) {
        StringBuilder sb = new StringBuilder();
        // The split uses the platform separator, so on Windows a pattern written with forward
        // slashes is treated as a single segment.
        String[] split = filesPath.split( Pattern.quote( File.separator ) );
        int length = split.length;
        int i = 0;
        for( String s : split ) {
            if( VALID_GLOB.matcher( s ).find() || i == length - 1 ) break;
            sb.append( s ).append( File.separator );
            i++;
        }
        return sb.toString();
    }

    /**
     * Takes an absolute {@link File} path and compares it against the supplied pattern(s). If any of the supplied
     * patterns match the supplied for the source, then this will return {@code true}.
     *
     * @param sourceFilePath The source {@link File} path
     * @param targetFilePaths One or more {@link PathMatcher} patterns
     * @return True if the {@link File} path matches one or more pattern
     */
    public static boolean isFileInTargetPaths(String sourceFilePath, String[] targetFilePaths){
        // A null or empty source never matches, even against a match-all pattern.
        if (sourceFilePath == null || sourceFilePath.isEmpty()) return false;
        for (String pattern : targetFilePaths){
            PathMatcher matcher = FileSystems.getDefault().getPathMatcher( GLOB_PREFIX + pattern.trim() );
            if(matcher.matches(Paths.get(sourceFilePath))) return true;
        }
        return false;
    }

}
