/*
 * Exposes a version string, its major, minor and micro numbers, and source and build details.
 */
package com.valbevan.fusionreactor.api;

import java.util.Date;

public interface IVersion {
    String getVersion();

    int getMajor();

    int getMinor();

    int getMicro();

    String getSubversionRevision();

    String getSubversionBranch();

    String getBuildNumber();

    Date getBuildTime();

    String getBuildString();
}
