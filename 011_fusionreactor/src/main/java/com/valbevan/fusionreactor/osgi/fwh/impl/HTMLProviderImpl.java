/*
 * Serves HTML resources by relative path, preferring files under the instance root's html
 * directory and falling back to class-loader resources under a fixed root. getFileStream validates
 * the path, tries disk (plain name, then ".gz"), then the classpath (plain, then ".gz"). It wraps
 * the found stream with a flag saying whether the content is gzip. getFile drains that stream into
 * a byte array and closes it.
 */
package com.valbevan.fusionreactor.osgi.fwh.impl;

import com.valbevan.fusionreactor.osgi.IHTMLProvider;
import com.valbevan.fusionreactor.osgi.IHTMLResource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessControlException;
import java.util.Map;

public class HTMLProviderImpl implements IHTMLProvider {

    private static final String ROOT_HTML_PATH = "com.valbevan.fusionreactor.resources/html";
    private final ClassLoader classLoader;
    private final File htmlPath;

    public HTMLProviderImpl(ClassLoader classLoader, Map instanceInfo) {
        this.classLoader = classLoader;
        // The "instanceRoot" entry is cast to String, so a value of another type throws
        // ClassCastException here.
        String instanceRoot = (String) instanceInfo.get("instanceRoot");
        htmlPath = new File(instanceRoot + File.separatorChar + "html");
    }

    @Override
    public byte[] getFile(String path) throws IOException, AccessControlException {
        // try to find the actual resource
        IHTMLResource resource = getFileStream(path);
        if (resource == null) {
            throw new FileNotFoundException("Unable to find file for path: " + path);
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        InputStream in = resource.getInputStream();

        // Bytes are returned as stored, so gzip content stays compressed and the resource's
        // compression flag is not passed on. The finally closes the stream even when reading
        // fails.
        try {
            byte[] buf = new byte[4096];
            int read = 0;
            while (read != -1) {
                read = in.read(buf);
                if (read > 0) {
                    output.write(buf, 0, read);
                }
            }
        } finally {
            in.close();
        }

        return output.toByteArray();
    }

    @Override
    public IHTMLResource getFileStream(String path) throws IOException, AccessControlException {
        if (path == null) {
            throw new NullPointerException("Parameter: path, cannot be null");
        }

        // These checks run on the raw string: a trailing separator is refused, and any "..", even
        // in "file..txt", is refused.
        if (path.endsWith("/") || path.endsWith("\\")) {
            throw new AccessControlException("Parameter: path, cannot reference a directory: " + path);
        }

        if (path.contains("..")) {
            throw new AccessControlException("Parameter: path, cannot reference parent directories: " + path);
        }

        // if file exists on disk, use it
        IHTMLResource fromDisk = getFileStreamFromDisk(path);
        if (fromDisk != null) {
            return fromDisk;
        }

        // otherwise, fetch from class loader

        String usePath;
        // The classpath name always gets a leading separator, then backslashes become '/'. For
        // example "css\app.css" becomes "com.valbevan.fusionreactor.resources/html/css/app.css".
        if (path.startsWith("/") || path.startsWith("\\")) {
            usePath = path;
        } else {
            usePath = File.separatorChar + path;
        }

        InputStream resourceAsStream = classLoader.getResourceAsStream(ROOT_HTML_PATH + usePath.replaceAll("\\\\", "/"));
        if (resourceAsStream != null) {
            // The gzip flag comes from the requested name ending in "gz" (not ".gz"), so a name
            // such as "x.svgz" is also flagged.
            return new HTMLProviderResource(resourceAsStream, usePath.endsWith("gz"));
        }

        // The ".gz" fallback is always flagged compressed.
        InputStream compressedResourceAsStream = classLoader.getResourceAsStream(ROOT_HTML_PATH + usePath.replaceAll("\\\\", "/") + ".gz");
        if (compressedResourceAsStream != null) {
            return new HTMLProviderResource(compressedResourceAsStream, true);
        }

        throw new FileNotFoundException("Cannot find the file: " + path);
    }

    private IHTMLResource getFileStreamFromDisk(String path) throws FileNotFoundException {
        File found = fileExistsOnDisk(path, htmlPath);
        if (found == null) {
            return null;
        }

        // The flag follows the name of the file actually found, so a ".gz" fallback on disk is
        // flagged.
        return new HTMLProviderResource(new FileInputStream(found), found.getName().endsWith("gz"));
    }

    /**
     * A plain file wins over its ".gz" sibling; exists() is also true for directories, and null
     * means neither was found.
     */
    public static File fileExistsOnDisk(String uri, File homeDir) {

        File uncompressed = new File(homeDir, uri);

        if (uncompressed.exists()) {
            return uncompressed;
        }

        File compressed = new File(homeDir, uri + ".gz");

        if (compressed.exists()) {
            return compressed;
        }

        return null;
    }

    /**
     * Holds the stream without reading it; whoever calls getFileStream directly owns the stream
     * and must close it.
     */
    private static class HTMLProviderResource implements IHTMLResource {
        private final boolean isGzipCompressed;
        private final InputStream stream;

        public HTMLProviderResource(InputStream stream, boolean isGzipCompressed) {
            this.isGzipCompressed = isGzipCompressed;
            this.stream = stream;
        }

        public InputStream getInputStream() {
            return stream;
        }

        public boolean isGzipCompressed() {
            return isGzipCompressed;
        }
    }

}
