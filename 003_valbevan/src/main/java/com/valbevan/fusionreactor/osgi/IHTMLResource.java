/*
 * A resource stream together with whether its bytes are gzip-compressed.
 */
package com.valbevan.fusionreactor.osgi;

import java.io.InputStream;

public interface IHTMLResource {
    public InputStream getInputStream();

    public boolean isGzipCompressed();
}
