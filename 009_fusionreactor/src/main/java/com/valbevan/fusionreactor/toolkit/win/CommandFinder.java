package com.valbevan.fusionreactor.toolkit.win;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds a Windows system command, such as reg.exe or wmic.exe, by its file name.
 * <p>
 * The Windows folders are searched first (System32 and its wbem folder under %SystemRoot%, or
 * %windir%), so a program of the same name placed earlier on the PATH is not picked up; then the
 * folders of the PATH in order.
 */
public class CommandFinder {

	private final String command;

	/**
	 * @param command the file name of the command, for example "reg.exe"
	 */
	public CommandFinder(String command) {
		this.command = command;
	}

	/**
	 * @return the command file, or null when it is in none of the searched folders
	 */
	public File find() {
		for (File folder : getSearchFolders()) {
			File candidate = new File(folder, command);
			if (candidate.isFile()) {
				return candidate;
			}
		}
		return null;
	}

	private List<File> getSearchFolders() {
		List<File> folders = new ArrayList<File>();
		String systemRoot = System.getenv("SystemRoot");
		if (systemRoot == null) {
			systemRoot = System.getenv("windir");
		}
		if (systemRoot != null) {
			File system32 = new File(systemRoot, "System32");
			folders.add(system32);
			folders.add(new File(system32, "wbem"));
		}
		String path = System.getenv("PATH");
		if (path != null) {
			for (String entry : path.split(File.pathSeparator)) {
				// entries may be quoted when they hold spaces
				entry = entry.trim();
				if (entry.length() > 1 && entry.startsWith("\"") && entry.endsWith("\"")) {
					entry = entry.substring(1, entry.length() - 1);
				}
				if (entry.length() > 0) {
					folders.add(new File(entry));
				}
			}
		}
		return folders;
	}
}
