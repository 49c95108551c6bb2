package com.valbevan.fusionreactor.osgi.fwh.impl;

import com.valbevan.fusionreactor.api.IVersion;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Implementation of IVersion, to provide the current version of FusionReactor
 */
public final class FusionReactorAgentVersion implements IVersion {

    private final Map<String, String> manifestInfo;

    /**
     * Create a new instance of FusionReactorAgentVersion.
     */
    public FusionReactorAgentVersion(Map<String, String> manifestInfo) {
        // A null map is rejected here, so every getter can read manifestInfo without a null check;
        // a missing key just yields null or the getter's default.
        if (manifestInfo == null) {
            throw new IllegalArgumentException("manifestInfo cannot be null");
        }
        this.manifestInfo = manifestInfo;
    }

    /**
     * @see IVersion#getVersion()
     */
    @Override
    public String getVersion() {
        return manifestInfo.get("Implementation-Version");
    }

    /**
     * @see IVersion#getSubversionRevision()
     */
    @Override
    public String getSubversionRevision() {
        return manifestInfo.get("Implementation-Build");
    }

    /**
     * @see IVersion#getBuildNumber()
     */
    @Override
    public String getBuildNumber() {
        String buildNo = manifestInfo.get("Jenkins-Build-Number");
        if (buildNo != null && buildNo.length() != 0) {
            return buildNo;
        }
        // Both a missing and an empty build number give "n/a", so getBuildString always has some
        // text in this position.
        return "n/a";
    }

    /**
     * @see IVersion#getBuildTime()
     */
    @Override
    public Date getBuildTime() {
        String buildTime = manifestInfo.get("Build-Time");

        if (buildTime != null) {
            // The pattern expects values like "20240131-0945", parsed as 31 Jan 2024 09:45 in the
            // default time zone; any other shape is swallowed below and null is returned.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmm");
            try {
                return formatter.parse(buildTime);
            } catch (ParseException pe) {
                // silently eat and return null
            }
        }
        return null;
    }

    /**
     * @see IVersion#getMajor()
     */
    @Override
    public int getMajor() {
        String major = manifestInfo.get("Version-Major");
        // A missing or non-numeric value gives 0, so callers cannot tell "0" from absent or
        // malformed.
        if (major != null) {
            try {
                return Integer.parseInt(major);
            } catch (NumberFormatException nfe) {
                // ignore cause needs to return integer and this is silent fail
            }
        }
        return 0;
    }

    /**
     * @see IVersion#getMinor()
     */
    @Override
    public int getMinor() {
        String minor = manifestInfo.get("Version-Minor");
        if (minor != null) {
            try {
                return Integer.parseInt(minor);
            } catch (NumberFormatException nfe) {
                // ignore cause needs to return integer and this is silent fail
            }
        }
        return 0;
    }

    /**
     * @see IVersion#getMicro()
     */
    @Override
    public int getMicro() {
        String micro = manifestInfo.get("Version-Micro");
        if (micro != null) {
            try {
                return Integer.parseInt(micro);
            } catch (NumberFormatException nfe) {
                // ignore cause needs to return integer and this is silent fail
            }
        }
        return 0;
    }

    /**
     * @see IVersion#getSubversionBranch()
     */
    @Override
    public String getSubversionBranch() {
        return manifestInfo.get("Implementation-Branch");
    }

    /**
     * @see IVersion#getBuildString()
     */
    @Override
    public String getBuildString() {
        // A null branch is not "trunk" and so yields the suffix ".null"; with build 42, revision
        // abc and branch foo the result is "fusionreactor.42.abc.foo".
        String branch = getSubversionBranch();
        if ("trunk".equals(branch)) {
            // trunk becomes empty
            branch = "";
        } else {
            // branch prepended by a dot, so: foo becomes .foo
            branch = "." + branch;
        }

        return "fusionreactor." + getBuildNumber() + "." + getSubversionRevision() + branch;
    }

}
