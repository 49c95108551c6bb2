/*
 * Traces execute calls on Apache HttpClient implementations as transactions. getAdvice returns
 * advice whose start reads the URI, method, headers and cookies from the arguments into the
 * transaction. Its finish records the status code and response headers and links the transaction
 * to any context transaction found among the arguments. deconstructURI turns the URI into the
 * description and pivot properties. wrapJson replaces a body's input stream with an
 * InputStreamWrapper, which buffers the bytes and at end of stream hands them to processBuffer,
 * which records them as JSON input or output.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.api.JsonDataTrackerUtils;
import java.mixins.fusionreactor.api.apache.http.BasicHTTPContextMixin;
import java.mixins.fusionreactor.api.httpclient.BasicFuture;
import java.mixins.fusionreactor.api.httpclient.HttpEntity;
import java.mixins.fusionreactor.api.httpclient.HttpRequest;
import java.mixins.fusionreactor.api.httpclient.HttpResponse;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPClient4ExecuteMethodPointCut extends TransactionPointCut
{

    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader)
    {
        // Requires both the org/apache prefix and a directly declared HttpClient interface; a null
        // name never matches.
        if((className != null) && className.startsWith("org/apache"))
        {
            if(classReader.getInterfaces().length > 0)
            {
                List< String > iface = Arrays.asList(classReader.getInterfaces());
                if(iface.contains("org/apache/http/client/HttpClient"))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions)
    {
        // Every execute overload matches; start tells them apart by descriptor, and overloads
        // matching neither prefix get only the base transaction data.
        return "execute".equals(name);
    }

    /**
     * As used here, localVars index 3 holds the method descriptor and index 4 the argument array,
     * and in finish index 9 holds the return value.
     */
    public TransactionAdvice getAdvice(final Object[] localVars)
    {
        TransactionAdvice advice = new TransactionAdvice(localVars) {

            @Override
            public void start(Object localVars[])
            {
                try {
                    // super.start sits inside the try, so a failure there also ends in the
                    // fallback description set in the catch block.
                    super.start(localVars);
                    BaseTransaction txn = getTransaction();
                    if(txn != null) {
						String desc = (String) localVars[3];

						// For HttpUriRequest overloads, the request carries the method, URI and
						// headers, and cookies come from the client instance.
						if(desc != null && desc.startsWith("(Lorg/apache/http/client/methods/HttpUriRequest;")) {
							Object target = PointCutUtil.getTarget(localVars);
							Object cookieStore = getCookieStore(target);
							// An empty list stands in when the client has no cookie store, so the
							// isEmpty check below skips setting cookies.
							List cookies = new ArrayList();
							if(cookieStore != null) {
								cookies = (List) Reflection.castCallMethod("getCookies", null, cookieStore, null);
							}

							if(!cookies.isEmpty()) {
								HTTPClientExecuteMethodPointCut.setTransactionCookies(txn, cookies);
							}

							Object[] params = (Object[]) localVars[4];
							Object param = params[0];
							if(param !=null) {
								String method = (String) Reflection.castCallMethod("getMethod", null, param, null);
								URI uri = (URI) Reflection.castCallMethod("getURI", null, param, null);
								Object[] headers = (Object[]) Reflection.castCallMethod("getAllHeaders", null, param, null);
								HTTPClientExecuteMethodPointCut.setTransactionRequestHeaders(txn, headers);
								deconstructURI(uri.getHost(), uri.getScheme(), uri, method, txn);

								// This runs after deconstructURI, which sets the subflavour that
								// wrapJson checks in order to skip GET bodies.
								wrapJson(true, param, txn);
								}

						} else if(desc != null && desc.startsWith("(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;")) {
							// For HttpHost overloads, argument 0 is the host and argument 1 the
							// request; the host and scheme from the HttpHost take priority, and
							// the URI's own values fill in only where those are null.
							Object[] params = (Object[]) localVars[4];
							Object param = params[0];
							String host = null;
							String scheme = null;
							if(param != null) {
								host = (String) Reflection.castCallMethod("getHostName", null, param, null);
								scheme = (String) Reflection.castCallMethod("getSchemeName", null, param, null);
							}

							param = ((Object[]) localVars[4])[1];
							String method = null;
							URI uri = null;
							if(param != null) {
								Object requestLine = Reflection.castCallMethodRecursive("getRequestLine", null, param, null);
								if(requestLine != null) {
									method = (String) Reflection.castCallMethod("getMethod", null, requestLine, null);
								}
								uri = (URI) Reflection.castCallMethod("getURI", null, param, null);
							}

							if(uri != null) {
								String uriHost = uri.getHost();
								deconstructURI(host == null ? uriHost : host, scheme == null ? uri.getScheme() : scheme, uri, method, txn);

								wrapJson(true, param, txn);
							}
						}
					}
                } catch (Throwable e) {
                    // As a fallback, the description becomes each non-null argument's string form
                    // wrapped in brackets; for example, arguments (host, null, request) give
                    // [host][request].
                    try {
                        StringBuilder sb = new StringBuilder();
                        Object[] params = (Object[])localVars[4];
                        for(Object param : params) {
                            if(param != null) {
                                sb.append("[")
                                        .append(param)
                                        .append("]");
                            }
                        }
                        transaction.setDescription(sb.toString());
                    } catch (Throwable ee) {
                        PointCutUtil.debugLogException(ee);
                    }
                }
            }


            @Override
            public void finish(Object args[])
            {
                Object value = args[9];

                try {

                    // A return inside the try still runs the finally block, so super.finish is
                    // called on every path.
                    if(transaction == null || value == null) {
                        return;
                    }

                    Object statusLine = Reflection.castCallMethod("getStatusLine", null, value, null);
                    // The status code is boxed and turned into text, so 404 becomes "404" before
                    // it is stored and passed to setInError.
                    String statusCode = String.valueOf((Object) Reflection.castCallMethod("getStatusCode", null, statusLine, null));

                    transaction.setProperty("StatusCode", statusCode);
                    HTTPClientExecuteMethodPointCut.setInError(transaction, statusCode);

                    Object arguments[] = (Object[])PointCutUtil.getMethodArguments(args);
                    // Only the first argument that carries the context mixin is used: the deepest
                    // active child of its transaction is linked to this transaction's id, and then
                    // the loop stops.
                    for(Object o : arguments){
                        if(o instanceof BasicHTTPContextMixin.$fr$IBasicHTTPContext)
                        {
                            ITransaction deepestActiveChild = ((BasicHTTPContextMixin.$fr$IBasicHTTPContext)o).$fr$getTransaction().getDeepestActiveChild();
                            deepestActiveChild.link(transaction.getTransactionId());
                            break;
                        }
                    }

                    Object[] headers = (Object[]) Reflection.castCallMethod("getAllHeaders", null, value, null);
                    if(headers != null) {
                        HTTPClientExecuteMethodPointCut.setTransactionResponseHeaders(transaction, headers);
                    }

                    Object respObj = value;
                    // When the return value is not itself the mixin response, it is looked up
                    // through the declared field h and then that object's field original, and the
                    // body is wrapped only if this yields the mixin response.
                    if(!(value instanceof HttpResponse.FRHttpClientResponse)) {
                        respObj = Reflection.castGetDeclaredFieldRecursive("original", Reflection.castGetDeclaredFieldRecursive("h", args[9]));
                    }

                    if(respObj instanceof HttpResponse.FRHttpClientResponse) {
                        wrapJson(false, respObj, transaction);
                    }

                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                } finally
				{
					// This always runs, so the base advice finishes the transaction even after an
					// early return or an exception above.
					super.finish(args);
                }
            }

            public boolean canBeARecursiveSubTransaction()
            {
                return false;
            }

            public String getFlavor(Object localVars[])
            {
                return "HTTPClient";
            }
        };
        return advice;
    }

    /**
     * Returns early when the subflavour is GET, which deconstructURI derives from the upper-cased
     * request method, so neither request nor response bodies of GET calls are wrapped. Objects
     * other than the mixin request or response leave entity null and change nothing. Otherwise the
     * entity's content stream is swapped for an InputStreamWrapper when isCorrectType accepts the
     * content type.
     */
    static void wrapJson(boolean isRequest, Object httpReqRes, BaseTransaction transaction) {
        if (transaction.getSubFlavour().equals("GET")){
            return;
        }

        HttpEntity.FRHttpEntity entity = null;
        String contentTypeString = null;
        if (httpReqRes instanceof HttpRequest.FRHttpClientRequest) {
            entity = (HttpEntity.FRHttpEntity) ((HttpRequest.FRHttpClientRequest) httpReqRes).$fr$getHttpEntityObject();
            contentTypeString = ((HttpRequest.FRHttpClientRequest) httpReqRes).$fr$getContentTypeString();
        } else if (httpReqRes instanceof HttpResponse.FRHttpClientResponse) {
            entity = (HttpEntity.FRHttpEntity) ((HttpResponse.FRHttpClientResponse) httpReqRes).$fr$getHttpEntityObject();
            contentTypeString = ((HttpResponse.FRHttpClientResponse) httpReqRes).$fr$getContentTypeString();
        }
        if (entity != null && JsonDataTrackerUtils.isCorrectType(contentTypeString)) {
            entity.$fr$setInputStream(new InputStreamWrapper((InputStream) Reflection.callDeclaredMethodRecursive("$fr$getContent", null, entity, null), isRequest, contentTypeString, transaction));
        }
    }

    /**
     * Passes bytes through from the original stream while copying each one into an in-memory
     * buffer. Only read() is overridden, but InputStream's default bulk reads call read() once per
     * byte, so bulk reads are copied too. Any tracking object other than a transaction or a future
     * leaves both null, and processBuffer then records nothing.
     */
    public static class InputStreamWrapper extends InputStream {
        private final InputStream original;
        private final ByteArrayOutputStream __fr;
        private final boolean isRequest;
        /**
         * This is set after the buffer is processed, so repeated reads at end of stream do not
         * record the body twice.
         */
        private boolean tracked = false;
        private BaseTransaction txn = null;
        private BasicFuture.FRBasicFuture basicFuture = null;
        private String contentType = null;

        InputStreamWrapper(InputStream original, boolean isRequest, String contentType, Object txnOrBasicFuture) {
            this.original = original;
            this.__fr = new ByteArrayOutputStream();
            this.isRequest = isRequest;
            if (txnOrBasicFuture instanceof BaseTransaction) {
                txn = (BaseTransaction) txnOrBasicFuture;
            } else if (txnOrBasicFuture instanceof BasicFuture.FRBasicFuture) {
                basicFuture = (BasicFuture.FRBasicFuture) txnOrBasicFuture;
            }
            if (contentType != null) {
                this.contentType = contentType;
            }
        }
        byte[] getBytes() {
            return this.__fr.toByteArray();
        }
        @Override
        public int read() throws IOException {
            final int data = original.read();
            if (data != -1) {
                // A failing buffer write is swallowed, so the caller's read still returns the
                // byte.
                try {
                    this.__fr.write(data);
                } catch (Throwable ignored) {}
            } else {
                /* If we have reached the end of the stream, now we should have all the bytes
                 * and we can process them */
                if (!tracked) {
                    // The body is recorded only on reaching end of stream; a stream closed before
                    // that point is never processed.
                    if (JsonDataTrackerUtils.isCorrectType(getContentType())) {
                        processBuffer(this);
                        tracked = true;
                    }
                }
            }
            return data;
        }

        @Override
        public void close() throws IOException {
            original.close();
        }

        boolean isRequestWrapper() {
            return isRequest;
        }

        BaseTransaction getTransaction() {
            return txn;
        }

        BasicFuture.FRBasicFuture getBasicFuture() {
            return basicFuture;
        }

        String getContentType() {
            return contentType;
        }
    }

    /**
     * With a future, the transaction is looked up by the future's callback id. With only a
     * transaction, the bytes go straight to trackJsonInput or trackJsonOutput, chosen by
     * isRequest.
     */
    private static void processBuffer(InputStreamWrapper wrapper) {
        final byte[] data = wrapper.getBytes();
        final boolean isRequest = wrapper.isRequestWrapper();
        BaseTransaction txn = wrapper.getTransaction();
        final BasicFuture.FRBasicFuture basicFuture = wrapper.getBasicFuture();
        final String contentType = wrapper.getContentType();
        if (basicFuture != null) {
            /* if the tracking object is a Basic Future object we then need to handle how to get
             * the correct transaction object if it exists or otherwise cache the data until we
             * are able to access that */
            txn = AgentImplementationHook.getTransit().getTransaction(basicFuture.$fr$getCallbackTxnId());
            if (txn == null) {
                /* When the transaction isn't present and we are dealing with a future object then we should
                 * cache the data in the basic future object until the object returns. We can do this by
                 * getting the json map and adding it in there */
                Map<Object, Object> jsonContext = basicFuture.$fr$getJsonContextPayload();
                // An existing payload map is reused, so request and response data cached on the
                // same future sit side by side under the input_ and output_ keys.
                if (jsonContext == null) {
                    jsonContext = new HashMap<>();
                }
                if (isRequest) {
                    jsonContext.put("input_data", data);
                    jsonContext.put("input_type", contentType);
                } else {
                    jsonContext.put("output_data", data);
                    jsonContext.put("output_type", contentType);
                }
                basicFuture.$fr$setJsonContextPayload(jsonContext);
            } else {
                if (isRequest) {
                    JsonDataTrackerUtils.trackJsonInput(data, contentType, txn);
                } else {
                    JsonDataTrackerUtils.trackJsonOutput(data, contentType, txn);
                }
            }
        } else if (txn != null) {
            if (isRequest) {
                JsonDataTrackerUtils.trackJsonInput(data, contentType, txn);
            } else {
                JsonDataTrackerUtils.trackJsonOutput(data, contentType, txn);
            }
        }
    }


    /**
     * Builds a target string from the scheme, "://", the host, an optional port and the path,
     * leaving the query out. Port -1 (none in the URI) and 80 are dropped, but any other port, 443
     * included, is appended, so an https URI on 443 still gets ":443". With a null or empty host,
     * the URI's authority is used, which may carry user info and a port.
     */
    public static void deconstructURI(String host, String scheme, URI uri, String method, BaseTransaction txn)
    {
        String query = uri.getQuery();
        StringBuilder data = new StringBuilder();
        if(host != null && !host.isEmpty()) {
            data.append(scheme).append("://");
            data.append(host);
            int port = uri.getPort();
            if(port != -1 && port != 80) {
                data.append(":").append(port);
            }
        } else {
            data.append(scheme);
            data.append("://");
            data.append(uri.getAuthority());
        }
        data.append(uri.getPath());
        // The host argument is stored as given, even when it is null or empty.
        txn.setInternalProperty("__txn_data_source", host);
        if(method != null && !method.isEmpty())
        {
            // A method given as post becomes subflavour POST, while the method property keeps its
            // original case.
            txn.setSubFlavour(method.toUpperCase());
            txn.setPropertyUnsafe("method", method);
        }
        if(query != null && !query.isEmpty()) {
            // The pivot gets the target string followed directly by secure(query), with no "?"
            // added here, while the description gets the raw query after "?" before truncation.
            txn.setPropertyUnsafe("QueryString", '?' + query);
            String queryParam = HTTPClientExecuteMethodPointCut.secure(query);
            txn.setInternalProperty("__txn_pivot", data.toString() + queryParam);
            txn.setDescription(HTTPClientExecuteMethodPointCut.truncateDescription(data.toString() + '?' + query));
        } else
        {
            txn.setInternalProperty("__txn_pivot", data.toString());
            txn.setDescription(HTTPClientExecuteMethodPointCut.truncateDescription(data.toString()));
        }
    }

    /**
     * getDeclaredField looks only at the target's own runtime class, so a field declared in a
     * superclass throws NoSuchFieldException and the code falls back to calling getCookieStore by
     * reflection. A null target returns null without either lookup.
     */
    private Object getCookieStore(Object target) {
        try {
            if (target == null) {
                return null;
            }
            Field f = target.getClass().getDeclaredField("cookieStore");
            if (!f.isAccessible()) {
                f.setAccessible(true);
            }
            return f.get(target);
        } catch (Exception e) {
            return Reflection.castCallMethodRecursive("getCookieStore", null, target, null);
        }
    }
}
