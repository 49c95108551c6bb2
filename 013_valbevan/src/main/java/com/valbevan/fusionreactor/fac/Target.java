package com.valbevan.fusionreactor.fac;

import com.valbevan.fusionreactor.URLUtils;

import java.net.URL;

/**
 * A FusionAnalytics DataCollector the connector sends logs to. The URL carries the credentials in
 * its authority (with the password in clear); targets are ordered by their count number.
 */
public class Target implements Comparable {

    private final URL url;
    private final int countNumber;

    public Target(URL url, int countNumber) {
        this.url = url;
        this.countNumber = countNumber;
    }

    public URL getURL() {
        return url;
    }

    /**
     * @return the position of this target in the configured list
     */
    public int getCountNumber() {
        return countNumber;
    }

    /**
     * @return the id the target is known by in the settings pages, derived from its URL
     */
    public long getHash() {
        return URLUtils.getCompositeHashcode(url);
    }

    public int compareTo(Object o) {
        int other = ((Target) o).countNumber;
        return countNumber < other ? -1 : (countNumber == other ? 0 : 1);
    }

    public boolean equals(Object o) {
        return o instanceof Target && ((Target) o).getHash() == getHash() && ((Target) o).countNumber == countNumber;
    }

    public int hashCode() {
        return url.toString().hashCode();
    }

    public String toString() {
        return countNumber + ": " + URLUtils.getUrlForDisplay(url);
    }
}
