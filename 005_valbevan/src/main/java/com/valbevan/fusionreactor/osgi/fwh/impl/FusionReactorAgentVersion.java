/*
 * Exposes version and build details held in a map of manifest-style keys, as an IVersion. Each
 * getter reads its key from the stored map at call time, so later changes to that map show
 * through. String getters return null for missing keys, the build number falls back to "n/a", the
 * build time is parsed into a Date or left null, and the three version parts parse to int with 0
 * for any missing or bad value.
 */
package com.valbevan.fusionreactor.osgi.fwh.impl;

import com.valbevan.fusionreactor.api.IVersion;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public final class FusionReactorAgentVersion implements IVersion {

    private final Map<String, String> manifestInfo;

    public FusionReactorAgentVersion(Map<String, String> manifestInfo) {
        // Rejecting a null map here is what lets every getter call get without a null check.
        if (manifestInfo == null)
            throw new IllegalArgumentException("manifestInfo cannot be null");

        this.manifestInfo = manifestInfo;
    }

    public String getVersion() {
        return this.manifestInfo.get("Implementation-Version");
    }

    public String getSubversionRevision() {
        return this.manifestInfo.get("Implementation-Build");
    }

    public String getBuildNumber() {
        String buildNo = this.manifestInfo.get("Jenkins-Build-Number");
        // An empty value is treated the same as a missing key, so both return "n/a".
        if (buildNo == null || buildNo.length() == 0)
            return "n/a";
        else
            return buildNo;
    }

    public Date getBuildTime() {
        String buildTime = this.manifestInfo.get("Build-Time");
        Date d = null;
        if (buildTime != null) {
            // specified format is yyyyMMdd-HHmm
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmm");
            try {
                // SimpleDateFormat is lenient by default and uses the default time zone; text that
                // does not match the pattern throws ParseException and d stays null.
                d = formatter.parse(buildTime);
            } catch (ParseException pe) {
                // leave build time as null
            }
        }
        return d;
    }

    public int getMajor() {
        String major = this.manifestInfo.get("Version-Major");
        if (major != null) {
            try {
                // Integer.parseInt rejects spaces and values beyond int range, such as " 7" or
                // "3000000000", which then return 0 like a missing key.
                return Integer.parseInt(major);
            } catch (NumberFormatException nfe) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    public int getMinor() {
        String minor = this.manifestInfo.get("Version-Minor");
        if (minor != null) {
            try {
                // As in getMajor, 0 is returned for missing or unparseable text, so it cannot be
                // told apart from a real zero.
                return Integer.parseInt(minor);
            } catch (NumberFormatException nfe) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    public int getMicro() {
        String micro = this.manifestInfo.get("Version-Micro");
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
        return this.manifestInfo.get("Implementation-Branch");
    }
}
