/*
 * Contract for reading an archive's log entries: either list their names, or open them as a
 * context that must later be passed to cleanUp.
 */
package com.valbevan.fusionreactor.plugin.logging.parser.loader;

import com.valbevan.fusionreactor.capi.archiver.IArchive;
import com.valbevan.fusionreactor.plugin.logging.parser.exception.ArchiveLoadingException;

import java.util.Collection;

public interface IArchiveLoader {
	Collection<String> getLogFileNames(IArchive archive) throws ArchiveLoadingException;

	ArchiveContext loadContext(IArchive archive) throws ArchiveLoadingException;

	void cleanUp(ArchiveContext context);
}
