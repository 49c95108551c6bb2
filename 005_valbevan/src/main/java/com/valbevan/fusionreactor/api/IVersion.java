/*
 * Read-only version description: a version string, its major, minor and micro numbers, and
 * source-control and build details.
 */
package com.valbevan.fusionreactor.api;

import java.util.Date;

public interface IVersion {
    public String getVersion();

    public int getMajor();

    public int getMinor();

    public int getMicro();

    public String getSubversionRevision();

    public String getSubversionBranch();

    public String getBuildNumber();

    public Date getBuildTime();
}
