/*
 * Records outbound Apache HttpClient calls on an agent transaction: the target URL and query,
 * request and response headers, cookies, error status and JSON bodies. deconstructURI builds the
 * URL description and the "__txn_pivot" value, which keeps parameter names but masks their values.
 * The header and cookie setters copy at most a configured number of entries into transaction
 * properties. setInError decides the error flag from the configured exception exclusions and
 * status-code inclusion and exclusion rules. wrapJson swaps a request or response entity's content
 * stream for a wrapper that buffers the bytes as they are read and hands them to JSON tracking
 * once the stream reaches its end.
 */
package com.valbevan.fusionreactor.agent.pointcuts.httpclient;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.osgi.configuration.ConfigurationHook;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.toolkit.rules.IRule;
import com.valbevan.fusionreactor.toolkit.rules.IntegerRangeRule;
import com.valbevan.fusionreactor.toolkit.rules.IntegerValueRule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.JsonDataTrackerUtils;
import java.mixins.fusionreactor.api.httpclient.HttpEntity;
import java.mixins.fusionreactor.api.httpclient.HttpEntityEnclosingRequest;
import java.mixins.fusionreactor.api.httpclient.shared.NameValuePair;
import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public abstract class AHttpClientTrackingUtil {
    /**
     * Header values longer than this many characters are cut to this length and "..." is appended;
     * the system property "fr.httpclient.header.length" overrides the default of 128.
     */
    private static final int HEADER_VALUE_LIMIT =
            Integer.getInteger("fr.httpclient.header.length"
                    , 128);

    /**
     * The request and response header count limits read the same system property, so a single
     * setting changes both.
     */
    private static final int HEADER_REQUEST_COUNT_LIMIT = Integer.getInteger("fr.httpclient.header.count"
            , 15);

    private static final int HEADER_RESPONSE_COUNT_LIMIT = Integer.getInteger("fr.httpclient.header.count"
            , 15);

    private static final String STATUS_CODE_INCLUSIONS = "request.statuscode.inclusions";
    private static final String STATUS_CODE_EXCLUSIONS = "request.statuscode.exclusions";
    private static final String EXCEPTION_EXCLUSIONS = "transaction.exception.exclusions";
    private static final String UNWRAP_EXCEPTIONS = "transaction.unwrap.exceptions";

    final static String HTTP_CLIENT_FLAVOUR = "HttpClient";

    /**
     * Splits the URI into query, authority, path and port, then delegates to the overload below.
     */
    public static void deconstructURI(String host, String scheme, URI uri, String method, BaseTransaction transaction) {
        deconstructURI(host, scheme, uri.getQuery(), uri.getAuthority(), uri.getPath(), uri.getPort(), method, transaction);
    }

    public static void deconstructURI(String host
            , String scheme
            , String query
            , String authority
            , String path
            , int port
            , String method
            , BaseTransaction transaction) {
        StringBuilder desc = new StringBuilder();
        if (scheme != null && !scheme.isEmpty()) {
            desc.append(scheme);
            desc.append("://");
        }

        if (host != null && !host.isEmpty()) {
            desc.append(host);
            // A port of -1 (not given) or 80 is left out of the description; every other port is
            // kept, including 443.
            if (port != -1 && port != 80) {
                desc.append(":").append(port);
            }
        } else if (authority != null && !authority.isEmpty()) {
            desc.append(authority);
        }

        desc.append(path);

        transaction.setPropertyUnsafe("Url", desc.toString());
        // The data source is always the host argument, even when the description was built from
        // the authority.
        transaction.setInternalProperty("__txn_data_source", host);
        transaction.setInternalProperty("__txn_ds_type", "external");
        if (method != null && !method.isEmpty()) {
            transaction.setSubFlavour(method.toUpperCase());
            transaction.setPropertyUnsafe("method", method);
        }

        // The raw query string is kept as a property, while the pivot gets only its masked form
        // from secure, so different parameter values share one pivot.
        if (query != null && !query.isEmpty()) {
            transaction.setPropertyUnsafe("QueryString", query);
            String secure = secure(query);
            transaction.setInternalProperty("__txn_pivot", desc.toString() + secure);
        } else {
            transaction.setInternalProperty("__txn_pivot", desc.toString());
        }
        // The pivot above keeps the full description; only the visible description is truncated.
        transaction.setDescription(AHttpClientTrackingUtil.truncateDescription(desc.toString()));
    }

    /**
     * Copies up to HEADER_REQUEST_COUNT_LIMIT headers into "Request/Header/<name>" properties and
     * stores the list of recorded names; null or empty input records nothing at all.
     */
    static void setTransactionRequestHeaders(BaseTransaction transaction, Object[] headers) throws Exception {
        if (headers == null || headers.length == 0) {
            return;
        }
        Vector<String> headerNames = new Vector<>();
        int headerCount = 0;
        for (Object header : headers) {
            // The counter counts every element before the type check, so with 20 headers and a
            // limit of 15 the first 15 are looked at, and the 16th sets UntrackedHeaders to 20 -
            // 15 = 5 and ends the loop.
            if (headerCount++ >= HEADER_REQUEST_COUNT_LIMIT) {
                transaction.setInternalProperty("Request/Header/UntrackedHeaders", headers.length - HEADER_REQUEST_COUNT_LIMIT);
                break;
            }
            // Elements that are not NameValuePair still use up a slot in the count but are not
            // recorded.
            if (header instanceof NameValuePair) {
                NameValuePair nameValuePair = (NameValuePair) header;
                String name = nameValuePair.getName();

                String value = nameValuePair.getValue();
                if (value != null && value.length() > HEADER_VALUE_LIMIT) {
                    value = value.substring(0, HEADER_VALUE_LIMIT) + "...";
                }

                headerNames.add(name);
                transaction.setProperty("Request/Header/" + name, value);
            }
        }
        // Written after the loop, so it holds only the names that were actually recorded.
        transaction.setProperty("Request/HeaderNames/", headerNames);
    }

    /**
     * Same flow as setTransactionRequestHeaders, but it writes "Response/Header/" properties and
     * uses its own truncation rule.
     */
    static void setTransactionResponseHeaders(BaseTransaction transaction, Object[] headers) throws Exception {
        if (headers == null || headers.length == 0) {
            return;
        }
        Vector<String> headerNames = new Vector<>();
        int headerCount = 0;
        for (Object header : headers) {
            if (headerCount++ >= HEADER_RESPONSE_COUNT_LIMIT) {
                transaction.setInternalProperty("Response/Header/UntrackedHeaders", headers.length - HEADER_RESPONSE_COUNT_LIMIT);
                break;
            }
            if (header instanceof NameValuePair) {
                String name = ((NameValuePair) header).getName();
                String value = ((NameValuePair) header).getValue();
                // Set-Cookie header values are kept whole
                if ((name != null && !name.equals("Set-Cookie")) && value != null) {
                    if (value.length() > HEADER_VALUE_LIMIT) {
                        value = value.substring(0, HEADER_VALUE_LIMIT) + "...";
                    }
                }

                headerNames.add(name);
                transaction.setProperty("Response/Header/" + name, value);
            }
        }

        transaction.setProperty("Response/HeaderNames/", headerNames);
    }

    /**
     * Joins the cookies into one "name=value;" string, for example "a=1;b=2;", and skips elements
     * that are not NameValuePair.
     */
    static void setTransactionCookies(BaseTransaction transaction, List<Object> cookies) throws Exception {
        if (cookies == null || cookies.isEmpty()) {
            return;
        }
        StringBuilder cookieString = new StringBuilder();
        for (Object cookie : cookies) {
            if (cookie instanceof NameValuePair) {
                String name = ((NameValuePair) cookie).getName();
                String value = ((NameValuePair) cookie).getValue();
                cookieString.append(name).append("=").append(value).append(";");
            }
        }
        transaction.setProperty("Request/Cookies", cookieString.toString());
    }

    /**
     * The limit comes from "transit.description_char_limit" when FRAPI is available and is 1024
     * otherwise; with 1024, a 2000-character description becomes its first 1023 characters plus
     * "...".
     */
    static String truncateDescription(String description) {
        int defaultLength = 1024;
        int descriptionCharLimit;
        FRAPI instance = FRAPI.getInstance();
        if (instance != null) {
            descriptionCharLimit = instance.getRunningConfiguration().getIntValue("transit.description_char_limit", defaultLength);
        } else {
            descriptionCharLimit = defaultLength;
        }
        if (description.length() > descriptionCharLimit) {
            return description.substring(0, descriptionCharLimit - 1) + "...";
        }
        return description;
    }

    /**
     * Keeps each parameter's name and replaces its value with "?", without putting back the "&"
     * separators; for example "a=1&b=2&flag" becomes "?a=?b=?flag".
     */
    static String secure(String query) {
        String[] split = query.split("&");
        StringBuilder builder = new StringBuilder("?");
        for (String param : split) {
            if (param.contains("=")) {
                String[] splits = param.split("=");
                String paramName = splits[0];
                builder.append(paramName).append("=?");
            } else {
                builder.append(param);
            }
        }
        return builder.toString();
    }

    /**
     * Clears the error flag when the trapped throwable, or any of its unwrapped causes, matches an
     * exception exclusion; otherwise flags an error only for a non-null status code that passes
     * the inclusion rules and none of the exclusion rules.
     */
    public static void setInError(BaseTransaction transaction, Integer statusCode) {
        // Are there any exclusion configs filtering out the exceptions associated with this transaction?
        IConfiguration config = ConfigurationHook.getInstance();
        boolean hasExcludedException = false;
        // An unset value gives the default "", which splits into a single empty entry, so both
        // loops run once without matching anything by name.
        String[] exceptionExclusions = config.getStringValueOrDefault(EXCEPTION_EXCLUSIONS, "").split(",");
        String[] unwrapExceptions = config.getStringValueOrDefault(UNWRAP_EXCEPTIONS, "").split(",");

        Set<String> unwrappedClassCauses = new HashSet<>();
        Throwable trappedThrowable = transaction.getTrappedThrowable();
        String throwableClass = "";
        if (trappedThrowable != null) {
            throwableClass = transaction.getTrappedThrowable().getClass().getName();
            // Entries select the throwables whose cause chain is also checked: "*" selects all,
            // "prefix*" selects any class name that starts with the prefix, and anything else
            // needs an exact class-name match.
            for (String unwrap : unwrapExceptions) {
                // "*" also ends with "*", so the branch below matches it again with an empty
                // prefix; both give the same cause set.
                if (unwrap.equals("*")) {
                    unwrappedClassCauses = getThrowableCauses(trappedThrowable);
                }
                if (unwrap.endsWith("*")) {
                    String substring = unwrap.substring(0, unwrap.length() - 1);
                    if (throwableClass.startsWith(substring)) {
                        unwrappedClassCauses = getThrowableCauses(trappedThrowable);
                    }
                } else {
                    if (unwrap.equals(throwableClass)) {
                        unwrappedClassCauses = getThrowableCauses(trappedThrowable);
                    }
                }
            }
        }

        // Each exclusion entry is matched against the thrown class name and then against every
        // unwrapped cause, using the same "*", prefix and exact forms.
        for (String exceptionExclusion : exceptionExclusions) {
            if (exceptionExclusion.equals("*")) {
                hasExcludedException = true;
            }
            if (exceptionExclusion.endsWith("*")) {
                String substring = exceptionExclusion.substring(0, exceptionExclusion.length() - 1);
                if (throwableClass.startsWith(substring)) {
                    hasExcludedException = true;
                    break;
                }
                // This break leaves only the cause loop, so the outer loop goes on to the next
                // entry, but once the flag is true it stays true.
                for (String cause : unwrappedClassCauses) {
                    if (cause.startsWith(substring)) {
                        hasExcludedException = true;
                        break;
                    }
                }
            } else {
                if (!exceptionExclusion.isEmpty() && exceptionExclusion.equals(throwableClass)) {
                    hasExcludedException = true;
                    break;
                }
                for (String cause : unwrappedClassCauses) {
                    if (exceptionExclusion.equals(cause)) {
                        hasExcludedException = true;
                        break;
                    }
                }
            }
        }
        // An exclusion forces the flag to false even when the status code would count as an error.
        if (hasExcludedException) {
            transaction.setFlaggedAsError(false);
        } else {
            // With a null status code and no exclusion, the error flag is left as it was.
            if (statusCode != null) {
                String statusCodeInclusions = config.getStringValueOrDefault(STATUS_CODE_INCLUSIONS, "500-599");
                Set<IRule<Integer>> inclusionRules = splitStatusCodes(statusCodeInclusions);
                // passesSet needs any one inclusion rule to pass, so "500,503" includes both codes.
                // An empty list passes every code.
                if (passesSet(inclusionRules, statusCode)) {
                    String statusCodeExclusions = ConfigurationHook.getInstance()
                            .getStringValueOrDefault(STATUS_CODE_EXCLUSIONS, "");
                    Set<IRule<Integer>> statusCodeRules = splitStatusCodes(statusCodeExclusions);
                    // Any exclusion rule that passes returns without touching the flag; with the
                    // defaults, 503 is flagged and 404 is left unchanged.
                    for (IRule<Integer> statusCodeRule : statusCodeRules) {
                        if (statusCodeRule.passes(statusCode)) {
                            return;
                        }
                    }
                    transaction.setFlaggedAsError(true);
                }
            }
        }
    }

    /**
     * Collects the class names of each cause below the given throwable, not the throwable's own
     * class, and stops at null or at a throwable that returns itself as its cause.
     */
    private static Set<String> getThrowableCauses(Throwable e) {
        Set<String> result = new HashSet<>();
        Throwable currentThrowable = e;
        Throwable cause;
        while (((cause = currentThrowable.getCause()) != null) && currentThrowable != cause) {
            currentThrowable = cause;
            result.add(cause.getClass().getName());
        }
        return result;
    }

    /**
     * Turns "500-599,404" into one range rule and one value rule. Entries that fail to parse are
     * dropped without notice, for example " 404" with a space or "-5", where the empty part before
     * the dash throws.
     */
    private static Set<IRule<Integer>> splitStatusCodes(String statusCodes) {
        Set<IRule<Integer>> set = new HashSet<>();
        if (statusCodes.isEmpty()) {
            return set;
        }
        String[] split = statusCodes.split(",");
        for (String code : split) {
            if (code.contains("-")) {
                String[] parts = code.split("-");
                try {
                    int low = Integer.parseInt(parts[0]);
                    int high = Integer.parseInt(parts[1]);
                    set.add(new IntegerRangeRule(low, high, true));
                } catch (Exception ignored) {

                }
            } else if (!code.isEmpty()) {
                try {
                    int statusCode = Integer.parseInt(code);
                    set.add(new IntegerValueRule(statusCode));
                } catch (Exception ignored) {

                }
            }
        }
        return set;
    }

    /**
     * True if any rule passes; an empty set passes every value.
     */
    private static <T> boolean passesSet(Set<IRule<T>> set, T val) {
        for (IRule<T> tiRule : set) {
            if (tiRule.passes(val)) {
                return true;
            }
        }
        return set.isEmpty();
    }

    /**
     * All failures are caught and logged, so a problem with JSON tracking never reaches the
     * instrumented HTTP call.
     */
    static void wrapJson(HttpEntityEnclosingRequest.IFRHttpEntityEnclosingRequest requestMixin, BaseTransaction transaction, boolean request) {
        try {
            Object entity = requestMixin.$fr$getEntity();
            if (!(entity instanceof HttpEntity.IFRHttpEntity)) {
                return;
            }
            HttpEntity.IFRHttpEntity entityMixin = (HttpEntity.IFRHttpEntity) requestMixin.$fr$getEntity();
            String contentType = entityMixin.$fr$getContentType();
            // The entity's own content type comes first; when it is null, the request's first
            // Content-Type header is used.
            if (contentType == null) {
                Object header = requestMixin.$fr$getFirstHeader("Content-Type");
                if (header instanceof NameValuePair) {
                    contentType = ((NameValuePair) header).getValue();
                }
            }
            if (!JsonDataTrackerUtils.isCorrectType(contentType)) {
                return;
            }
            // The original content stream goes inside the wrapper, and the mixin installs the
            // wrapper with an ITransaction view of the same transaction.
            InputStreamWrapper wrappedInputStream = new InputStreamWrapper(entityMixin.getContent(), contentType, transaction, request);
            ITransaction wrappedTxn = Management.getTransactionFactory().wrapTransaction(transaction);
            entityMixin.$fr$wrapContent(wrappedInputStream, contentType, wrappedTxn, request);
        } catch (Throwable t) {
            PointCutUtil.debugLogException("failed to track JSON data", t);
        }
    }

    /**
     * Passes every call through to the original stream and copies each byte that read returns into
     * an in-memory buffer for JSON tracking.
     */
    private static class InputStreamWrapper extends InputStream {

        private final InputStream original;
        private final String contentType;
        private final BaseTransaction transaction;
        private final boolean isRequest;
        private final ByteArrayOutputStream buffer;
        private boolean tracked = false;

        InputStreamWrapper(InputStream inputStream, String contentType, BaseTransaction transaction, boolean isRequest) {
            this.original = inputStream;
            this.contentType = contentType;
            this.transaction = transaction;
            this.isRequest = isRequest;
            this.buffer = new ByteArrayOutputStream();
        }

        /**
         * read holds the value returned by the stream: a count means len bytes are buffered, and
         * -1 means end of stream, which sends the buffer to tracking once.
         */
        private void write(byte[] b, int off, int len, int read) {
            if(read != -1) {
                try {
                    buffer.write(b, off, len);
                } catch (Throwable ignored) { }
            } else if(!tracked){
                if(isRequest) {
                    JsonDataTrackerUtils.trackJsonInput(buffer.toByteArray(), contentType, transaction);
                } else {
                    JsonDataTrackerUtils.trackJsonOutput(buffer.toByteArray(), contentType, transaction);
                }
                tracked = true;
            }
        }

        @Override
        public int read() throws IOException {
            int read = original.read();
            // A single byte from the int result is buffered; at -1 that byte is not used, because
            // write only looks at read.
            write(new byte[]{(byte) read}, 0, 1, read);
            return read;
        }

        @Override
        public int read(byte[] b) throws IOException {
            int read = original.read(b);
            write(b, 0, read, read);
            return read;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int read = original.read(b, off, len);
            write(b, off, read, read);
            return read;
        }

        /**
         * Skipped bytes never pass through the buffer, so they are missing from the tracked body.
         */
        @Override
        public long skip(long n) throws IOException {
            return original.skip(n);
        }

        @Override
        public int available() throws IOException {
            return original.available();
        }

        /**
         * Closing before the end of the stream is reached means the body is never tracked.
         */
        @Override
        public void close() throws IOException {
            original.close();
        }

        @Override
        public synchronized void mark(int readlimit) {
            original.mark(readlimit);
        }

        @Override
        public synchronized void reset() throws IOException {
            original.reset();
        }

        @Override
        public boolean markSupported() {
            return original.markSupported();
        }
    }
}
