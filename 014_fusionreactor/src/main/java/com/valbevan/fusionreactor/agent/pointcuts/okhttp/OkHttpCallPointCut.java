/*
 * Traces OkHttp calls as client transactions. classMatches picks classes in the configured
 * packages that implement okhttp3/Call, and matches picks their execute and enqueue methods. On
 * start, TransactionAdvice opens the transaction, and processRequest records the method, URL, a
 * query pivot, headers, cookies and a JSON request body. For enqueue, start also stores the
 * transaction on the call. On finish, processResponse records response headers, JSON output and
 * the status code, but only when the call was not enqueue and the returned value is a response.
 */
package com.valbevan.fusionreactor.agent.pointcuts.okhttp;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.httpclient.AHttpClientTrackingUtil;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.mixins.fusionreactor.api.JsonDataTrackerUtils;
import java.mixins.fusionreactor.api.okhttp.OkHttpCall.IFRCall;
import java.mixins.fusionreactor.api.okhttp.OkHttpRequest.IFRRequest;
import java.mixins.fusionreactor.api.okhttp.OkHttpResponse.IFRResponse;
import java.net.URI;
import java.util.Arrays;
import java.util.Set;

public class OkHttpCallPointCut extends TransactionPointCut {

    /**
     * Longer header values are cut to this many characters plus "...]".
     */
    private static final int HEADER_VALUE_LIMIT = Integer.getInteger("fr.transaction.okhttp.header.value.limit", 128);
    private static final int RESPONSE_HEADER_COUNT_LIMIT = Integer.getInteger("fr.transaction.okhttp.response.header.limit", 15);
    /**
     * Request and response headers have separate count limits, each defaulting to 15.
     */
    private static final int REQUEST_HEADER_COUNT_LIMIT = Integer.getInteger("fr.transaction.okhttp.request.header.limit", 15);

    private static final Set<String> PACKAGES = PointCutUtil.makeDefaultSetOrFromProperty("fr.pointcut.okhttp.packages", "okhttp3/");

    @Override
    public boolean classMatches(final String className,
                                final ClassReader cr,
                                final Class<?> classBeingRedefined,
                                final ClassLoader loader) {
        // The interface check is made through the ClassReader and loader, so subclasses that
        // inherit okhttp3/Call are matched too.
        return className != null && PointCutUtil.startsWith(PACKAGES, className) && PointCutUtil.implementsInterface(cr, "okhttp3/Call", loader);
    }

    @Override
    public boolean matches(final ClassLoader classLoader,
                           final ClassReader classReader,
                           final Class<?> clazz,
                           final String className,
                           final int access,
                           final String name,
                           final String desc,
                           final String signature,
                           final String[] exceptions) {
        // Any method named execute or enqueue matches, whatever its descriptor.
        return "execute".equals(name) || "enqueue".equals(name);
    }

    @Override
    public TransactionAdvice getAdvice(final Object[] args) {
        return new TransactionAdvice(args) {
            @Override
            public void start(final Object[] args) {
                try {
                    // super.start opens the transaction first; if none was opened, nothing is
                    // recorded.
                    super.start(args);
                    final BaseTransaction transaction = getTransaction();
                    if (transaction == null) {
                        return;
                    }

                    final Object target = PointCutUtil.getTarget(args);
                    if (!(target instanceof IFRCall)) {
                        return;
                    }

                    if (PointCutUtil.getMethodName(args).equals("enqueue")) {
                        ((IFRCall) target).$fr$setTxn(transaction);
                    }

                    processRequest((IFRCall) target, transaction);
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                }
            }

            @Override
            public void finish(final Object[] args) {
                try {
                    final BaseTransaction txn = getTransaction();
                    final Object response = PointCutUtil.getReturnedValue(args);
                    // Any returned value that is not a response mixin, null included, skips
                    // response processing; super.finish still runs.
                    if (!(response instanceof IFRResponse)) {
                        // it is possible to cancel an `enqueue`.
                        return;
                    }

                    // The response is not processed for `enqueue`.
                    if (!PointCutUtil.getMethodName(args).equals("enqueue")) {
                        processResponse((IFRResponse) response, txn);
                    }
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                } finally {
                    super.finish(args);
                }
            }

            @Override
            public void error(Object[] args) {
                // let's not modify the txn.
                super.error(args);
            }

            @Override
            public boolean canBeARecursiveSubTransaction() {
                return false;
            }

            // Every transaction from this advice gets the flavor OkHttp.
            @Override
            public String getFlavor(Object[] args) {
                return "OkHttp";
            }
        };
    }

