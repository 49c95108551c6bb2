/*
 * Times Apache HttpClient execute calls as transactions with the fixed flavor HTTPClient.
 * classMatches and matches pick every execute method on org/apache classes that declare HttpClient
 * themselves. start lets the base advice open the transaction. It then reads method, host, scheme
 * and URI by reflection from whichever overload was called, and passes them to deconstructURI,
 * which writes the description, pivot, data source and method onto the transaction. finish records
 * the response status code and links a transaction carried by a context argument to this one. The
 * static helpers cut long descriptions and mask query values.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.api.apache.http.BasicHTTPContextMixin;
import java.net.URI;
import java.util.Arrays;

public class HTTPClient4ExecuteMethodPointCut extends TransactionPointCut {

    @Override
    public boolean classMatches(
            String className, ClassReader classReader, Class<?> classBeingRedefined,
            ClassLoader loader
    ) {
        // A null name, or one outside org/apache, returns false at once. Inside that prefix the
        // class must itself list HttpClient among its interfaces.
        if (className != null && className.startsWith("org/apache")) {
            if (classReader.getInterfaces().length > 0 && (
                    Arrays.asList(classReader.getInterfaces())
                          .contains("org/apache/http/client/HttpClient")
            )) {
                return true;
            }
        } else {
            return false;
        }

        return false;
    }

    @Override
    public boolean matches(
            ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className,
            int access, String name, String desc, String signature, String[] exceptions
    ) {
        // Every method named execute matches, whatever its descriptor. start then reads only the
        // overloads it recognises by descriptor prefix, and the other overloads keep their
        // transaction without a URL description.
        return "execute".equals(name);
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new TransactionAdvice(args) {
            @Override
            public void start(Object[] args) {
                try {
                    // super.start opens the transaction. When it yields none there is nothing to
                    // describe, so the method returns early.
                    super.start(args);
                    BaseTransaction txn = getTransaction();
                    if (txn == null) {
                        return;
                    }
                    String descriptor = (String) args[3];

                    // Overloads whose first parameter is an HttpUriRequest carry the full URI, so
                    // both the method and the URI are read from that request.
                    if (descriptor != null && descriptor.startsWith(
                            "(Lorg/apache/http/client/methods/HttpUriRequest;")) {

                        Object httpUriRequest = (Object) ((Object[]) args[4])[0];
                        String method = (String) Reflection.castCallMethod(
                                "getMethod", null, httpUriRequest, null);
                        URI uri = (URI) Reflection.castCallMethod("getURI", null, httpUriRequest,
                                null);
                        // For a relative URI getHost is null, which sends deconstructURI into its
                        // authority branch.
                        String host = uri.getHost();
                        deconstructURI(host, uri.getScheme(), uri, method, txn);
                    } else if (descriptor != null && descriptor.startsWith(
                            "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;")) {
                        // These overloads split the target and the request. A null HttpHost is
                        // allowed: host and scheme then stay null and are taken from the request
                        // URI below.
                        Object httpHost = ((Object[]) args[4])[0];
                        String host = null;
                        String scheme = null;
                        if (httpHost != null) {
                            host = (String) Reflection.castCallMethod("getHostName", null, httpHost, null);
                            scheme = (String) Reflection.castCallMethod("getSchemeName", null, httpHost, null);
                        }
                        Object httpRequest = ((Object[]) args[4])[1];
                        // The HTTP method comes from the request line, found by a recursive
                        // reflective lookup, while the URI is read from the request itself.
                        Object statusLine = Reflection.castCallMethodRecursive(
                                "getRequestLine", null, httpRequest, null);
                        URI uri = (URI) Reflection.castCallMethod("getURI", null, httpRequest, null);
                        String method = (String) Reflection.castCallMethod("getMethod", null, statusLine, null);
                        String vhost = uri.getHost();
                        deconstructURI(
                                host == null ? vhost : host, scheme == null ? uri.getScheme() : scheme, uri,
                                method,
                                txn
                        );
                    }
                } catch (Throwable e) {
                    // Any failure above, including a reflective call the request type lacks, lands
                    // here. The description then becomes the non-null arguments, each in brackets:
                    // arguments (H, null, C) give "[H][C]" from their toString values.
                    try {
                        StringBuilder methodArgsString = new StringBuilder();
                        Object[] methodArguments = (Object[]) args[4];
                        for (Object methodArgument : methodArguments) {
                            if (methodArgument != null) {
                                methodArgsString.append("[")
                                                .append(String.valueOf(methodArgument))
                                                .append("]");
                            }

                        }
                        this.transaction.setDescription(methodArgsString.toString());
                    } catch (Throwable t) {
                        // dont allow exceptions out here
                        return;
                    }
                }
            }

            @Override
            public void finish(Object[] args) {
                // args[9] is treated as the response whose status line is read.
                Object httpResponse = args[9];
                try {
                    if (transaction != null) {
                        Object statusLine = Reflection.castCallMethod(
                                "getStatusLine",
                                null, httpResponse, null
                        );
                        // The status code is unboxed from the reflective result and stored as the
                        // StatusCode property.
                        int statusCode = (Integer) Reflection.castCallMethod(
                                "getStatusCode",
                                null, statusLine, null
                        );
                        transaction.setProperty("StatusCode", statusCode);
                        Object[] methodArguments = (Object[]) PointCutUtil.getMethodArguments(args);
                        // Only the first argument that carries the BasicHTTPContext mixin is used.
                        // The deepest active child of the transaction it holds is linked to this
                        // transaction's id.
                        for (Object o : methodArguments) {
                            if (o instanceof BasicHTTPContextMixin.$fr$IBasicHTTPContext) {
                                ITransaction deepestActiveChild =
                                        ((BasicHTTPContextMixin.$fr$IBasicHTTPContext) o)
                                                .$fr$getTransaction()
                                                .getDeepestActiveChild();
                                deepestActiveChild.link(transaction.getTransactionId());
                                break;
                            }
                        }
                    }
                } catch (Throwable e) {
                    // Whatever fails while reading the response, super.finish runs exactly once,
                    // on this path or the one below, so the base advice's finish is never skipped.
                    super.finish(args);
                    return;
                }
                super.finish(args);
            }

            @Override
            public boolean canBeARecursiveSubTransaction() {
                return false;
            }

            @Override
            public String getFlavor(Object[] methodArguments) {
                return "HTTPClient";
            }
        };
    }

    /**
     * The limit comes from the running configuration key transit.description_char_limit, or from
     * the 2048 default when no API instance exists. Longer text is cut to limit minus one
     * characters plus "...". With limit 2048, a 3000-character description becomes 2047 characters
     * and "...", 2050 in all, and text of exactly the limit is returned unchanged.
     */
    public static String truncateDescription(String description) {
        FRAPI frapi = FRAPI.getInstance();
        int descriptionCharLimit = 2048;
        if (frapi != null) {
            descriptionCharLimit = frapi.getRunningConfiguration()
                                        .getIntValue("transit.description_char_limit", 2048);
        }
        if (description.length() > descriptionCharLimit) {
            return description.substring(0, descriptionCharLimit - 1) + "...";
        } else {
            return description;
        }
    }

    public static void deconstructURI(String host, String originalScheme, URI uri, String method,
                                      BaseTransaction txn) {
        String query = uri.getQuery();

        StringBuilder desc = new StringBuilder();
        if (host != null && !host.isEmpty()) {
            desc.append(originalScheme)
                .append("://");
            desc.append(host);
            int port = uri.getPort();
            if (port != -1 && port != 80) {
                desc.append(":")
                    .append(port);
            }
        } else {
            // With no usable host the URI's authority is used instead. For a relative URI the
            // authority is null, and StringBuilder writes a null scheme or authority as the text
            // null.
            desc.append(originalScheme);
            desc.append("://");
            desc.append(uri.getAuthority());
        }
        desc.append(uri.getPath());


        // The raw host is stored even when it is null or empty.
        txn.setInternalProperty("__txn_data_source", host);

        if (method != null && !method.isEmpty()) {
            txn.setSubFlavour(method.toUpperCase());
            txn.setPropertyUnsafe("method", method);
        }
        if (query != null && !query.isEmpty()) {
            txn.setPropertyUnsafe("QueryString", '?' + query);
            String secure = secure(query);
            txn.setInternalProperty("__txn_pivot", desc.toString() + secure);
            txn.setDescription(truncateDescription(desc.toString() + '?' + query));
        } else {
            txn.setInternalProperty("__txn_pivot", desc.toString());
            txn.setDescription(truncateDescription(desc.toString()));
        }
    }

    /**
     * Process the query string of a URI and strip the values
     *
     * @param query the query string
     * @return the secured query string
     */
    public static String secure(String query) {
        // Each &-separated part is reduced to its key followed by =?, and parts without = are kept
        // as they are. Parts are joined with no separator, so a=1&b=2&c gives ?a=?b=?c. A part
        // like a=b=c keeps only a, and =v becomes =?.
        String[] split = query.split("&");
        StringBuilder builder = new StringBuilder("?");
        for (String s : split) {
            if (s.contains("=")) {
                String[] splits = s.split("=");
                String part1 = splits[0];
                builder.append(part1)
                       .append("=?");
            } else {
                builder.append(s);
            }
        }
        return builder.toString();
    }

}
