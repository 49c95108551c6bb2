/*
 * Times asynchronous Apache HttpClient calls and hands the caller's transaction to the future they
 * return, so that the callback run on completion can be tied back to it. It targets every method
 * named execute on classes that sit under the configured package prefixes and implement
 * HttpAsyncClient. The advice's start reads the method and URI from the request (reflectively,
 * with a fallback to a wrapped request) and records the target, request headers and JSON body on
 * the transaction. Its finish takes the returned future and, through processExecutionFuture,
 * stores the current transaction on the future's mixin before the base finish runs.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.httpclient.BasicFuture;
import java.mixins.fusionreactor.api.httpclient.FutureWrapper;
import java.net.URI;
import java.util.Set;
import java.util.concurrent.Future;

public class HTTPClientAsyncExecuteMethodPointCut extends TransactionPointCut {

    /**
     * Prefixes come from the system property when set, otherwise from the one default package;
     * class names use slash separators, as in the default.
     */
    private static final Set<String> PACKAGES = PointCutUtil.makeDefaultSetOrFromProperty("fr.pointcut.httpclientasync.packages", "org/apache/http/impl/nio/client");

    @Override
    public boolean classMatches(final String className, final ClassReader classReader, final Class<?> classBeingRedefined, final ClassLoader loader) {
        // The cheap null and prefix tests run first, so the interface check, which walks the class
        // hierarchy, only runs for classes in the configured packages.
        return className != null
                && PointCutUtil.startsWith(PACKAGES, className)
                && PointCutUtil.implementsInterface(classReader, "org/apache/http/nio/client/HttpAsyncClient", loader);
    }

    @Override
    public boolean matches(final ClassLoader classLoader, final ClassReader classReader, final Class<?> clazz,
                           final String className, final int access, final String name, final String desc,
                           final String signature,
                           final String[] exceptions) {
        // Matches by name alone, so every overload of execute on a matching class is instrumented
        // whatever its descriptor.
        return "execute".equals(name);
    }

    @Override
    public TransactionAdvice getAdvice(final Object[] args) {
        return new TransactionAdvice(args) {

            @Override
            public void start(final Object[] args) {
                super.start(args);
                try {
                    // With no transaction started there is nothing to annotate, so the request is
                    // left unread.
                    if (transaction == null) {
                        return;
                    }

                    Object httpRequest = PointCutUtil.getMethodArgument(args, 0);
                    if (httpRequest != null) {

                        String method = (String) Reflection.castGetDeclaredFieldRecursive("METHOD_NAME", httpRequest);
                        URI uri = (URI) Reflection.castGetDeclaredFieldRecursive("uri", httpRequest);
                        // When the outer object lacks either field it is assumed to wrap the real
                        // request in a field named request; httpRequest is reassigned, so the
                        // header and JSON steps below also read the inner object, and only the
                        // missing value is taken from it.
                        if (uri == null || method == null) {
                            httpRequest = Reflection.castGetDeclaredFieldRecursive("request", httpRequest);

                            if (uri == null) {
                                uri = (URI) Reflection.castGetDeclaredFieldRecursive("uri", httpRequest);
                            }
                            if (method == null) {
                                method = (String) Reflection.castGetDeclaredFieldRecursive("METHOD_NAME", httpRequest);
                            }
                        }
                        // Both values are needed to describe the target, so a request with only
                        // one of them gets no URI details.
                        if (uri != null && method != null) {
                            HTTPClient4ExecuteMethodPointCut.deconstructURI(uri.getHost(), uri.getScheme(), uri, method, transaction);
                        }

                        Object[] reqHeaders = (Object[]) Reflection.castCallMethod("getAllHeaders", null, httpRequest, null);
                        if (reqHeaders != null) {
                            HTTPClientExecuteMethodPointCut.setTransactionRequestHeaders(transaction, reqHeaders);
                        }

                        HTTPClient4ExecuteMethodPointCut.wrapJson(true, httpRequest, transaction);
                    }

                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                }
            }

            @Override
            public void finish(final Object[] args) {
                try {
                    Future future = (Future) PointCutUtil.getReturnedValue(args);
                    // Runs before super.finish in the finally block, so the transaction lookup in
                    // processExecutionFuture happens while this advice has not yet finished its
                    // own transaction.
                    processExecutionFuture(future);
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                } finally {
                    super.finish(args);
                }
            }

            @Override
            public boolean canBeARecursiveSubTransaction() {
                return false;
            }

            @Override
            public String getFlavor(final Object[] args) {
                return "HTTPClient";
            }
        };
    }

    private void processExecutionFuture(Future executeResult) {
        try {
            // Stays null for a future that is neither a wrapper nor a mixin-enhanced BasicFuture;
            // the cast below then yields null and no transaction is attached.
            Future future = null;
            if (executeResult == null) {
                return;
            } else if (executeResult instanceof FutureWrapper.IFRFutureWrapper) {
                future = ((FutureWrapper.IFRFutureWrapper) executeResult).$fr$getFuture();
            } else if (executeResult instanceof BasicFuture.FRBasicFuture) {
                future = executeResult;
            }

            BasicFuture.FRBasicFuture basicFutureMixin = (BasicFuture.FRBasicFuture) future;
            ITransaction transaction = Management.getTransactionFactory().currentTransaction();
            // The stored transaction is what the BasicFuture completed advice later reads back as
            // the callback's parent.
            if (basicFutureMixin != null && transaction != null)
                basicFutureMixin.$fr$setTxn(transaction);

        } catch (Throwable t) {
            PointCutUtil.debugLogException(t);
        }
    }
}
