/*
 * Receives each entry FileSearch reports, split by whether its name matched.
 */
package com.valbevan.fusionreactor.coldfusion.monitor.installer;

import java.io.File;
import java.util.EventListener;

public interface FileSearchEventListener
extends EventListener {

	public void matchedFile(File file);

	public void skippedFile(File file);

}
