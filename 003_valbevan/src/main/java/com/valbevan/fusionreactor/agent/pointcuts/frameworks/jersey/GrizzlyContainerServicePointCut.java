/*
 * Wraps GrizzlyHttpContainer.service in a web-request transaction and copies request and response
 * details onto it as properties. start opens the transaction and then reads the first call
 * argument for scheme, secure flag, URL, context path, protocol, method, client address and
 * headers; parseRequestUri builds the full URL and the query data. finish reads the second call
 * argument for status, content type, length and committed flag, and always calls super.finish
 * last. Every value is looked up by field or method name and is stored only when the lookup
 * returns non-null.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.jersey;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.util.Map;
import java.util.Vector;

/**
 * Gets the details for the request and the response
 *
 */
public class GrizzlyContainerServicePointCut extends TransactionPointCut {
    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        // The match is on the exact internal class name, so only the Jersey Grizzly 2 container
        // class is instrumented.
        return className.equals("org/glassfish/jersey/grizzly2/httpserver/GrizzlyHttpContainer");
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
        return name.equals("service");
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new TransactionAdvice(args) {
            @Override
            public void start(Object[] args) {
                try {
                    // super.start runs first because every property below is written to the
                    // transaction it leaves in place. Without a transaction, start returns.
                    super.start(args);
                    BaseTransaction transaction = getTransaction();
                    if (transaction == null) {
                        return;
                    }
                    // 1st argument
                    Object request = PointCutUtil.getMethodArgument(args, 0);

                    String scheme = (String) Reflection.castGetDeclaredFieldRecursiveByPath("scheme", request);
                    if (scheme != null) {
                        transaction.setPropertyUnsafe("Request/Scheme", scheme);
                    }

                    Boolean secure = (Boolean) Reflection.castGetDeclaredFieldRecursive("secure", request);
                    if (secure != null) {
                        transaction.setPropertyUnsafe("Request/Secure", secure);
                    }

                    // This must run after scheme is read, because the URL it builds is prefixed
                    // with that scheme.
                    parseRequestUri(request, scheme, transaction);

                    Object contextPath = Reflection.castGetDeclaredFieldRecursiveByPath("contextPath/path", request);
                    if (contextPath != null) {
                        transaction.setPropertyUnsafe("Request/ContextPath", contextPath);
                    }

                    String decodeProtocol = (String) Reflection.castGetDeclaredFieldRecursiveByPath("request/parsedProtocol/protocolString", request);
                    if (decodeProtocol != null) {
                        transaction.setPropertyUnsafe("Request/Protocol", decodeProtocol);
                    }

                    // The raw method chunk is turned into text with String.valueOf and used both
                    // as the sub-flavour and as the Request/Method property.
                    Object method = Reflection.castGetDeclaredFieldRecursiveByPath("request/methodC/byteChunk", request);
                    if (method != null) {
                        transaction.setSubFlavour(String.valueOf(method));
                        transaction.setPropertyUnsafe("Request/Method", String.valueOf(method));
                    }

                    // realRequest is the inner request object. Its getRemoteAddress supplies the
                    // client address, which is stored in toString form.
                    Object realRequest = Reflection.castGetDeclaredFieldRecursive("request", request);

                    Object remoteAddress = Reflection.castCallMethodRecursive("getRemoteAddress", null, realRequest, null);
                    if (remoteAddress != null) {
                        transaction.setPropertyUnsafe("ClientAddress", remoteAddress.toString());
                    }

                    // Each header's name and value chunks are stored as Request/Header/<name>. A
                    // header with either part null is skipped and left out of the name list.
                    Object[] headers = (Object[]) Reflection.castGetDeclaredFieldRecursiveByPath("request/headers/headers", request);
                    if (headers != null && headers.length > 0) {
                        Vector<String> keys = new Vector<>();
                        for (Object header : headers) {
                            Object key = Reflection.castGetDeclaredFieldRecursiveByPath("nameB/byteChunk", header);
                            Object value = Reflection.castGetDeclaredFieldRecursiveByPath("valueB/byteChunk", header);
                            if (value != null && key != null) {
                                transaction.setPropertyUnsafe("Request/Header/" + String.valueOf(key), String.valueOf(value));
                                keys.add(String.valueOf(key));
                            }
                        }

                        // The names are stored as an Enumeration from Vector.elements, in header
                        // order. A repeated name is added once per occurrence.
                        transaction.setPropertyUnsafe("Request/HeaderNames", keys.elements());
                    }

                } catch (Exception ignored) {
                }

            }

            @Override
            public String getFlavor(Object[] args) {
                return "WebRequest";
            }

            @Override
            public void finish(Object[] args) {
                try {
                    BaseTransaction transaction = getTransaction();
                    if (transaction == null) {
                        return;
                    }
                    // 2nd argument
                    Object response = PointCutUtil.getMethodArgument(args, 1);
                    // The second argument wraps the real response in its response field. Status,
                    // headers, length and committed flag are all read from that inner object.
                    Object realResponse = Reflection.getDeclaredFieldValue("response", response);

                    Integer status = (Integer) Reflection.castCallMethodRecursive("getStatus", null, realResponse, null);
                    if (status != null) {
                        transaction.setPropertyUnsafe("StatusCode", status);
                    }

                    Object[] headers = (Object[]) Reflection.castGetDeclaredFieldRecursiveByPath("headers/headers", realResponse);

                    // The loop stops at the first header whose name text equals Content-Type
                    // exactly; the comparison is case-sensitive.
                    for (Object header : headers) {
                        Object key = Reflection.castGetDeclaredFieldRecursiveByPath("nameB", header);
                        if (key != null && String.valueOf(key).equals("Content-Type")) {
                            Object value = Reflection.castGetDeclaredFieldRecursiveByPath("valueB", header);
                            transaction.setPropertyUnsafe("Response/ContentType", String.valueOf(value));
                            break;
                        }
                    }

                    Long responseLength = (Long) Reflection.castGetDeclaredFieldRecursive("contentLength", realResponse);
                    if (responseLength != null) {
                        transaction.setPropertyUnsafe("Response/ContentLength", responseLength);
                    }

                    Boolean isCommitted = (Boolean) Reflection.castGetDeclaredFieldRecursive("isCommitted", realResponse);
                    if (isCommitted != null) {
                        transaction.setPropertyUnsafe("Response/Committed", isCommitted);
                    }

                } catch (Exception e) {
                    // Failures are printed, not rethrown. The finally block still calls
                    // super.finish, so the base finish step runs whether or not the reads succeed.
                    e.printStackTrace();
                } finally {
                    super.finish(args);
                }
            }
        };
    }

    private void parseRequestUri(Object request, String scheme, BaseTransaction transaction) {
        Object uri = Reflection.castCallMethodRecursive("getRequestURI", null, request, null);

        String url;
        Object host = Reflection.castGetDeclaredFieldRecursiveByPath("request/unparsedHostC/byteChunk", request);
        if (host != null && uri != null) {
            url = scheme + "://" + host + uri;
        } else if (host == null && uri != null) {
            url = scheme + "://UNKNOWN_HOST" + uri;
        } else if (host != null && uri == null) {
            url = scheme + "://" + host;
        } else {
            url = null;
        }

        if (url != null) {
            transaction.setPropertyUnsafe("UrlOrScriptName", url);
            // Request/RequestURI is stored even in the host-only case, where uri is null.
            transaction.setPropertyUnsafe("Request/RequestURI", uri);
            transaction.setDescription(url);
        }

        Object query = Reflection.castGetDeclaredFieldRecursiveByPath("request/queryC/byteChunk", request);
        if (query != null) {
            String queryStr = String.valueOf(query);
            // An empty query string ends the method without recording query properties or a
            // parameter map.
            if (queryStr.isEmpty()) return;
            transaction.setPropertyUnsafe("QueryString", queryStr);
            transaction.setPropertyUnsafe("Request/QueryString", queryStr);

            // The parameter map comes from WebApplicationPointCut.convertToMap applied to the raw
            // query text. The query itself is stored twice, under QueryString and under
            // Request/QueryString.
            Map<String, String[]> parameters = WebApplicationPointCut.convertToMap(queryStr);
            transaction.setPropertyUnsafe("Request/ParameterMap", parameters);
        }
    }

    @Override
    public boolean isActive() {
        return false;
    }
}
