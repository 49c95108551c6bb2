/*
 * Turns the completion of an Apache HttpClient BasicFuture into a callback transaction linked to
 * the asynchronous execute call that created the future. Only futures carrying a parent
 * transaction (stored by the async execute advice) get one, and its transaction id is written back
 * onto the future. When the completed result is an HTTP response, start copies the parent's
 * description and application name, names the transaction after the callback's class, wraps a JSON
 * response body for capture, records the status code and links parent to child. finish then adds
 * response headers, consumes any JSON payload stored on the future and marks the error state from
 * the recorded status code.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.service.IApplicationNamingService;
import com.valbevan.apm.transit.service.ITransactionNamingService;
import com.valbevan.apm.transit.txn.ApplicationName;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.io.InputStream;
import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.api.JsonDataTrackerUtils;
import java.mixins.fusionreactor.api.httpclient.BasicFuture;
import java.mixins.fusionreactor.api.httpclient.HttpEntity;
import java.mixins.fusionreactor.api.httpclient.HttpResponse;
import java.util.Map;

public class HTTPClientBasicFuturePointCut extends TransactionPointCut {

    @Override
    public boolean classMatches(final String className, final ClassReader classReader, final Class<?> classBeingRedefined, final ClassLoader loader) {
        // An exact name match, so subclasses of BasicFuture are not instrumented.
        return "org/apache/http/concurrent/BasicFuture".equals(className);
    }

    @Override
    public boolean matches(final ClassLoader classLoader, final ClassReader classReader, final Class<?> clazz,
                           final String className, final int access, final String name, final String desc,
                           final String signature,
                           final String[] exceptions) {
        // completed is the method whose argument is the finished result that the advice reads
        // below.
        return "completed".equals(name);
    }

    @Override
    public TransactionAdvice getAdvice(final Object[] args) {
        return new TransactionAdvice(args) {
            @Override
            public void start(final Object[] args) {
                try {
                    Object basicFuture = PointCutUtil.getTarget(args);
                    // Returning before super.start means futures without the mixin, or without a
                    // parent transaction, never open a callback transaction.
                    if (!(basicFuture instanceof BasicFuture.FRBasicFuture)) {
                        return;
                    }

                    ITransaction parent = ((BasicFuture.FRBasicFuture) basicFuture).$fr$getTxn();
                    if (parent == null) {
                        return;
                    }

                    super.start(args);
                    // The new transaction's id is written onto the future at once, before the
                    // result type is checked.
                    BaseTransaction transaction = getTransaction();

                    ((BasicFuture.FRBasicFuture) basicFuture).$fr$setCallbackTxnId(transaction.getTransactionId());


                    Object httpReqRes = PointCutUtil.getMethodArgument(args, 0);
                    // For a result that is not an HTTP response the transaction stays open but
                    // gets no description, naming or link to the parent.
                    if (!(httpReqRes instanceof HttpResponse.FRHttpClientResponse)) {
                        return;
                    }

                    transaction.setSubFlavour("Callback");
                    transaction.setDescription("Callback: " + parent.getDescription());

                    ITransit transit = AgentImplementationHook.getTransit();
                    if (transit != null) {
                        IApplicationNamingService applicationNamingService = transit.getApplicationNamingService();
                        // The callback reports under the same application as the request that
                        // started it.
                        applicationNamingService.setApplicationName(transaction, parent.getApplicationName(), ApplicationName.Source.APPLICATION);
                        ITransactionNamingService transactionNamingService = transit.getTransactionNamingService();
                        // Named after the callback's runtime class, for example
                        // "com.x.MyCallback.completed"; the callback is the future's field, not an argument.
                        Object callback = Reflection.getDeclaredFieldValue("callback", basicFuture);
                        if (callback != null) {
                            transactionNamingService.setTransactionName(transaction, callback.getClass().getName() + ".completed", TransactionName.Source.API);
                        }
                    }

                    // Set on every callback that has an HTTP response result.
                    transaction.setInternalProperty("__txn_hc_ignore", "Ignore me.");
                    HttpEntity.FRHttpEntity httpEntity = (HttpEntity.FRHttpEntity) (((HttpResponse.FRHttpClientResponse) httpReqRes).$fr$getHttpEntityObject());
                    String contentTypeString = ((HttpResponse.FRHttpClientResponse) httpReqRes).$fr$getContentTypeString();

                    // Only an existing entity whose content type passes the JSON check gets its
                    // stream replaced; the wrapper is given the future as well as the original
                    // content stream.
                    if (httpEntity != null && JsonDataTrackerUtils.isCorrectType(contentTypeString)) {
                        httpEntity.$fr$setInputStream(
                                new HTTPClient4ExecuteMethodPointCut.InputStreamWrapper(
                                        (InputStream) Reflection.callDeclaredMethodRecursive("$fr$getContent", null, httpEntity, null),
                                        false, contentTypeString, basicFuture));
                    }

                    // Reads the first element of the argument array held in args[4]; a status of
                    // 404 is stored as the string "404", and any failure here is swallowed and
                    // leaves StatusCode unset.
                    if (((Object[]) (args[4]))[0] instanceof HttpResponse.FRHttpClientResponse) {
                        try {
                            String statusCode = String.valueOf(((HttpResponse.FRHttpClientResponse) ((Object[]) (args[4]))[0]).$fr$getStatusCode());
                            transaction.setProperty("StatusCode", statusCode);
                        } catch (Throwable t2) {

                        }
                    }
                    // The link to the parent is the last step, so a failure earlier in this block
                    // leaves the callback unlinked.
                    parent.link(transaction.getTransactionId());
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                }
            }

            @Override
            public void finish(final Object[] args) {
                try {
                    Object target = PointCutUtil.getTarget(args);
                    if (!(target instanceof BasicFuture.FRBasicFuture)) {
                        // Early returns still reach the finally block, so super.finish always
                        // runs.
                        return;
                    }

                    BasicFuture.FRBasicFuture mixin = (BasicFuture.FRBasicFuture) target;
                    Object result = PointCutUtil.getMethodArgument(args, 0);
                    if (!(result instanceof HttpResponse.FRHttpClientResponse)) {
                        return;
                    }

                    BaseTransaction txn = getTransaction();
                    Object[] resHeaders = (Object[]) Reflection.castCallMethod("getAllHeaders", null, result, null);
                    if (resHeaders != null) {
                        HTTPClientExecuteMethodPointCut.setTransactionResponseHeaders(txn, resHeaders);
                    }

                    Map<Object, Object> jsonPayload = mixin.$fr$getJsonContextPayload();
                    // Only a payload left on the future is tracked, as output data with its type,
                    // against this callback transaction.
                    if (jsonPayload != null) {
                        mixin.$fr$setJsonContextPayload(null); // the stored payload is consumed once
                        JsonDataTrackerUtils.trackJsonOutput(
                                (byte[]) jsonPayload.get("output_data"),
                                (String) jsonPayload.get("output_type"),
                                txn
                        );
                    }

                    // When start never set StatusCode, String.valueOf turns the missing value into
                    // the string "null", and that is what is passed on.
                    HTTPClientExecuteMethodPointCut.setInError(txn, String.valueOf(txn.getPropertyUnsafe("StatusCode")));
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                } finally {
                    super.finish(args);
                }
            }

            @Override
            public String getFlavor(final Object[] args) {
                return "HTTPClient";
            }
        };
    }

}
