/*
 * Read-only result of a page: body stream, headers, MIME type, status text and numeric status.
 */
package com.valbevan.fusionreactor.plugin.ux;

import java.io.InputStream;
import java.util.Properties;

public interface IPageResponse {
	public InputStream getData();
	public Properties getHeaders();
	public String getMimeType();
	public String getStatus();
	public int getRealStatusCode();
}
