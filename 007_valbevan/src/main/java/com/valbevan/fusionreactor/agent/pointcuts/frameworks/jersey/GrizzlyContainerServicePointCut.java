/*
 * Turns each call of the Grizzly HTTP container's service method into a "WebRequest" transaction
 * and fills it with request and response details. The class and method are matched by name only.
 * On entry, start lets the base advice set up the transaction, then reads request fields by
 * reflection along slash-separated field paths, and parseRequestUri builds the URL, query string
 * and parameter map. On exit, finish reads status, content type, length and commit state from the
 * second argument before the base finish runs. A missing field is skipped on its own, and any
 * exception in start is swallowed.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.jersey;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Pointcut for {@code org/glassfish/jersey/grizzly2/httpserver/GrizzlyHttpContainer.service()} to provide better details for the transaction
 */
public class GrizzlyContainerServicePointCut extends TransactionPointCut {
    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        // Class names arrive in internal slash-separated form, so the comparison uses slashes
        // rather than dots.
        return className.equals("org/glassfish/jersey/grizzly2/httpserver/GrizzlyHttpContainer");
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classFileBuffer, Class<?> classBeingRedefined, String className, int access, String name, String desc, String signature, String[] exceptions) {
        // Only the name is checked, so a method named service with any descriptor in the matched
        // class is woven.
        return name.equals("service");
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new TransactionAdvice(args) {

            @Override
            public void start(Object[] args) {
                try {
                    // getTransaction is read only after super.start, and a null result ends the
                    // enrichment before any request field is touched.
                    super.start(args);

                    BaseTransaction transaction = getTransaction();
                    if(transaction == null)
                        return;

                    // Argument 0 is the request; each path below is walked field by field, so
                    // "request/methodC/byteChunk" reads request, then methodC, then byteChunk.
                    Object request = PointCutUtil.getMethodArgument(args, 0);

                    // The scheme is also passed to parseRequestUri, where a null scheme would be
                    // concatenated as the text "null".
                    final String scheme = (String) Reflection.castGetDeclaredFieldRecursiveByPath("scheme", request);
                    if(scheme != null) {
                        transaction.setPropertyUnsafe("Request/Scheme", scheme);
                    }

                    final Boolean secure = (Boolean) Reflection.castGetDeclaredFieldRecursive("secure", request);
                    if(secure != null) {
                        transaction.setPropertyUnsafe("Request/Secure", secure);
                    }

                    parseRequestUri(request, scheme, transaction);

                    final Object contextPath = Reflection.castGetDeclaredFieldRecursiveByPath("contextPath/path", request);
                    if(contextPath != null)
                        transaction.setPropertyUnsafe("Request/ContextPath", contextPath);

                    final String decodeProtocol = (String) Reflection.castGetDeclaredFieldRecursiveByPath("request/parsedProtocol/protocolString", request);
                    if(decodeProtocol != null)
                        transaction.setPropertyUnsafe("Request/Protocol", decodeProtocol);

                    // The HTTP method chunk is turned into text with String.valueOf and used both
                    // as the transaction's sub-flavour and as the Request/Method property.
                    final Object method = Reflection.castGetDeclaredFieldRecursiveByPath("request/methodC/byteChunk", request);
                    if(method != null) {
                        transaction.setSubFlavour(String.valueOf(method));
                        transaction.setPropertyUnsafe("Request/Method", String.valueOf(method));
                    }

                    // getRemoteAddress is called on this inner request field, not on the outer
                    // request argument.
                    final Object realRequest = Reflection.castGetDeclaredFieldRecursive("request", request);

                    final Object remoteAddress = Reflection.castCallMethodRecursive("getRemoteAddress", null, realRequest, null);
                    if(remoteAddress != null) {
                        transaction.setPropertyUnsafe("ClientAddress", remoteAddress.toString());
                    }

                    // Only a non-null, non-empty header array is processed; otherwise neither
                    // per-header properties nor Request/HeaderNames are set.
                    final Object[] headers = (Object[]) Reflection.castGetDeclaredFieldRecursiveByPath("request/headers/headers", request);
                    if(headers != null && headers.length > 0) {
                        final Vector<String> keys = new Vector<String>();
                        for(final Object header : headers) {
                            final Object key = Reflection.castGetDeclaredFieldRecursiveByPath("nameB/byteChunk", header);
                            final Object value = Reflection.castGetDeclaredFieldRecursiveByPath("valueB/byteChunk", header);
                            // A header whose name or value is null is left out of both the
                            // properties and the name list; names are kept in array order,
                            // duplicates included.
                            if(value != null && key != null) {
                                // A header named cookie in any letter case also fills
                                // Request/Cookies, in addition to its Request/Header entry.
                                if(String.valueOf(key).equalsIgnoreCase("cookie"))
                                    transaction.setPropertyUnsafe("Request/Cookies", String.valueOf(value));
                                transaction.setPropertyUnsafe("Request/Header/" + String.valueOf(key), String.valueOf(value));
                                keys.add(String.valueOf(key));
                            }
                        }

                        transaction.setPropertyUnsafe("Request/HeaderNames", keys);
                    }

                } catch(final Exception ignored) {
                }
            }

            @Override
            public String getFlavor(Object[] args) {
                // This flavour is also the name finish uses to look up child transactions.
                return "WebRequest";
            }

            @Override
            public void finish(Object[] args) {
                try {
                    BaseTransaction transaction = getTransaction();
                    if(transaction == null) return;

                    // Argument 1 is the response; its inner response field is read directly, not
                    // searched up the class hierarchy.
                    Object response = PointCutUtil.getMethodArgument(args, 1);
                    Object realResponse = Reflection.getDeclaredFieldValue("response", response);
                    Integer status = (Integer) Reflection.castCallMethodRecursive("getStatus", null, realResponse, null);
                    if(status != null) {
                        transaction.setPropertyUnsafe("StatusCode", status);
                        final List<BaseTransaction> children = transaction.getChildren("WebRequest");
                        // The status-code series is only added when the transaction has no
                        // WebRequest children; for example, a 404 adds
                        // "/transit/global/WebTransactions/statuscode/404".
                        if(children.isEmpty()) {
                            transaction.addCustomMetroSeries("/transit/global/WebTransactions/statuscode/" + status);
                        }
                    }

                    // If this array is null, the loop throws, the length and commit properties are
                    // skipped, and control passes to the catch block.
                    final Object[] headers = (Object[]) Reflection.castGetDeclaredFieldRecursiveByPath("headers/headers", realResponse);
                    for(final Object header : headers) {

                        final Object key = Reflection.castGetDeclaredFieldRecursiveByPath("nameB", header);
                        // The name match is case-sensitive and stops at the first Content-Type
                        // header.
                        if(key != null && "Content-Type".equals(String.valueOf(key))) {
                            final Object value = Reflection.castGetDeclaredFieldRecursiveByPath("valueB", header);
                            transaction.setPropertyUnsafe("Response/ContentType", String.valueOf(value));
                            break;
                        }
                    }

                    Long responseLength = (Long) Reflection.castGetDeclaredFieldRecursive("contentLength", realResponse);
                    if(responseLength != null) {
                        transaction.setPropertyUnsafe("Response/ContentLength", responseLength);
                    }

                    Boolean isCommitted = (Boolean) Reflection.castGetDeclaredFieldRecursive("isCommitted", realResponse);
                    if(isCommitted != null) {
                        transaction.setPropertyUnsafe("Response/Committed", isCommitted);
                    }

                } catch(Exception e) {
                    e.printStackTrace();
                } finally {
                    // Running super.finish in finally means the base finish runs even when reading
                    // the response fails.
                    super.finish(args);
                }
            }
        };
    }

    /**
     * Builds the URL from the scheme, the raw host chunk and getRequestURI, then records the query
     * string and its parsed parameters on the transaction.
     */
    private void parseRequestUri(Object request, String scheme, BaseTransaction transaction) {
        final Object uri = Reflection.castCallMethodRecursive("getRequestURI", null, request, null);
        final Object host = Reflection.castGetDeclaredFieldRecursiveByPath("request/unparsedHostC/byteChunk", request);
        String url;

        if(host != null && uri != null) {
            url = scheme + "://" + host + uri;
        } else if(host == null && uri != null) {
            url = scheme + "://" + "UNKNOWN_HOST" + uri;
        } else if(host != null && uri == null) {
            url = scheme + "://" + host;
        } else {
            url = null;
        }

        // When both host and URI are missing, no URL properties are set and the description stays
        // unchanged; the query string is still checked.
        if(url != null) {
            transaction.setPropertyUnsafe("UrlOrScriptName", url);
            transaction.setPropertyUnsafe("Request/RequestURI", uri);

            transaction.setDescription(url);
        }

        final Object query = Reflection.castGetDeclaredFieldRecursiveByPath("request/queryC/byteChunk", request);
        if(query != null) {
            final String queryStr = String.valueOf(query);
            // An empty query ends the method here, so no query or parameter properties are set.
            if(queryStr.isEmpty()) return;

            transaction.setPropertyUnsafe("QueryString", queryStr);
            transaction.setPropertyUnsafe("Request/QueryString", queryStr);

            // The same query text is stored under two keys and parsed into a name-to-values map by
            // WebApplicationPointCut.convertToMap.
            Map<String, String[]> parameters = WebApplicationPointCut.convertToMap(queryStr);
            transaction.setPropertyUnsafe("Request/ParameterMap", parameters);
        }
    }

    @Override
    public boolean isActive() {
        // No system property can switch this pointcut off.
        return true;
    }
}
