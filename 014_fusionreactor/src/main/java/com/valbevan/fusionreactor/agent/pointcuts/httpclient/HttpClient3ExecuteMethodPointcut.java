/*
 * Traces calls to executeMethod on the commons HttpClient class as transactions. start opens the
 * transaction, finds the first HttpMethod argument and records its URI parts, the client's
 * cookies, the request headers and any request body. finish runs after the method returns and
 * finds the same argument again, this time to record the status code, response headers and
 * response body. Both steps catch and log any Throwable instead of passing it to the caller, and
 * finish calls super.finish in a finally block so the base advice always completes.
 */
package com.valbevan.fusionreactor.agent.pointcuts.httpclient;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.mixins.fusionreactor.api.JsonDataTrackerUtils;
import java.mixins.fusionreactor.api.httpclient.old.EntityEnclosingMethod;
import java.mixins.fusionreactor.api.httpclient.old.HttpClient;
import java.mixins.fusionreactor.api.httpclient.old.HttpMethod;
import java.mixins.fusionreactor.api.httpclient.old.URI;
import java.mixins.fusionreactor.api.httpclient.shared.NameValuePair;
import java.util.Arrays;

/**
 * Pointcut for tracing {@link org.apache.commons.httpclient.HttpClient} and {@link org.apache.commons.httpclient.HttpMethod}<br/>
 * When a trace is hit on this pointcut, properties are set for the parsed uri, request method, response code, request and response headers, cookies, request and response json, and querystring.<br/>
 */
public class HttpClient3ExecuteMethodPointcut extends TransactionPointCut {


    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined,
            ClassLoader loader) {
        // Only the one class with this exact internal name matches; no interface or package-prefix
        // check is made.
        return "org/apache/commons/httpclient/HttpClient".equals(className);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className,
            int access, String name, String desc, String signature, String[] exceptions) {
        // Every method named executeMethod matches whatever its descriptor, so all overloads get
        // the advice.
        return "executeMethod".equals(name);
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new TransactionAdvice(args) {
            @Override
            public void start(Object[] args) {
                try {
                    // The transaction starts before the HttpMethod search, so a call without an
                    // HttpMethod argument still gets a transaction, just one with no request
                    // details.
                    super.start(args);
                    BaseTransaction txn = getTransaction();
                    if (txn == null) {
                        return;
                    }

                    // Determine if args contain an HttpMethod
                    HttpMethod.IFRHttpMethod method = null;
                    // The HttpMethod is found by type, not position; for
                    // executeMethod(hostConfiguration, method) the loop skips index 0 and takes
                    // index 1.
                    Object[] arguments = (Object[]) PointCutUtil.getMethodArguments(args);
                    for (Object argument : arguments) {
                        if (argument instanceof HttpMethod.IFRHttpMethod) {
                            method = (HttpMethod.IFRHttpMethod) argument;
                            break;
                        }
                    }

                    // If no HttpMethod arg, we have nothing to instrument here!
                    if (method == null) {
                        return;
                    }

                    // Leverage the hard work done on HttpClient 4.x
                    Object uri = method.$fr$getURI(); // Not CCE safe due to differences in CL.
                    // The instanceof check guards against a URI class from a different loader;
                    // when it fails, no URI properties are set, but cookies and headers are still
                    // recorded below.
                    if (uri instanceof URI) {
                        URI httpClientURI = (URI) uri;
                        AHttpClientTrackingUtil.deconstructURI(httpClientURI.getHost(),
                                httpClientURI.getScheme(),
                                httpClientURI.getQuery(),
                                httpClientURI.getAuthority(),
                                httpClientURI.getPath(),
                                httpClientURI.getPort(),
                                method.getName(),
                                txn);
                    }

                    // Handle cookies
                    Object target = PointCutUtil.getTarget(args);
                    // Cookies, headers and body are read only when the target carries the client
                    // mixin; otherwise start ends after the URI step.
                    if (!(target instanceof HttpClient.IFRHttpClient)) {
                        return;
                    }
                    HttpClient.IFRHttpClient client = (HttpClient.IFRHttpClient) target;
                    Object[] cookies = client.$fr$getCookies();
                    // Arrays.asList adapts the cookie array to the List the shared helper takes; a
                    // null array throws here, and the catch below logs it.
                    AHttpClientTrackingUtil.setTransactionCookies(txn, Arrays.asList(cookies));
                    final Object[] requestHeaders = method.$fr$getRequestHeaders();
                    AHttpClientTrackingUtil.setTransactionRequestHeaders(txn, requestHeaders);

                    // If this is a Entity Enclosing Method, grab its content in a safe way without failing the flow
                    if (method instanceof EntityEnclosingMethod.IFREntityEnclosingMethod) {
                        EntityEnclosingMethod.IFREntityEnclosingMethod eMethod = (EntityEnclosingMethod.IFREntityEnclosingMethod) method;
                        // Retrieve the content and content-type
                        JsonDataTrackerUtils.trackJsonInput(eMethod.$fr$getContent(), eMethod.$fr$getContentType(), txn);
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

                    // The scan from start is repeated here to reach the HttpMethod, which by now
                    // holds the response.
                    HttpMethod.IFRHttpMethod method = null;
                    Object[] arguments = (Object[]) PointCutUtil.getMethodArguments(args);
                    for (Object argument : arguments) {
                        if (argument instanceof HttpMethod.IFRHttpMethod) {
                            method = (HttpMethod.IFRHttpMethod) argument;
                            break;
                        }
                    }

                    if (method == null) {
                        return;
                    }

                    // The same status code is stored as a property and also passed to setInError.
                    int statusCode = method.getStatusCode();
                    txn.setProperty("StatusCode", statusCode);
                    AHttpClientTrackingUtil.setInError(txn, statusCode);
                    final Object[] responseHeaders = method.$fr$getResponseHeaders();
                    AHttpClientTrackingUtil.setTransactionResponseHeaders(txn, responseHeaders);

                    byte[] responseBody = method.getResponseBody();
                    String contentType =  null;
                    // Takes the value of the first header whose name is exactly Content-Type, with
                    // case mattering. Headers that are not NameValuePair are skipped, and if none
                    // match, contentType stays null when passed to trackJsonOutput.
                    for(Object h : responseHeaders){
                        if(h instanceof NameValuePair){
                            String name = ((NameValuePair) h).getName();
                            if("Content-Type".equals(name)){
                                contentType = ((NameValuePair) h).getValue();
                                break;
                            }
                        }
                    }
                    JsonDataTrackerUtils.trackJsonOutput(responseBody, contentType, txn);

                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                } finally {
                    // Placed in finally so the base finish runs after early returns and caught
                    // failures alike.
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
