/*
 * Turns each Micronaut server response written by the Netty routing handler into a synthetic
 * "Response" transaction linked to its request's transaction. start creates the synthetic
 * transaction unless ignoreResponse rejects the response. finish finds the request, moves any
 * trapped throwable onto the response, links it to the parent transaction and records the status
 * code and headers. Its finally block times the response one millisecond after the request start
 * and closes it. The synth field carries state from start to finish of the same advice, so finish
 * records nothing unless start created it.
 */
package com.valbevan.fusionreactor.agent.pointcuts.micronaut;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.httpclient.AHttpClientTrackingUtil;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.micronaut.MicronautHttpRequest.IFRMicronautHttpRequest;
import java.mixins.fusionreactor.api.micronaut.MicronautHttpResponse.IFRMicronautHttpResponse;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class MicronautRoutingInBoundHandlerPointCut extends AbstractPointCut {

    /**
     * Response header values longer than this are cut to this many characters; the system property
     * overrides the default of 128.
     */
    private static final int HEADER_VALUE_LIMIT = Integer.getInteger("fr.transaction.micronaut.header.value.limit", 128);
    /**
     * At most this many response headers are recorded; the rest are only counted.
     */
    private static final int HEADER_RESPONSE_COUNT_LIMIT = Integer.getInteger("fr.transaction.micronaut.response.header.limit", 15);

    private static final Set<String> PACKAGES = PointCutUtil.makeDefaultSetOrFromProperty("fr.pointcut.micronaut.packages", "io/micronaut");

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        // Both tests must pass, so an override of the package set cannot widen matching beyond
        // classes whose names start with the routing handler's name, which includes its inner
        // classes.
        return className != null &&
                PointCutUtil.startsWith(PACKAGES, className) &&
                className.startsWith("io/micronaut/http/server/netty/RoutingInBoundHandler");
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz,
                           String className, int access, String name, String desc,
                           String signature, String[] exceptions) {
        // writeFinalNettyResponse matches on name alone; onComplete matches only with the one
        // descriptor that takes a MutableHttpResponse and returns void.
        return "writeFinalNettyResponse".equals(name) || ("onComplete".equals(name) && "(Lio/micronaut/http/MutableHttpResponse;)V".equals(desc));
    }

    @Override
    public AbstractAdvice getAdvice(Object[] args) {
        return new AbstractAdvice(args) {
            // Stays null when start skipped the response or threw; finish then returns early and
            // only calls super.finish.
            private ITransaction synth;

            @Override
            public void start(Object[] args) {
                try {
                    final Object[] methodArgs = (Object[]) PointCutUtil.getMethodArguments(args);
                    final String methodName = PointCutUtil.getMethodName(args);
                    // Returning before super.start leaves synth null, and finish makes the same
                    // ignoreResponse check on the same argument.
                    if (ignoreResponse(methodArgs[0], methodName)) {
                        return;
                    }
                    // The start time given here is replaced in finish, which sets the timing from
                    // the request's own start time.
                    synth = Management.getTransactionFactory().createSyntheticTransaction("Micronaut", "Response", System.currentTimeMillis(), 0L);
                    super.start(args);
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                }
            }

            @Override
            public void finish(Object[] args) {
                IFRMicronautHttpRequest requestMixin = null;
                try {
                    final Object[] methodArgs = (Object[]) PointCutUtil.getMethodArguments(args);
                    final String methodName = PointCutUtil.getMethodName(args);
                    final Object response = methodArgs[0];
                    if (ignoreResponse(response, methodName)) {
                        return;
                    }

                    Object request;
                    // For onComplete the request is stored in the anon class
                    if (methodName.equals("onComplete")) {
                        // For onComplete, args[1] is read as the object holding the captured
                        // request; the field may be named val$requestReference or val$request, so
                        // both are tried.
                        request = Reflection.getDeclaredFieldValue("val$requestReference", args[1]);
                        if (request == null) {
                            request = Reflection.getDeclaredFieldValue("val$request", args[1]);
                        }
                    } else {
                        request = methodArgs[1];
                    }

                    if (request == null) {
                        return;
                    }

                    Object requestReferenceValue;
                    // The captured value may be an AtomicReference holding the request, so it is
                    // unwrapped before the type check.
                    if (request instanceof AtomicReference) {
                        requestReferenceValue = ((AtomicReference) request).get();
                    } else {
                        requestReferenceValue = request;
                    }

                    if (!(requestReferenceValue instanceof IFRMicronautHttpRequest)) {
                        return;
                    }

                    // Assigned before the synth check so the finally block can use it for timing.
                    requestMixin = (IFRMicronautHttpRequest) requestReferenceValue;

                    if (synth == null) {
                        return;
                    }

                    BaseTransaction txn = (BaseTransaction) synth.unwrap();

                    // Move the throwable from the request onto the response transaction
                    if (requestMixin.$fr$getResponseThrowable() != null) {
                        txn.setTrappedThrowable(requestMixin.$fr$getResponseThrowable());
                        requestMixin.$fr$setResponseThrowable(null);
                    }
                    txn.setProperty("__transit_txn_flavor", txn.getFlavor());

                    ITransaction parentTxn = requestMixin.$fr$getTransaction();
                    if (parentTxn != null) {
                        // Creating a linked transaction
                        parentTxn.link(synth);
                    } else {
                        // No parent transaction to link the response to
                        txn.close();
                        return;
                    }

                    // The response transaction reuses its parent's description rather than
                    // building its own.
                    txn.setDescription(parentTxn.getDescription());

                    IFRMicronautHttpResponse responseMixin = (IFRMicronautHttpResponse) response;
                    // Set response code
                    int code = responseMixin.code();
                    txn.setPropertyUnsafe("StatusCode", code);
                    // setInError is given the raw status code to decide whether the transaction is
                    // marked as an error.
                    AHttpClientTrackingUtil.setInError(txn, code);
                    final Map<String, String> resHeaders = responseMixin.$fr$getHeaderMap();
                    setTransactionResponseHeaders(txn, resHeaders);
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                } finally {
                    try {
                        // A return here still runs the inner finally, so super.finish is reached
                        // even without a synthetic transaction.
                        if (synth == null) {
                            return;
                        }
                        BaseTransaction txn = (BaseTransaction) synth.unwrap();
                        if (txn != null && requestMixin != null) {
                            // Start the response 1ms after the request start
                            txn._setTiming(requestMixin.$fr$getStartTime() + 1, 0);
                        }
                    } catch (Throwable t) {
                        PointCutUtil.debugLogException(t);
                    } finally {
                        // Runs even when the timing step threw, so the synthetic transaction is
                        // closed whenever start created it.
                        if (synth != null) {
                            synth.close();
                        }
                        super.finish(args);
                    }
                }
            }
        };
    }

    /**
     * Records each header of the map in key-set order until the count limit. With the default
     * limit of 15 and 20 headers, 15 are recorded and UntrackedHeaders is set to 5. A
     * 200-character value becomes its first 128 characters plus "...]"; Set-Cookie values are
     * never cut. The full key set is stored under HeaderNames whatever the limit.
     */
    private void setTransactionResponseHeaders(BaseTransaction transaction, Map<String, String> resHeaders) throws Exception {
        int headerCount = 0;
        for (String header : resHeaders.keySet()) {
            if (headerCount >= HEADER_RESPONSE_COUNT_LIMIT) {
                transaction.setInternalProperty("Response/Header/UntrackedHeaders", resHeaders.size() - HEADER_RESPONSE_COUNT_LIMIT);
                break;
            }

            String value = resHeaders.get(header);
            if (header != null && !header.equals("Set-Cookie") && value != null && value.length() > HEADER_VALUE_LIMIT) {
                value = value.substring(0, HEADER_VALUE_LIMIT) + "...]";
            }

            transaction.setProperty("Response/Header/" + header, value);
            headerCount++;
        }
        transaction.setProperty("Response/HeaderNames/", resHeaders.keySet());
    }

    /**
     * Rejects any response without the mixin interface. For onComplete it also rejects status 400
     * and above and bodies that are not publishers; writeFinalNettyResponse keeps all other
     * responses.
     */
    private boolean ignoreResponse(Object response, String methodName) {
        if (!(response instanceof IFRMicronautHttpResponse)) {
            return true;
        }

        IFRMicronautHttpResponse responseMixin = (IFRMicronautHttpResponse) response;

        // If we are doing onComplete
        if (methodName.equals("onComplete")) {
            int code = responseMixin.code();

            // Ignore error responses and responses whose body is not a publisher
            return code >= 400 || !responseMixin.$fr$bodyIsPublisherInstance();
        }
        return false;
    }

}
