/*
 * Traces execute calls on HttpClient implementations under the configured packages. start first
 * looks for an HttpRequest argument and opens a transaction only if one is found. It then injects
 * correlation headers into the request and records cookies, request headers, URI parts and any
 * request body. finish reads the returned HttpResponse for status, headers and body, then links
 * the transaction from an HTTP context argument to this one. Errors in either step are caught and
 * logged rather than thrown to the caller, and super.finish runs in a finally block.
 */
package com.valbevan.fusionreactor.agent.pointcuts.httpclient;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.apache.http.BasicHTTPContextMixin;
import java.mixins.fusionreactor.api.httpclient.AbstractHttpClient;
import java.mixins.fusionreactor.api.httpclient.HttpEntityEnclosingRequest;
import java.mixins.fusionreactor.api.httpclient.HttpMessage;
import java.mixins.fusionreactor.api.httpclient.HttpRequest;
import java.mixins.fusionreactor.api.httpclient.HttpResponse;
import java.mixins.fusionreactor.api.httpclient.InternalHttpClient;
import java.net.URI;
import java.util.List;
import java.util.Set;

/**
 * Pointcut for tracing {@link org.apache.http.client.HttpClient#execute} methods in the org.apache.http
 * package. <br/> Handles setting Cookies, Request Headers, and Response Headers as well as parsing the
 * request and response for Json content. <br/> When a trace is hit on this pointcut, properties are set
 * for the request method, response code, cookies, headers, querystring, and request and response Json.
 */
public class HttpClientExecutePointcut extends TransactionPointCut {

    /**
     * Built from the named property or from the given default prefix; a class name must start with
     * one of these prefixes to be matched.
     */
    private static final Set<String> PACKAGES = PointCutUtil.makeDefaultSetOrFromProperty("fr.pointcut.httpclient.packages",
            "org/apache/http/");

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined,
            ClassLoader loader) {
        // All three checks must hold: the name is non-null, it has a package prefix, and the class
        // implements the HttpClient interface as resolved through the reader and loader.
        return className != null
                && PointCutUtil.startsWith(PACKAGES, className)
                && PointCutUtil.implementsInterface(classReader, "org/apache/http/client/HttpClient", loader);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className,
            int access, String name, String desc, String signature, String[] exceptions) {
        // Any method named execute matches regardless of descriptor, so every overload gets the
        // advice; start then filters out calls that carry no request.
        return "execute".equals(name);
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new TransactionAdvice(args) {
            @Override
            public void start(Object[] args) {
                try {
                    // Determine if args contain an HttpRequest
                    HttpRequest.IFRHttpRequest request = null;
                    // The request is found by type, so both execute(request, ...) and
                    // execute(host, request, ...) are handled; in the second form the loop skips
                    // the host at index 0 and takes index 1.
                    Object[] arguments = (Object[]) PointCutUtil.getMethodArguments(args);
                    for (Object argument : arguments) {
                        if (argument instanceof HttpRequest.IFRHttpRequest) {
                            request = (HttpRequest.IFRHttpRequest) argument;
                            break;
                        }
                    }

                    // If no HttpRequest arg, we have nothing to instrument here!
                    if (request == null) {
                        return;
                    }

                    // The transaction starts only once a request has been found, so overloads
                    // without one produce no transaction from start.
                    super.start(args);
                    BaseTransaction txn = getTransaction();
                    if (txn == null) {
                        return;
                    }

                    // Inject correlation headers
                    Management.getTraceInjector().inject(request);

                    // Handle cookies
                    List<Object> cookies = null;

                    Object target = PointCutUtil.getTarget(args);
                    // Newer clients expose cookies through $fr$getCookies and older
                    // AbstractHttpClient ones through $fr$getCookiesOld; any other target leaves
                    // cookies null, and that null is still passed to setTransactionCookies.
                    if (target instanceof InternalHttpClient.IFRInternalHttpClient) {
                        InternalHttpClient.IFRInternalHttpClient client = (InternalHttpClient.IFRInternalHttpClient) target;
                        cookies = client.$fr$getCookies();
                    } else if (target instanceof AbstractHttpClient.IFRAbstractHttpClient) {
                        AbstractHttpClient.IFRAbstractHttpClient client = (AbstractHttpClient.IFRAbstractHttpClient) target;
                        cookies = client.$fr$getCookiesOld();
                    }

                    AHttpClientTrackingUtil.setTransactionCookies(txn, cookies);

                    if (request instanceof HttpMessage.IFRHttpMessage) {
                        Object[] requestHeaders = ((HttpMessage.IFRHttpMessage) request).$fr$getAllHeaders();
                        AHttpClientTrackingUtil.setTransactionRequestHeaders(txn, requestHeaders);
                    }

                    // Setup common properties based on the URI and method
                    URI uri = URI.create(request.$fr$getUri());
                    // Host and scheme come only from the request URI, so a relative URI, as used
                    // with the HttpHost overload, gives null for both.
                    AHttpClientTrackingUtil
                            .deconstructURI(uri.getHost(), uri.getScheme(), uri, request.$fr$getMethod(), txn);

                    if (request instanceof HttpEntityEnclosingRequest.IFRHttpEntityEnclosingRequest) {
                        // Track input json
                        AHttpClientTrackingUtil
                                .wrapJson(((HttpEntityEnclosingRequest.IFRHttpEntityEnclosingRequest) request), txn,
                                        true);
                    }

                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                }
            }

            @Override
            public void finish(Object[] args) {
                try {
                    BaseTransaction txn = getTransaction();
                    if (txn == null) {
                        return;
                    }

                    // The return value exists only after the call; a result that is not an
                    // HttpResponse, such as the value from a ResponseHandler overload, leaves
                    // status, headers and links unset.
                    Object result = PointCutUtil.getReturnedValue(args);
                    if (!(result instanceof HttpResponse.IFRHttpResponse)) {
                        return;
                    }

                    HttpResponse.IFRHttpResponse response = (HttpResponse.IFRHttpResponse) result;

                    // The status code is stored as a property and also passed to setInError.
                    Integer statusCode = response.$fr$getStatusCode();
                    txn.setProperty("StatusCode", statusCode);
                    AHttpClientTrackingUtil.setInError(txn, statusCode);
                    Object[] responseHeaders = response.$fr$getAllHeaders();
                    AHttpClientTrackingUtil.setTransactionResponseHeaders(txn, responseHeaders);
                    // Try tracking json response
                    AHttpClientTrackingUtil.wrapJson(response, txn, false);

                    //Try to link to transaction that could be going
                    Object[] arguments = (Object[]) PointCutUtil.getMethodArguments(args);
                    // Only the first HTTP context argument is used: the deepest active child of
                    // its transaction records a link to this transaction's id, which ties the
                    // caller's work to this client call.
                    for (Object argument : arguments) {
                        if (argument instanceof BasicHTTPContextMixin.$fr$IBasicHTTPContext) {
                            BasicHTTPContextMixin.$fr$IBasicHTTPContext ctx = (BasicHTTPContextMixin.$fr$IBasicHTTPContext) argument;
                            ITransaction txnL = ctx.$fr$getTransaction();
                            ITransaction activeChild = txnL.getDeepestActiveChild();
                            activeChild.link(txn.getTransactionId());
                            break;
                        }
                    }

                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                } finally {
                    // Placed in finally so the base finish runs after early returns and caught
                    // errors.
                    super.finish(args);
                }
            }

            @Override
            public boolean canBeARecursiveSubTransaction() {
                return false;
            }

            @Override
            public String getFlavor(Object[] args) {
                return "HttpClient";
            }


        };
    }
}
