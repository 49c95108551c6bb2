/*
 * Instruments the "$fr$completed", "$fr$failed" and "$fr$cancel" methods of Apache's async
 * BasicFuture to finish the callback transaction of an async HTTP call. It does nothing unless a
 * parent transaction has been set on the future; HttpAsyncClientExchangeHandlerPointcut sets it
 * when the exchange handler is built. On completion it copies the response status, headers and
 * JSON body onto the callback transaction, or records a thrown failure, and then decides the error
 * flag with AHttpClientTrackingUtil.setInError. The error advice records a throwable caught inside
 * these methods.
 */
package com.valbevan.fusionreactor.agent.pointcuts.httpclient;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.api.httpclient.BasicFuture;
import java.mixins.fusionreactor.api.httpclient.HttpResponse;

public class HttpAsyncClientBasicFuturePointcut extends AbstractPointCut {
    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        return "org/apache/http/concurrent/BasicFuture".equals(className);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
        // Only these methods are advised, not the library's own completed, failed and cancel.
        return "$fr$completed".equals(name) || "$fr$failed".equals(name) || "$fr$cancel".equals(name);
    }

    @Override
    public AbstractAdvice getAdvice(Object[] args) {
        return new AbstractAdvice(args) {

            @Override
            public void start(Object[] args) {
                // Both the parent and the callback must be present; a future that was never linked
                // to a traced request is ignored.
                try {
                    Object target = PointCutUtil.getTarget(args);
                    if (!(target instanceof BasicFuture.IFRBasicFuture)) {
                        return;
                    }
                    BasicFuture.IFRBasicFuture future = (BasicFuture.IFRBasicFuture) target;
                    ITransaction parent = future.$fr$getParent();
                    if (parent == null) {
                        return;
                    }
                    ITransaction callback = future.$fr$getCallback();
                    if (callback == null) {
                        return;
                    }
                    // The shared utilities work on BaseTransaction, so the ITransaction callback
                    // is unwrapped first.
                    BaseTransaction callbackAsBaseTxn = (BaseTransaction) callback.unwrap();
                    Object[] methodArguments = (Object[]) PointCutUtil.getMethodArguments(args);
                    // The first argument is either the HTTP response on completion or a Throwable
                    // on failure; anything else, such as a call with no arguments, only leads to
                    // the error decision below.
                    if (methodArguments.length > 0) {
                        Object httpResponse = methodArguments[0];
                        if (httpResponse instanceof HttpResponse.IFRHttpResponse) {
                            HttpResponse.IFRHttpResponse responseMixin = (HttpResponse.IFRHttpResponse) httpResponse;
                            Integer statusCode = responseMixin.$fr$getStatusCode();
                            callbackAsBaseTxn.setPropertyUnsafe("StatusCode", statusCode);
                            Object[] responseHeaders = responseMixin.$fr$getAllHeaders();
                            AHttpClientTrackingUtil.setTransactionResponseHeaders(callbackAsBaseTxn, responseHeaders);
                            AHttpClientTrackingUtil.wrapJson(responseMixin, callbackAsBaseTxn, false);
                        } else if (httpResponse instanceof Throwable) {
                            callbackAsBaseTxn.setTrappedThrowable((Throwable) httpResponse);
                        }
                    }
                    // When no status code was stored, for example on failure or cancel, a null is
                    // passed and only the exception exclusions can change the flag.
                    AHttpClientTrackingUtil.setInError(callbackAsBaseTxn, (Integer) callbackAsBaseTxn.getPropertyUnsafe("StatusCode"));
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                }
            }

            @Override
            public void error(Object[] args) {
                // Unlike start, this path does not require a parent transaction, only a callback.
                try {
                    Object target = PointCutUtil.getTarget(args);
                    if (target == null) {
                        return;
                    }
                    BasicFuture.IFRBasicFuture future = (BasicFuture.IFRBasicFuture) target;
                    ITransaction callback = future.$fr$getCallback();
                    if (callback == null) {
                        return;
                    }
                    int catchLocation = (Integer) args[8];
                    // location code 191 means args[9] holds the thrown throwable
                    if (catchLocation == 191) {
                        callback.setTrappedThrowable((Throwable) args[9]);
                    }
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                }
            }
        };
    }
}
