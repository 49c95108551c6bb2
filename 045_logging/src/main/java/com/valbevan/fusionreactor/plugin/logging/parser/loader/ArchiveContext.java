package com.valbevan.fusionreactor.plugin.logging.parser.loader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.ZipFile;

/**
 * Holds every opened log stream of one archive; the loader opens it and cleanUp releases it.
 */
public class ArchiveContext {

	private Map<String, InputStream> contents;
	
	private InputStream currentInputStream;
	
	private String currentString;
	
	private ZipFile zipFile;

	/**
	 * Context for reading log files from the provided archive. The files are opened and
	 * ready to parse. Use the {@link #setCurrent(String)} function to switch between the
	 * various log files.
	 * 
	 * @param zipFile The zip file that is being used for the extracting of files
	 * @param contents The opened contents of the zipFile, see {@link ArchiveLoader#loadContext(IArchive)}
	 */
	ArchiveContext(ZipFile zipFile, Map<String, InputStream> contents) {
		super();
		this.zipFile = zipFile;
		this.contents = contents;
	}
	
	/**
	 * Stays null until setCurrent has been given a name present in the archive.
	 */
	public InputStream getInputStream() {
		return currentInputStream;
	}
	
	public String getCurrent() {
		return currentString;
	}
	
	/**
	 * Set the current log file that is going to be parsed. 
	 */
	public void setCurrent(final String fileName) {
		InputStream in = contents.get(fileName);
		if (in != null) {
			currentString = fileName;
			currentInputStream = in;
		}
	}
	
	/**
	 * Closes every stream before the zip file itself, then drops all references, so the context
	 * cannot be used afterwards.
	 */
	void destroy() throws IOException {
		for (String file : contents.keySet()) {
			contents.get(file).close();
		}
		
		zipFile.close();
		contents.clear();
		zipFile = null;
		contents = null;
		
		currentInputStream = null;
		currentString = null;
	}
}
