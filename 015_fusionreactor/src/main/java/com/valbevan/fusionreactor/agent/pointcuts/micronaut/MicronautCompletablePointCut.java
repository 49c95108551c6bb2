/*
 * Tracks the response side of Micronaut requests by instrumenting Completable implementations
 * under io/micronaut, on onComplete taking a MutableHttpResponse and on doOnError. onComplete
 * opens a transaction through the base advice, links it to the parent transaction held by the
 * request mixin, and records the status code and response headers. doOnError opens no transaction;
 * it only passes its Throwable along. The request mixin holds state shared by both calls, a
 * pending response transaction or a pending Throwable, so the error reaches the response
 * transaction whichever call runs first.
 */
package com.valbevan.fusionreactor.agent.pointcuts.micronaut;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.HTTPClientExecuteMethodPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.api.micronaut.MicronautHttpRequest;
import java.mixins.fusionreactor.api.micronaut.MicronautHttpResponse;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class MicronautCompletablePointCut extends TransactionPointCut {
    /**
     * Both limits are read once from system properties at class load; by default values over 128
     * characters are cut and at most 15 response headers are stored.
     */
    private static final int HEADER_VALUE_LIMIT = Integer.getInteger("fr.transaction.micronaut.header.value.limit", 128);
    private static final int HEADER_RESPONSE_COUNT_LIMIT = Integer.getInteger("fr.transaction.micronaut.response.header.limit", 15);
    private static final Set<String> PACKAGES = PointCutUtil.makeDefaultSetOrFromProperty("fr.pointcut.micronaut.packages",
            "io/micronaut"
    );

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        return className != null
                && PointCutUtil.startsWith(PACKAGES, className)
                && PointCutUtil.implementsInterface(classReader, "io/micronaut/core/async/subscriber/Completable", loader);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature,
                           String[] exceptions) {

        // onComplete is matched by exact descriptor, so only the MutableHttpResponse overload is
        // hooked, while doOnError matches any descriptor.
        return (("onComplete".equals(name) && "(Lio/micronaut/http/MutableHttpResponse;)V".equals(desc)) || "doOnError".equals(name));
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new TransactionAdvice(args) {
            @Override
            public void start(Object[] args) {
                try {
                    // Skipping the base start for doOnError means no transaction exists on that
                    // path; finish skips the base finish to match.
                    if (!PointCutUtil.getMethodName(args).equals("doOnError")) {
                        super.start(args);
                    }
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                }
            }

            @Override
            public void finish(Object[] args) {
                MicronautHttpRequest.IFRMicronautHttpRequest requestMixin = null;

                try {
                    // The request comes from a captured field on the object at args[1], named
                    // val$requestReference or else val$request; it may hold an AtomicReference
                    // wrapping the request or the request itself.
                    Object requestReference = Reflection.getDeclaredFieldValue("val$requestReference", args[1]);
                    if (requestReference == null) {
                        requestReference = Reflection.getDeclaredFieldValue("val$request", args[1]);
                    }
                    if (requestReference != null) {
                        Object requestReferenceValue;

                        if (requestReference instanceof AtomicReference) {
                            requestReferenceValue = ((AtomicReference) requestReference).get();
                        } else {
                            requestReferenceValue = requestReference;
                        }

                        // Only requests implementing the mixin interface are handled; otherwise
                        // requestMixin stays null, which also skips the timing step in the finally
                        // block.
                        if (requestReferenceValue instanceof MicronautHttpRequest.IFRMicronautHttpRequest) {
                            requestMixin = (MicronautHttpRequest.IFRMicronautHttpRequest) requestReferenceValue;

                            Object responseReferenceValue = PointCutUtil.getMethodArgument(args, 0);

                            // A Throwable argument means doOnError: if onComplete already parked
                            // its transaction, the error is trapped on it and the slot cleared;
                            // otherwise the Throwable waits on the request.
                            if (responseReferenceValue instanceof Throwable) {
                                BaseTransaction resTxn = (BaseTransaction) requestMixin.$fr$getResponseTxn();
                                if (resTxn != null) {
                                    resTxn.setTrappedThrowable((Throwable) responseReferenceValue);
                                    requestMixin.$fr$setResponseTxn(null);
                                } else {
                                    requestMixin.$fr$setResponseThrowable((Throwable) responseReferenceValue);
                                }
                            } else {
                                BaseTransaction txn = this.getTransaction();
                                if (txn != null) {
                                    // onComplete does the reverse: a waiting Throwable is trapped
                                    // on this transaction and cleared, otherwise the transaction
                                    // is parked so a later doOnError can reach it.
                                    if (requestMixin.$fr$getResponseThrowable() != null) {
                                        txn.setTrappedThrowable(requestMixin.$fr$getResponseThrowable());
                                        requestMixin.$fr$setResponseThrowable(null);
                                    } else {
                                        requestMixin.$fr$setResponseTxn(txn);
                                    }

                                    txn.setSubFlavour("Response");

                                    // The parent links to this response transaction and lends it
                                    // its description; with no parent the transaction is closed at
                                    // once and gets no status or headers.
                                    ITransaction parentTxn = requestMixin.$fr$getTransaction();
                                    if (parentTxn != null) {
                                        parentTxn.link(txn.getTransactionId());

                                        txn.setDescription(parentTxn.getDescription());

                                        if (responseReferenceValue instanceof MicronautHttpResponse.IFRMicronautHttpResponse) {
                                            MicronautHttpResponse.IFRMicronautHttpResponse responseMixin = (MicronautHttpResponse.IFRMicronautHttpResponse) responseReferenceValue;
                                            // String.valueOf yields the text "null" when code()
                                            // returns null, and the check below skips status
                                            // recording in that case.
                                            String code = String.valueOf(responseMixin.code());

                                            if (!code.equals("null")) {
                                                txn.setPropertyUnsafe("StatusCode", code);
                                                HTTPClientExecuteMethodPointCut.setInError(txn, code);
                                            }

                                            Map<String, String> resHeaders = responseMixin.$fr$getHeaderMap();
                                            setTransactionResponseHeaders(txn, resHeaders);
                                        }
                                    } else {
                                        txn.close();
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                } finally {
                    // Only onComplete reaches the base finish, matching start; timing is first set
                    // from the request's recorded start time plus one, and the inner finally still
                    // calls super.finish if that step throws.
                    if (!PointCutUtil.getMethodName(args).equals("doOnError")) {
                        try {
                            BaseTransaction txn = this.getTransaction();
                            if (txn != null && requestMixin != null) {
                                txn._setTiming(requestMixin.$fr$getStartTime() + 1, 0L);
                            }
                        } catch (Throwable t) {
                            PointCutUtil.debugLogException(t);
                        } finally {
                            super.finish(args);
                        }
                    }
                }
            }

            @Override
            public String getFlavor(Object[] args) {
                return "Micronaut";
            }

            @Override
            public boolean canBeARecursiveSubTransaction() {
                return false;
            }
        };
    }

    /**
     * Stores headers as properties in key-set order up to the count limit, then the whole name
     * set. With the defaults and 20 headers, 15 are stored and UntrackedHeaders is 5; with exactly
     * 15 the loop ends before the else branch, so no UntrackedHeaders property is set.
     */
    private void setTransactionResponseHeaders(BaseTransaction transaction, Map<String, String> resHeaders) throws Exception {
        int headerCount = 0;

        for (String header : resHeaders.keySet()) {
            if (headerCount < HEADER_RESPONSE_COUNT_LIMIT) {
                String value = resHeaders.get(header);

                // This condition guards only truncation, turning a 200-character value into its
                // first 128 characters plus "...]"; the property write below runs for every
                // counted header whatever its name or value.
                if (header != null && !header.equals("Set-Cookie") && value != null) {
                    if (value.length() > HEADER_VALUE_LIMIT) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(value.substring(0, HEADER_VALUE_LIMIT));
                        sb.append("...]");
                        value = sb.toString();
                    }
                }

                transaction.setProperty("Response/Header/" + header, value);
                headerCount++;
            } else {
                transaction.setInternalProperty("Response/Header/UntrackedHeaders", resHeaders.size() - HEADER_RESPONSE_COUNT_LIMIT);
                break;
            }
        }

        // The full name set is written even when headers were dropped, so every name is kept
        // though only counted headers have values.
        transaction.setProperty("Response/HeaderNames/", resHeaders.keySet());
    }
}