    private static void processRequest(IFRCall mixin, BaseTransaction transaction) throws IOException {
        // The request is read from the call's originalRequest field by reflection.
        Object request = Reflection.getDeclaredFieldValue("originalRequest", mixin);
        if (!(request instanceof IFRRequest)) {
            // no request to process
            return;
        }
        final IFRRequest requestMixin = (IFRRequest) request;
        final String method = requestMixin.method();
        if (method != null) {
            transaction.setSubFlavour(method);
        }
        final URI uri = requestMixin.$fr$getUri();
        if (uri != null) {
            // The description is scheme, "://", host, then ":port" only when the URI names a port
            // (getPort gives -1 otherwise), then the path.
            String description = uri.getScheme() + "://" + uri.getHost();
            final int port = uri.getPort();
            description = port != -1 ? description + ":" + port : description;
            final String uriPath = uri.getPath();
            description += uriPath;
            transaction.setDescription(description);
            final String queryString = uri.getQuery();
            if (queryString != null && !queryString.isEmpty()) {
                transaction.setPropertyUnsafe("QueryString", queryString);
                if (uriPath != null) {
                    // The pivot keeps parameter names and hides values. Example: path /p with
                    // query a=1&b goes "a=1" to "a=?" and "b" to "b", giving "/p?a=?b".
                    final String[] queryParts = queryString.split("&");
                    StringBuilder builder = new StringBuilder("?");
                    for (final String queryPart : queryParts) {
                        if (queryPart.contains("=")) {
                            final String[] splits = queryPart.split("=");
                            final String paramName = splits[0];
                            builder.append(paramName).append("=?");
                        } else {
                            builder.append(queryPart);
                        }
                    }
                    transaction.setInternalProperty("__txn_pivot", uriPath + builder.toString());
                }
            }
        }

        int headerCount = 0;
        final Set<String> keySet = requestMixin.$fr$headerNames();
        for (String header : keySet) {
            // With 20 header names and the default limit of 15, 15 are recorded and
            // UntrackedHeaders is set to 5.
            if (headerCount >= REQUEST_HEADER_COUNT_LIMIT) {
                transaction.setInternalProperty("Request/Header/UntrackedHeaders", keySet.size() - REQUEST_HEADER_COUNT_LIMIT);
                break;
            }
            // All values of a header are joined as Arrays.toString, for example "[x, y]". Past 128
            // characters they are cut and closed with "...]".
            String value = Arrays.toString(requestMixin.$fr$headerValues(header).toArray());
            if (value.length() != 0 && value.length() > HEADER_VALUE_LIMIT) {
                value = value.substring(0, HEADER_VALUE_LIMIT) + "...]";
            }
            transaction.setPropertyUnsafe("Request/Header/" + header, value);
            headerCount++;
            // The Cookie header is parsed only when it has exactly one value. Each ';' part is
            // split at '=', trimmed, and rebuilt, so "a=1; b" becomes "a=1;b=;". With any other
            // number of values, Request/Cookies is set to an empty string.
            if (header.equals("Cookie")) {
                StringBuilder cookieString = new StringBuilder();
                String[] cookies = requestMixin.$fr$headerValues(header).toArray(new String[0]);

                if (cookies.length == 1) {
                    String[] cookieSplit = cookies[0].split("[;]");
                    for (String cookie : cookieSplit) {
                        String[] cookieParts = cookie.split("=");
                        if (cookieParts.length >= 1) {
                            String name = cookieParts[0].trim();
                            if (cookieParts.length >= 2) {
                                value = cookieParts[1].trim();
                            } else {
                                value = "";
                            }
                            cookieString.append(name).append("=").append(value).append(";");
                        }
                    }
                }
                transaction.setPropertyUnsafe("Request/Cookies", cookieString.toString());
            }
        }
        // The full set of header names is stored whatever the count limit.
        transaction.setPropertyUnsafe("Request/HeaderNames/", keySet);

        // Try to get the request body if JSON
        Object body = mixin.$fr$requestBody();
        if (body != null) {
            // The media type string comes from the contentType() result's mediaType field; only
            // JSON and Smile bodies are tracked.
            Object mediaType = Reflection.callMethod("contentType", null, body, null);
            if (mediaType != null) {
                String contentType = String.valueOf(Reflection.getDeclaredFieldValue("mediaType", mediaType));

                if (contentType.startsWith("application/json") || contentType.startsWith("application/smile")) {
                    Object content;
                    String bodyClassName = body.getClass().getName();
                    // The field that holds the content depends on the body class name. Bodies
                    // named with toRequestBody or asRequestBody use their own field names, and all
                    // others fall back to val$content.
                    if (bodyClassName.contains("toRequestBody")) {
                        content = Reflection.getDeclaredFieldValue("$this_toRequestBody", body);
                    } else if (bodyClassName.contains("asRequestBody")) {
                        content = Reflection.getDeclaredFieldValue("$this_asRequestBody", body);
                    } else {
                        content = Reflection.getDeclaredFieldValue("val$content", body);
                    }

                    byte[] bytes = new byte[0];
                    if (content instanceof byte[]) {
                        bytes = (byte[]) content;
                    } else if (content instanceof File || content == null) {
                        File contentAsFile = (File) content;
                        if (contentAsFile == null) {
                            contentAsFile = (File) Reflection.getDeclaredFieldValue("val$file", body);
                        }
                        if (contentAsFile != null) {
                            int bufferSize = Integer.parseInt(Long.toString(contentAsFile.length()));
                            try (FileReader fileReader = new FileReader(contentAsFile)) {
                                char[] buffer = new char[bufferSize];
                                fileReader.read(buffer);
                                bytes = new String(buffer).getBytes();
                            }
                        }
                    } else {
                        // Any other content object supplies its bytes from its data field.
                        bytes = (byte[]) Reflection.getDeclaredFieldValue("data", content);
                    }
                    JsonDataTrackerUtils.trackJsonInput(bytes, contentType, transaction);
                }
            }
        }
    }

