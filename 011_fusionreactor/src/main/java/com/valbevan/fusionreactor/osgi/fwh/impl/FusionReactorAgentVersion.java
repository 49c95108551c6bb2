/*
 * Exposes build metadata from a manifest attribute map given at construction. Each getter reads
 * its key when called. The numeric and date getters convert the stored string and fall back to 0,
 * null or "n/a" instead of throwing.
 */
package com.valbevan.fusionreactor.osgi.fwh.impl;

import com.valbevan.fusionreactor.api.IVersion;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * This is the version object that contains information about the build.
 *
 * The logic extracts the information from the given manifest values.
 *
 */
public final class FusionReactorAgentVersion implements IVersion {

    private final Map<String,String> manifestInfo;

    public FusionReactorAgentVersion(Map<String, String> manifestInfo) {

        // Rejecting null here lets every getter call get without a check.
        if (manifestInfo == null) {
            throw new IllegalArgumentException("manifestInfo cannot be null");
        }

        this.manifestInfo = manifestInfo;
    }

    /**
     * Implementation-Version
     */
    public String getVersion() {
        return manifestInfo.get("Implementation-Version");
    }

    public String getSubversionRevision() {
        return manifestInfo.get("Implementation-Build");
    }

    public String getBuildNumber() {
        String buildNo = manifestInfo.get("Jenkins-Build-Number");

        // A missing or empty build number both yield "n/a".
        if (buildNo == null || buildNo.length() == 0) {
            return "n/a";
        } else {
            return buildNo;
        }
    }

    /**
     * Build-Time, in the format yyyyMMdd-HHmm
     */
    public Date getBuildTime() {

        String buildTime = manifestInfo.get("Build-Time");

        if (buildTime != null) {
            // The pattern expects an eight-digit date, a hyphen, then four digits of hours and
            // minutes. A new formatter per call keeps one from being shared across threads.
            SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMdd-HHmm");

            try {
                Date d = formatter.parse(buildTime);
                return d;
            } catch (ParseException pe) {
                // An unparsable value yields null, the same as a missing key, so callers cannot
                // tell the two apart.
                return null;
            }

        } else {
            return null;
        }
    }

    public int getMajor() {
        String major = manifestInfo.get("Version-Major");

        if (major != null) {
            try {
                // For example "7" gives 7, while "7a" or a missing key gives 0, so 0 also stands
                // for absent or malformed; the minor and micro getters follow the same rule.
                return Integer.parseInt(major);
            } catch (NumberFormatException nfe) {
                return 0;
            }

        } else {
            return 0;
        }
    }

    public int getMinor() {
        String minor = manifestInfo.get("Version-Minor");

        if (minor != null) {
            try {
                return Integer.parseInt(minor);
            } catch (NumberFormatException nfe) {
                return 0;
            }

        } else {
            return 0;
        }
    }

    public int getMicro() {
        String micro = manifestInfo.get("Version-Micro");

        if (micro != null) {
            try {
                return Integer.parseInt(micro);
            } catch (NumberFormatException nfe) {
                return 0;
            }

        } else {
            return 0;
        }
    }

    public String getSubversionBranch() {
        return manifestInfo.get("Implementation-Branch");
    }
}
