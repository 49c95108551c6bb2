/*
 * Declares read access to version data: full string, major, minor and micro numbers, commit,
 * branch, build number, time and build string.
 */
package com.valbevan.fusionreactor.api;

import java.util.Date;

public interface IVersion {
	
	public String getVersion();

	public int getMajor();

	public int getMinor();

	public int getMicro();

	public String getCommitRevision();
	
	public String getBranch();
	
	public String getBuildNumber();

	public Date getBuildTime();

	public String getBuildString();

}
