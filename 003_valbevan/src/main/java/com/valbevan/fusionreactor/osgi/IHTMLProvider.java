/*
 * Contract for loading a file by path, as a byte array or a stream resource.
 */
package com.valbevan.fusionreactor.osgi;

import java.io.IOException;
import java.security.AccessControlException;

public interface IHTMLProvider {
    byte[] getFile(String path) throws IOException, AccessControlException;

    IHTMLResource getFileStream(String path) throws IOException, AccessControlException;
}
