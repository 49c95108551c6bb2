/*
 * Serves files from the classpath through the HTML provider interface. getFileStream wraps a path
 * in a resource whose stream is opened only when asked for, and getFile reads that stream to its
 * end into a byte array.
 */
package com.valbevan.fusionreactor.plugin.reports.internal;

import com.valbevan.fusionreactor.osgi.IHTMLProvider;
import com.valbevan.fusionreactor.osgi.IHTMLResource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessControlException;

/**
 * Serves email resources from the classpath.
 *
 */
public class EmailResourceProvider implements IHTMLProvider {

    @Override
    public byte[] getFile(final String path) throws IOException, AccessControlException {
        // Reuses getFileStream so both entry points resolve the path the same way.
        IHTMLResource resource = getFileStream(path);
        InputStream resourceAsStream = resource.getInputStream();
        int b;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Copies one byte at a time until read returns -1, the end of the stream.
        while ((b = resourceAsStream.read()) != -1) {
            bos.write(b);
        }
        bos.flush();
        byte[] bytes = bos.toByteArray();
        bos.close();
        return bytes;
    }

    @Override
    public IHTMLResource getFileStream(final String path) throws IOException, AccessControlException {
        return new IHTMLResource() {
            @Override
            public InputStream getInputStream() {
                // A path without a leading slash gets one, so it is resolved from the classpath
                // root rather than relative to the package of this anonymous class; for example
                // "email/a.html" is looked up as "/email/a.html".
                if (path.startsWith("/")) {
                    return getClass().getResourceAsStream(path);
                } else {
                    return getClass().getResourceAsStream("/" + path);
                }
            }

            @Override
            public boolean isGzipCompressed() {
                // Every resource from this provider is reported as uncompressed.
                return false;
            }
        };
    }


}
