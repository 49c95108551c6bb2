/*
 * Exposes the log files inside a zip archive, either as a list of names or as an open
 * ArchiveContext. Both paths walk the zip entries in the same way. Entries whose reported size is
 * zero or less are skipped, the rotator folder prefix is stripped from each name, and names on the
 * ignore list are dropped. The context keeps the ZipFile and its entry streams open, so each
 * loadContext call must be paired with cleanUp. bindLog and unbindLog set and clear the LogService
 * field, which is only read through the null-checked log helper.
 */
package com.valbevan.fusionreactor.plugin.logging.parser.loader;

import com.valbevan.fusionreactor.capi.archiver.IArchive;
import com.valbevan.fusionreactor.plugin.logging.parser.exception.ArchiveLoadingException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.log.LogService;

@Component(
		   immediate = true,
		   policy = ConfigurationPolicy.IGNORE)
@Service(IArchiveLoader.class)
public class ArchiveLoader implements IArchiveLoader {
	
	/**
	 * Names are compared after the prefix is stripped, and only an exact match excludes an entry.
	 */
	private static final List<String> IGNORE_LIST = Arrays.asList("logspan");
	
	/**
	 * Removed with replace, so the prefix is stripped wherever it appears in the name; for example
	 * "fr-logrotator-plugin/app.log" becomes "app.log".
	 */
	private static final String ZIP_LOG_PREFIX = "fr-logrotator-plugin/";
	
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected LogService log;
	
	@Override public Collection<String> getLogFileNames(IArchive iArchive) throws ArchiveLoadingException {
		
		if (iArchive == null) {
			throw new ArchiveLoadingException("Invalid request");
		}
		
		List<String> list = new ArrayList<String>();
		
		// try-with-resources closes the zip as soon as the names are collected, so nothing stays
		// open after this call.
		try (ZipFile zipFile = new ZipFile(iArchive.getArchive())) {
			
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Skips empty files, directory entries of size zero, and entries whose size is
				// unknown (-1).
				if (entry.getSize() <= 0) {
					continue;
				}
				String fileName = entry.getName().replace(ZIP_LOG_PREFIX, "");
				if (IGNORE_LIST.contains(fileName)) {
					continue;
				}
				list.add(fileName);
			}
		} catch (IOException e) {
			throw new ArchiveLoadingException("Could not load Archive -- " + e.getMessage());
		}

		return list;
	}
	
	@Override public ArchiveContext loadContext(IArchive iArchive) throws ArchiveLoadingException {
		
		if (iArchive == null) {
			throw new ArchiveLoadingException("Invalid request");
		}
		
		try {
			// Not closed here on success, because the returned context owns the zip until cleanUp
			// is called.
			ZipFile zipFile = new ZipFile(iArchive.getArchive());
			
			Map<String, InputStream> fileMap = new HashMap<String, InputStream>();
			
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (entry.getSize() <= 0) {
					continue;
				}
				String fileName = entry.getName().replace(ZIP_LOG_PREFIX, "");
				
				if (IGNORE_LIST.contains(fileName)) {
					continue;
				}
				
				// If two entries reduce to the same name after stripping, the later stream
				// replaces the earlier one in the map.
				fileMap.put(fileName, zipFile.getInputStream(entry));
			}
			
			return new ArchiveContext(zipFile, fileMap);
		} catch (IOException e) {
			throw new ArchiveLoadingException("Could not load Archive -- " + e.getMessage());
		}
	}
	
	@Override public void cleanUp(ArchiveContext context) {
		if (context == null) {
			return;
		}
		
		try {
			// Failures while closing are swallowed, so cleanUp never throws.
			context.destroy();
		} catch (Exception e) {

		}
	}
	
	protected void log(int level, String message, Throwable t) {
		LogService l = log;
		if (l != null) {
			l.log(level, message, t);
		}
	}
	
	protected void bindLog(LogService log) {
		this.log = log;
	}
	
	protected void unbindLog(LogService service) {
		// The field is cleared only when the service being removed is the one currently bound.
		if (this.log == service) {
			this.log = null;
		}
	}
}
