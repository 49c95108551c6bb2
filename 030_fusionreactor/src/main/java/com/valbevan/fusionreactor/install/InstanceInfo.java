/*
 * Describes one server instance: its name, descriptor and library locations, an optional service
 * name, start and stop commands, and the web application folders found under a directory. The path
 * constructors walk the directory tree at creation time and record each folder that directly
 * contains a WEB-INF entry. Equality, hashing and name ordering let instances be compared, kept in
 * hash collections and sorted.
 */
package com.valbevan.fusionreactor.install;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class InstanceInfo implements Serializable, Comparable {

	private static final long serialVersionUID = -8090275020130923895L;

	private String defaultWebDescriptor;
	private String name;
	private String nativeLibFolder;
	private String serviceName;
	private String sharedLibFolder;
	private String startCommand;
	private String stopCommand;
	/**
	 * Null after the no-argument constructor; the path constructors start it empty and fill it by
	 * scanning.
	 */
	private List webAppFolders;

	/**
	 * Two objects are equal when name, default web descriptor, both library folders and the
	 * web-app folder lists match; service name and commands are ignored. The getClass check means
	 * a subclass instance never equals a plain one.
	 */
	public boolean equals(Object obj) {

		if (this == obj) {
			return true;
		}

		if (obj == null || obj.getClass() != this.getClass()) {
			return false;
		}

		InstanceInfo ii = (InstanceInfo) obj;
		return same(this.defaultWebDescriptor, ii.getDefaultWebDescriptor()) && same(this.name, ii.getName())
				&& same(this.nativeLibFolder, ii.getNativeLibFolder()) && same(this.sharedLibFolder, ii.getSharedLibFolder())
				&& same(this.webAppFolders, ii.getWebAppFolders());
	}

	// Null-safe equality of two values.
	private static boolean same(Object first, Object second) {
		return first == null ? second == null : first.equals(second);
	}

	/**
	 * Combines the same fields as equals except name, starting at 7 and multiplying by 31 at each
	 * step. Leaving a field out still gives equal hashes for equal objects.
	 */
	public int hashCode() {
		int hash = 7;
		hash = 31 * hash + (null == this.defaultWebDescriptor ? 0 : this.defaultWebDescriptor.hashCode());
		hash = 31 * hash + (null == this.nativeLibFolder ? 0 : this.nativeLibFolder.hashCode());
		hash = 31 * hash + (null == this.sharedLibFolder ? 0 : this.sharedLibFolder.hashCode());
		hash = 31 * hash + (null == this.webAppFolders ? 0 : this.webAppFolders.hashCode());
		return hash;
	}

	/**
	 * Creates a new InstanceInfo object.
	 */
	public InstanceInfo() {
	}

	/**
	 * Creates a new InstanceInfo object.
	 */
	public InstanceInfo(String name, File path) {
		this.name = name;
		webAppFolders = new ArrayList();
		// Scanning a path that is not a directory leaves the list empty.
		scan(path);
	}

	/**
	 * Creates a new InstanceInfo object.
	 */
	public InstanceInfo(String name, String path) {
		this.name = name;
		webAppFolders = new ArrayList();
		scan(new File(path));
	}

	/**
	 * @return Returns the defaultWebDescriptor.
	 */
	public String getDefaultWebDescriptor() {
		return defaultWebDescriptor;
	}

	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return Returns the nativeLibFolder.
	 */
	public String getNativeLibFolder() {
		return nativeLibFolder;
	}

	public String getServiceName() {
		return serviceName;
	}

	/**
	 * @return Returns the sharedLibFolder.
	 */
	public String getSharedLibFolder() {
		return sharedLibFolder;
	}

	public String getStartCommand() {
		return startCommand;
	}

	public String getStopCommand() {
		return stopCommand;
	}

	/**
	 * @return Returns the webAppFolders.
	 */
	public List getWebAppFolders() {
		return webAppFolders;
	}

	/**
	 * @param defaultWebDescriptor
	 *            The defaultWebDescriptor to set.
	 */
	public void setDefaultWebDescriptor(String defaultWebDescriptor) {
		this.defaultWebDescriptor = defaultWebDescriptor;
	}

	/**
	 * @param name
	 *            The name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param nativeLibFolder
	 *            The nativeLibFolder to set.
	 */
	public void setNativeLibFolder(String nativeLibFolder) {
		this.nativeLibFolder = nativeLibFolder;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	/**
	 * @param sharedLibFolder
	 *            The sharedLibFolder to set.
	 */
	public void setSharedLibFolder(String sharedLibFolder) {
		this.sharedLibFolder = sharedLibFolder;
	}

	public void setStartCommand(String startCommand) {
		this.startCommand = startCommand;
	}

	public void setStopCommand(String stopCommand) {
		this.stopCommand = stopCommand;
	}

	/**
	 * @param webAppFolders
	 *            The webAppFolders to set.
	 */
	public void setWebAppFolders(List webAppFolders) {
		this.webAppFolders = webAppFolders;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();

		buf.append("name=");
		buf.append(name);
		buf.append(", defaultWebDescriptor=");
		buf.append(defaultWebDescriptor);
		buf.append(", sharedLibFolder=");
		buf.append(sharedLibFolder);
		buf.append(", nativeLibFolder=");
		buf.append(nativeLibFolder);

		if (serviceName != null) {
			buf.append(", ");
			buf.append("serviceName=");
			buf.append(serviceName);
		}

		// Commands are printed only as a pair, when both are set.
		if (startCommand != null && stopCommand != null) {
			buf.append(", ");
			buf.append("startCommand=");
			buf.append(startCommand);
			buf.append(", ");
			buf.append("stopCommand=");
			buf.append(stopCommand);
		}

		buf.append(", webAppFolders=");
		buf.append(webAppFolders);

		return buf.toString();
	}

	// Normalize path to be in Unix format.
	private String normalize(String path) {
		// Turns backslashes into forward slashes, so "C:\apps\site" becomes "C:/apps/site".
		return path.replace('\\', '/');
	}

	// Scan root path recursively for WEB-INF occurrences.
	private void scan(File root) {

		if (!root.isDirectory()) {
			return;
		}

		File[] file = root.listFiles();

		// listFiles returns null when the directory cannot be read, so such folders are skipped.
		if (file == null) {
			return;
		}

		for (int n = 0; n < file.length; n++) {
			// The name must be exactly WEB-INF, case included. Its parent folder is recorded and
			// the WEB-INF directory itself is not searched further. Other entries recurse, and
			// plain files stop at the directory check. For root/a/WEB-INF and root/b/c/WEB-INF,
			// the list gets the absolute paths of a and c.
			if (file[n].getName().compareTo("WEB-INF") == 0) {
				webAppFolders.add(normalize(file[n].getParentFile().getAbsolutePath()));
			} else {
				scan(file[n]);
			}
		}
	}

	/**
	 * Orders by case-sensitive String comparison of names. A null name on this object, or an
	 * argument that is not an InstanceInfo, throws.
	 */
	public int compareTo(Object instInfo) {
		return this.name.compareTo(((InstanceInfo) instInfo).getName());
	}

}