    /**
     * Records up to the limit of response headers, then passes the content to JSON output tracking
     * and sets the status code and error state.
     */
    static void processResponse(IFRResponse response, BaseTransaction txn) {
        int headerCount = 0;
        Set<String> resHeaders = response.$fr$headerNames();
        for (String header : resHeaders) {
            if (headerCount >= RESPONSE_HEADER_COUNT_LIMIT) {
                txn.setInternalProperty("Response/Header/UntrackedHeaders", resHeaders.size() - RESPONSE_HEADER_COUNT_LIMIT);
                break;
            }
            String value = Arrays.toString(response.$fr$headerValues(header).toArray());
            // Set-Cookie and empty "[]" values are never cut; any other value longer than the
            // limit is.
            if (header != null && !header.equals("Set-Cookie") && !(value.equals("[]")) && value.length() > HEADER_VALUE_LIMIT) {
                value = value.substring(0, HEADER_VALUE_LIMIT) + "...]";
            }
            txn.setPropertyUnsafe("Response/Header/" + header, value);
            headerCount++;
        }
        txn.setPropertyUnsafe("Response/HeaderNames/", resHeaders);

        // Try to get output as json
        byte[] content = response.$fr$getContent();
        Object mediaType = response.$fr$getContentType();
        // Output tracking runs only when a content type is known; trackJsonOutput receives its
        // string form along with the raw content.
        if (mediaType != null) {
            JsonDataTrackerUtils.trackJsonOutput(content, mediaType.toString(), txn);
        }

        // Set response code
        int code = response.code();
        txn.setPropertyUnsafe("StatusCode", code);
        // setInError is given the raw status code to decide whether the transaction is marked as
        // an error.
        AHttpClientTrackingUtil.setInError(txn, code);
    }
}
