package com.valbevan.imported.httpclient;

/**
 * This interface allows control over how filenames are mangled by
 * requests/responses to prevent naming problems on a variety of target
 * platforms.
 *
 */

public interface FilenameMangler {
	/**
	 * Mangles the filename. This returns a filename that is valid on the local
	 * system. It gets consulted by requests as well as responses.
	 *
	 * @param locfile
	 *            the filename to be mangled.
	 * @param contenttype
	 *            the content type of the file contained in <var>locfile</var>.
	 *
	 * @return the mangled filename.
	 */
	public String mangleFilename(String locfile, String contenttype);

}
