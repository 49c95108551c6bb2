/*
 * Builds a "WebRequest" transaction around handleRequest(ContainerRequest, ContainerResponse) in
 * classes that directly declare Jersey's WebApplication interface. start skips the call when the
 * active transaction already has this flavor; otherwise it creates a tracked or plain transaction.
 * It then fills in request properties read by reflection from the request and from the exchange
 * reached through it. finish adds status, content type, length and committed flag from the
 * response side and then always runs TransactionAdvice.finish. The static helpers handle query
 * stripping, protocol parsing and query-to-map conversion, and removeQuery is also used by the
 * dispatch pointcut.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.jersey;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class WebApplicationPointCut extends AbstractPointCut {
    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined,
                                ClassLoader loader) {
        return Arrays.asList(classReader.getInterfaces()).contains(
                "com/sun/jersey/spi/container/WebApplication");
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className,
                           int access, String name, String desc, String signature, String[] exceptions) {
        // Only this exact descriptor matches: a ContainerRequest and a ContainerResponse parameter
        // with a void return.
        return name.equals("handleRequest") && desc.equals(
                "(Lcom/sun/jersey/spi/container/ContainerRequest;Lcom/sun/jersey/spi/container/ContainerResponse;)V");
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new TransactionAdvice(args) {
            @Override
            public void start(Object[] args) {
                try {
                    String flavor = getFlavor(args);
                    // getTransit() is used without a null check, so a missing transit throws into
                    // the catch below and is only debug-logged.
                    BaseTransaction activeTransaction = AgentImplementationHook.getTransit().getActiveTransaction();
                    if (activeTransaction != null) {
                        String activeTransactionFlavor = activeTransaction.getFlavor();
                        // When a WebRequest transaction is already active, this call returns
                        // before setTransaction, so no second WebRequest transaction is created.
                        if (activeTransactionFlavor.equals(flavor)) {
                            return;
                        }
                    }

                    setTransaction(
                            isTrackedTransaction(args) ? new TrackedTransaction(flavor) : new BaseTransaction(flavor));

                    BaseTransaction transaction = getTransaction();
                    if (transaction == null)
                        return;

                    // Argument 0 is the ContainerRequest, which supplies the URIs, method and
                    // headers read below.
                    Object request = PointCutUtil.getMethodArgument(args, 0);

                    Object requestUri = Reflection.getFieldValue("requestUri", request);
                    Object baseUri = Reflection.getFieldValue("baseUri", request);

                    Object contextPath = Reflection.getFieldValue("path", baseUri);
                    if (contextPath != null) {
                        transaction.setPropertyUnsafe("Request/ContextPath", contextPath);
                    }

                    // The field path entity/t leads from the request to the exchange, which is the
                    // source of the start line, the client address and, in finish, the response
                    // headers.
                    Object exchangeImpl = Reflection.castGetDeclaredFieldRecursiveByPath("entity/t", request);

                    String startLine = (String) Reflection.castGetDeclaredFieldRecursiveByPath("req/startLine", exchangeImpl);

                    // A null start line leaves the protocol unrecorded, and the rest of start still runs.
                    String protocol = startLine != null ? decodeProtocol(startLine) : null;

                    if (protocol != null) {
                        transaction.setPropertyUnsafe("Request/Protocol", protocol);
                    }

                    Object remoteAddress = Reflection.castGetDeclaredFieldRecursiveByPath("connection/chan/remoteAddress", exchangeImpl);

                    Object method = Reflection.getFieldValue("method", request);

                    if (method != null) {
                        // The same method string is used as the sub-flavour and as Request/Method.
                        transaction.setSubFlavour(String.valueOf(method));
                        transaction.setPropertyUnsafe("Request/Method", String.valueOf(method));
                    }

                    if (remoteAddress != null) {
                        transaction.setPropertyUnsafe("ClientAddress", remoteAddress.toString());
                    }

                    if (requestUri != null) {
                        // UrlOrScriptName and the description hold the full URI without its query,
                        // while Request/RequestURI holds only the path field of the URI.
                        transaction.setPropertyUnsafe("UrlOrScriptName", removeQuery(requestUri.toString()));
                        String uri = (String) Reflection.castGetDeclaredFieldRecursive("path", requestUri);
                        transaction.setPropertyUnsafe("Request/RequestURI", uri);

                        transaction.setDescription(removeQuery(requestUri.toString()));

                        String scheme = (String) Reflection.castGetField("scheme", requestUri);
                        transaction.setPropertyUnsafe("Request/Scheme", scheme);
                        // A scheme ending in 's' counts as secure, so "https" gives true and
                        // "http" gives false. A null scheme throws here, which skips everything
                        // that follows in start, including the headers.
                        if (scheme.endsWith("s")) {
                            transaction.setPropertyUnsafe("Request/Secure", true);
                        } else {
                            transaction.setPropertyUnsafe("Request/Secure", false);
                        }

                        Object query = Reflection.getFieldValue("query", requestUri);
                        if (query != null) {
                            String queryStr = String.valueOf(query);

                            transaction.setPropertyUnsafe("QueryString", queryStr);
                            transaction.setPropertyUnsafe("Request/QueryString", queryStr);
                            // convertToMap turns "a=1&a=2" into a map of a to ["1","2"].
                            Map<String, String[]> parameters = convertToMap(queryStr);
                            transaction.setPropertyUnsafe("Request/ParameterMap", parameters);
                        }
                    }

                    // include headers for supported Map's
                    Map<String, List<String>> headers =
                            (Map<String, List<String>>) Reflection.castGetDeclaredFieldRecursive("headers", request);

                    if (headers != null) {
                        if (headers.size() > 0) {
                            Set<String> keys = headers.keySet();
                            // The header names are copied into a Vector for the
                            // Request/HeaderNames property.
                            transaction.setPropertyUnsafe("Request/HeaderNames", new Vector<>(keys));

                            for (String key : keys) {
                                if (key.equalsIgnoreCase("cookie")) { // special case needed
                                    transaction.setPropertyUnsafe("Request/Cookies", headers.get(key));
                                }
                                // Each header is stored as its list's toString, so the values x
                                // and y become "[x, y]". Cookies are also stored separately as the
                                // raw list.
                                List<String> object = headers.get(key);
                                String value = object.toString();
                                transaction.setPropertyUnsafe("Request/Header/" + key, value);
                                extractSpecial(key, transaction, value);
                            }
                        }
                    }
                } catch (Exception e) {
                    // The exception is only debug-logged, and properties set before the failure
                    // stay on the transaction.
                    PointCutUtil.debugLogException(e);
                }
            }

            @Override
            public void finish(Object[] args) {
                try {
                    BaseTransaction transaction = getTransaction();
                    // Returning here still runs the finally block, so super.finish is called even
                    // when no transaction was created.
                    if (transaction == null)
                        return;

                    // Argument 1 is the ContainerResponse, and the exchange is reached through its
                    // responseWriter/exchange/impl fields.
                    Object response = PointCutUtil.getMethodArgument(args, 1);

                    Object status = Reflection.castCallDeclaredMethod("getStatus", null, response, null);

                    Object exchangeImpl = Reflection.castGetDeclaredFieldRecursiveByPath("responseWriter/exchange/impl",
                            response);

                    Map rspHdrs = (Map) Reflection.castGetDeclaredFieldRecursive("rspHdrs", exchangeImpl);

                    if (rspHdrs != null) {
                        // The header key is looked up exactly as "Content-Type", and only the
                        // first value is recorded.
                        List contentType = (List) rspHdrs.get("Content-Type");
                        if (contentType != null && contentType.size() > 0)
                            transaction.setPropertyUnsafe("Response/ContentType", contentType.get(0));

                    }

                    if (status != null) {
                        transaction.setPropertyUnsafe("StatusCode", status);
                    }

                    Long responseLength = (Long) Reflection.castGetDeclaredFieldRecursive("rspContentLen", exchangeImpl);

                    if (responseLength != null) {
                        transaction.setPropertyUnsafe("Response/ContentLength", responseLength);
                    }

                    Boolean isCommitted = (Boolean) Reflection.castGetDeclaredFieldRecursive("isCommitted", response);

                    if (isCommitted != null) {
                        transaction.setPropertyUnsafe("Response/Committed", isCommitted);
                    }
                } catch (Exception e) {
                    PointCutUtil.debugLogException(e);
                } finally {
                    // This runs on every path, including an early return or an exception from the
                    // reads above.
                    super.finish(args);
                }

            }

            @Override
            public String getFlavor(Object[] args) {
                return "WebRequest";
            }
        };
    }

    /**
     * The URI is cut at the first '?', so "/a?b=1?c" becomes "/a", and a URI without '?' is
     * returned unchanged.
     */
    static String removeQuery(String fullUri) {
        if (fullUri.contains("?")) {
            return fullUri.substring(0, fullUri.indexOf('?'));
        }
        return fullUri;
    }

    /**
     * "GET /a HTTP/1.1" splits into three parts and yields "HTTP/1.1"; any line that does not
     * split into exactly three space-separated parts yields "Unknown".
     */
    static String decodeProtocol(String startLine) {
        String[] split = startLine.split(" ");
        if (split.length != 3) {
            return "Unknown";
        }
        return split[2];
    }

    /**
     * Values are neither URL-decoded nor trimmed, and a key with no '=' gets an empty array. For
     * example, "a=1&a=2&b=&c" gives a to ["1","2"], b to [""] and c to []. For "a=1=2" only "1" is
     * kept. A null or empty query returns an empty map.
     */
    static Map<String, String[]> convertToMap(String query) {
        Map<String, List<String>> params = new HashMap<>();

        if (query == null || query.isEmpty()) {
            return Collections.emptyMap();
        }

        String[] split = query.split("&");
        for (String s : split) {
            String key;
            String value;
            if (s.contains("=")) {
                // keep trailing empty values so "a=" yields an empty value
                String[] keyAndValue = s.split("=", -1);
                key = keyAndValue[0];
                value = keyAndValue[1];
            } else {
                key = s;
                value = null;
            }

            List<String> values;
            // The first occurrence of a key creates its list, and each later duplicate appends to
            // it, keeping the query order.
            if (params.get(key) == null) {
                values = new ArrayList<>();
                params.put(key, values);
            } else {
                values = params.get(key);
            }

            if (value != null) {
                values.add(value);
            }

        }
        return convertToArrays(params);
    }

    private static Map<String, String[]> convertToArrays(Map<String, List<String>> params) {
        Map<String, String[]> result = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : params.entrySet()) {
            List<String> values = entry.getValue();
            // Each list is copied into an array of the same length, and keys are kept as they are
            // in a new HashMap.
            result.put(entry.getKey(), values.toArray(new String[values.size()]));
        }
        return result;
    }

    static void extractSpecial(String key, BaseTransaction transaction, String value) {
        // The comparison ignores case, so "content-type" and "Content-Type" both set
        // Request/ContentType.
        if (key.equalsIgnoreCase("Content-type")) {
            transaction.setPropertyUnsafe("Request/ContentType", value);
        }
    }

    @Override
    public boolean isActive() {
        return true;
    }
}
