/*
 * Holds one configured gzip filter entry, which is either a literal string or a compiled regular
 * expression. The entry is matched against a MIME type or against a URL built from the request.
 * The constructor used decides which kind it is, and toString and getFilterType read that choice
 * back. No setters exist, so an entry's state is fixed once construction ends.
 */
package com.valbevan.fusionreactor.j2ee.filter.gzip;

import java.util.regex.Pattern;

public class GzipFilterBlock {

    private String string;
    private boolean isRegex;
    private Pattern compiledPattern;
    private int filterType;

    private boolean prependHostname;
    private boolean appendParameters;

    public final static int TYPE_MIMETYPE = 0x0;
    public final static int TYPE_URL = 0x01;

    /**
     * Builds a MIME filter. When isRegex is true the pattern is compiled here, so an invalid
     * expression fails at construction with PatternSyntaxException rather than when matching.
     */
    public GzipFilterBlock(String string, boolean isRegex) {
        this.string = string;
        this.isRegex = isRegex;
        this.filterType = TYPE_MIMETYPE;
        if (isRegex) {
            compiledPattern = Pattern.compile(string);
        }
    }

    /**
     * Builds a URL filter by reusing the MIME constructor for the string and pattern, then
     * switching the type to TYPE_URL. In the MIME form both flags stay false.
     */
    public GzipFilterBlock(String string, boolean isRegex, boolean prependHostname, boolean appendParameters) {
        this(string, isRegex);
        this.string = string;
        this.appendParameters = appendParameters;
        this.prependHostname = prependHostname;
        this.filterType = TYPE_URL;
    }

    /**
     * Matches a given mime type against the filter.
     *
     * @param mimeType - The mime type without any parameters
     * @return true if matched, false otherwise
     */
    public boolean matchesMimeFilter(String mimeType) {
        // A regex filter must match the whole type, because matches is used rather than find. A
        // literal filter needs exact, case-sensitive equality, so "text/html" does not match
        // "TEXT/HTML".
        if (isRegex) {
            return compiledPattern.matcher(mimeType).matches();
        } else {
            return mimeType.equals(string);
        }
    }

    /**
     * Matches a given URL against the filter.
     *
     * @param requestURI    - The request URI without any query string
     * @param queryString   - Any data placed after the ? if present
     * @param hostnameParam - The hostname in the Host: header, including any port information
     * @return true if matched, false otherwise
     */
    public boolean matchesUrlFilter(String requestURI, String queryString, String hostnameParam) {
        // Assembles host, path and query in that order. With both flags on, host
        // "example.com:8080", URI "/app/page" and query "a=1" give
        // "example.com:8080/app/page?a=1". A null or empty query adds no "?".
        StringBuffer completeMatchString = new StringBuffer();

        if (prependHostname) completeMatchString.append(hostnameParam);

        completeMatchString.append(requestURI);

        if (appendParameters) {
            if (queryString != null && !queryString.equals("")) {
                completeMatchString.append("?");
                completeMatchString.append(queryString);
            }
        }

        // As with MIME filters, a regex must cover the entire assembled string, not just part of
        // it.
        if (isRegex) {
            return compiledPattern.matcher(completeMatchString).matches();
        } else {
            return string.equals(completeMatchString.toString());
        }

    }

    public String toString() {
        StringBuffer sb = new StringBuffer();

        if (filterType == TYPE_MIMETYPE) {
            sb.append("[MIME Filter | Is Regex: ");
            sb.append(isRegex ? "Yes" : "No");
            sb.append(" | String: ");
            sb.append(this.string);
            sb.append("]");
        } else {
            sb.append("[URL Filter | Is Regex: ");
            sb.append(isRegex ? "Yes" : "No");
            sb.append(" | String: ");
            sb.append(this.string);
            sb.append(" | Prepend Hostname: ");
            sb.append(prependHostname);
            sb.append(" | Append Parameters: ");
            sb.append(appendParameters);
            sb.append("]");
        }
        return sb.toString();
    }

    public boolean isAppendParameters() {
        return appendParameters;
    }

    public Pattern getCompiledPattern() {
        return compiledPattern;
    }

    public int getFilterType() {
        return filterType;
    }

    public boolean isRegex() {
        return isRegex;
    }

    public boolean isPrependHostname() {
        return prependHostname;
    }

    public String getString() {
        return string;
    }

}
