/*
 * Wraps an OSGi bundle together with the start level, start class, location and optional input
 * stream it was created with, and reads the bundle's manifest headers once at construction. Both
 * constructors store the headers and then call init, which derives the system flag, platform type
 * and edition from product-specific headers. The getters then serve these values and standard
 * manifest headers from the stored dictionary; only getState asks the live bundle. equals matches
 * by symbolic name and version against either a Bundle or another wrapper.
 */
package com.valbevan.fusionreactor.osgi.fwh;

import com.valbevan.fusionreactor.osgi.fwh.common.IBundlePlatformTypes;
import com.valbevan.fusionreactor.plugin.osgi.IBundleWrapper;

import java.io.InputStream;
import java.util.Dictionary;

import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.Version;

/**
 * Simple wrapper around the OSGi Bundle object. It provides some useful information around a bundle
 * read from its manifest headers.
 */
public class BundleWrapper implements IBundleWrapper {

    private Bundle bundle;
    private boolean systemBundle;
    private int level;
    private String bundleClass;
    private String location;
    private long id;
    private Dictionary<String,String> manifestHeaders;
    private InputStream is;

    // Defaults - if not set by the jar manifest then assume it should always be enabled
    private IBundlePlatformTypes.EBundleEditions bundleEditionType = IBundlePlatformTypes.EBundleEditions.Any;
    private String bundlePlatformType = IBundlePlatformTypes.MANIFEST_TYPE_UNIVERSAL;

    private static final String FR_SYSTEM_HEADER = "FusionReactor-System";
    private static final String FR_PLATFORM_HEADER = "FusionReactor-Platform";
    private static final String FR_EDITION_HEADER = "FusionReactor-Edition";

    /**
     * The bundle must be non-null, since getHeaders is called on it before the null check below.
     */
    public BundleWrapper(Bundle bundle, int level, String bundleClass, String location, InputStream is) {
        this.bundle = bundle;
        this.manifestHeaders = bundle.getHeaders();
        this.level = level;
        this.bundleClass = bundleClass;
        this.location = location;
        this.is = is;

        if (bundle != null) {
            id = bundle.getBundleId();
        }

        init();
    }

    public Bundle getBundle() {
        return bundle;
    }

    public InputStream getInputStream() {
        return is;
    }

    /**
     * Compares this wrapper against a bundle or another wrapper
     * by symbolic name and version.
     */
    public boolean equals(Object obj) {

        // Two wrappers or a wrapper and a bundle are equal when symbolic name and version
        // match; a wrapper without a symbolic name header throws here. hashCode is not overridden,
        // so hash-based collections do not use this equality.
        if (obj instanceof Bundle) {
            // A symbolic name header may carry directives after a semicolon, as in
            // "com.x;singleton:=true", so only the trimmed part before it is compared. The version
            // header is parsed into an OSGi Version, so a header of "1.0" equals a bundle version
            // of 1.0.0.
            Bundle bundle = (Bundle)obj;
            return (
                bundle.getSymbolicName().equals(this.getSymbolicName().split(";")[0].trim())
                && (bundle.getVersion().equals(Version.parseVersion(this.getVersion())))
            );

        } else if (obj instanceof BundleWrapper) {
            // Wrapper against wrapper compares the raw header strings, so "1.0" and "1.0.0" differ
            // here, and any directives count as well.
            BundleWrapper wrapper = (BundleWrapper)obj;
            return (
                wrapper.getSymbolicName().equals(this.getSymbolicName())
                && wrapper.getVersion().equals(this.getVersion())
            );

        } else {
            return false;
        }
    }

    private void init() {
        // The flag is set only when the header is exactly "true"; "True" or "yes" leaves it false.
        systemBundle = (
            manifestHeaders.get(FR_SYSTEM_HEADER) != null
            && manifestHeaders.get(FR_SYSTEM_HEADER).equals("true")
        );
        if (systemBundle) {
            // A system bundle's start level is 4 whatever level the constructor was given.
            level = 4;
        }

        if (manifestHeaders.get(FR_PLATFORM_HEADER) != null) {
            // The header value is kept as written and is not checked against the MANIFEST_TYPE_
            // constants; without the header the Universal default stays.
            bundlePlatformType = manifestHeaders.get(FR_PLATFORM_HEADER);
        }

        if (manifestHeaders.get(FR_EDITION_HEADER) != null) {
            // The header must match an EBundleEditions constant name exactly: "Cloud" works, but
            // "cloud" makes valueOf throw IllegalArgumentException, which propagates out of the
            // constructor.
            bundleEditionType = IBundlePlatformTypes.EBundleEditions.valueOf(manifestHeaders.get(FR_EDITION_HEADER));
        }
    }

    public String getBundlePlatformType() {
        return bundlePlatformType;
    }

    public IBundlePlatformTypes.EBundleEditions getBundleEditionType() {
        return bundleEditionType;
    }

    /**
     * With a null bundle the headers stay null, and init then fails on the first header lookup, so
     * this constructor also needs a bundle.
     */
    public BundleWrapper(Bundle bundle, int level, String bundleClass, String location) {
        this.bundle = bundle;
        this.level = level;
        this.bundleClass = bundleClass;
        this.location = location;

        if (bundle != null) {
            id = bundle.getBundleId();
            manifestHeaders = bundle.getHeaders();
        }

        // Test for some special headers in the bundle manifest
        init();
    }

    public long getId() {
        return id;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public boolean isFusionReactorSystemBundle() {
        return systemBundle;
    }

    public int getState() {
        // -1 means no bundle is attached; otherwise the value is the OSGi bundle state constant.
        return (this.bundle == null) ? -1 : bundle.getState();
    }

    public int getStartLevel() {
        return level;
    }

    public String bundleClass() {
        return bundleClass;
    }

    /**
     * Each of these returns null when the manifest lacks that header.
     */
    public String getSymbolicName() { return manifestHeaders.get(Constants.BUNDLE_SYMBOLICNAME); }
    public String getVersion() { return manifestHeaders.get(Constants.BUNDLE_VERSION); }
    public String getBundleVendor() { return manifestHeaders.get(Constants.BUNDLE_VENDOR); }
    public String getBundleDescription() { return manifestHeaders.get(Constants.BUNDLE_DESCRIPTION); }
    public String getBundleDocURL() { return manifestHeaders.get(Constants.BUNDLE_DOCURL); }
    public String getBundleName() { return manifestHeaders.get(Constants.BUNDLE_NAME); }

    public String getLocation() {
        return location;
    }

    void setOSGIBundle(Bundle installedBundle) {
        // Only the bundle reference changes; the id and manifest headers keep the values read at
        // construction.
        this.bundle = installedBundle;
    }

    Bundle getOSGIBundle() {
        return this.bundle;
    }

    public String toString() {
        return "Bundle ["
            + getSymbolicName() + " " + getVersion()
            + ", Start Class: " + bundleClass()
            + ", Level: " + getStartLevel()
            + ", System: " + isFusionReactorSystemBundle()
            + ", State: " + getState()
            + ", Platform: " + getBundlePlatformType()
            + "]";
    }
}
