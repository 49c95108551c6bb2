package com.valbevan.fusionreactor.agent.pointcuts.httpclient;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.httpclient.AbstractHttpClient;
import java.mixins.fusionreactor.api.httpclient.HttpEntityEnclosingRequest;
import java.mixins.fusionreactor.api.httpclient.HttpHost;
import java.mixins.fusionreactor.api.httpclient.HttpMessage;
import java.mixins.fusionreactor.api.httpclient.HttpRequest;
import java.mixins.fusionreactor.api.httpclient.InternalHttpClient;
import java.mixins.fusionreactor.api.httpclient.async.HttpAsyncRequestProducer;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * This PointCut traces the `execute()` methods of `HttpAsyncClient` and `HttpPipeliningClient` implementations:
 * <p><code>
 * HttpPipeliningClient.execute(final HttpHost target,
 * final List<HttpAsyncRequestProducer> requestProducers,
 * final List<HttpAsyncResponseConsumer<HttpResponse>> responseConsumers, ...)
 * <p>HttpAsyncClient.execute(final HttpAsyncRequestProducer requestProducer,
 * final HttpAsyncResponseConsumer<T> responseConsumer,
 * final HttpContext context, ...)
 * </code>
 */
public class HttpAsyncClientExecutePointCut extends TransactionPointCut {

    /**
     * The default prefix covers only the async client implementation package; the system property
     * replaces it with its own set of slash-separated prefixes.
     */
    private static final Set<String> PACKAGES = PointCutUtil.makeDefaultSetOrFromProperty("fr.pointcut.httpclientasync.packages",
            "org/apache/http/impl/nio/client");

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined,
            ClassLoader loader) {
        // The package prefix is checked before the interface test, so classes outside the
        // configured packages never have their interfaces resolved through the loader.
        return className != null
                && PointCutUtil.startsWith(PACKAGES, className)
                && (PointCutUtil.implementsInterface(classReader, "org/apache/http/nio/client/HttpAsyncClient", loader)
                || PointCutUtil.implementsInterface(classReader, "org/apache/http/nio/client/HttpPipeliningClient", loader));
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className,
            int access, String name, String desc, String signature, String[] exceptions) {

        // Every overload named execute is instrumented; start tells the single-request form from
        // the pipelining form by the runtime type of the first argument.
        return "execute".equals(name);
    }

    @Override
    public TransactionAdvice getAdvice(Object[] mthdIdArgs) {
        return new TransactionAdvice(mthdIdArgs) {

            @Override
            public void start(Object[] args) {
                try {
                    // We'll get one of the following, depending on what we instrumented:
                    // - execute(HttpAsyncRequestProducer requestProducer, HttpAsyncResponseConsumer<T> responseCs, HttpContext context, FutureCallback<T> callback)
                    // - execute(final HttpHost target, final List<HttpAsyncRequestProducer> requestProducers, final List<HttpAsyncResponseConsumer<HttpResponse>> responseConsumers, FutureCallback<BasicHttpContext> callback)
                    // So, we verify if the first argument is a HttpAsyncRequestProducer or something else
                    Object firstArg = PointCutUtil.getMethodArgument(args, 0);
                    // A first argument that is not a request producer is taken as the pipelining
                    // form, where the producers arrive as a list in the second argument.
                    if (!(firstArg instanceof HttpAsyncRequestProducer.IFRHttpAsyncRequestProducer)) {
                        // Otherwise, as in the pipeline case, let's retrieve from the argument list the requests and
                        // setup everything in the first. The host, if given, is used as both the transaction's
                        // datasource and pivot.
                        Object arg = PointCutUtil.getMethodArgument(args, 1);
                        if (arg instanceof List<?>) {
                            // Only the first producer receives the transaction, so one transaction
                            // stands for the whole pipeline. An empty list throws here, and the
                            // catch below logs it with no transaction started.
                            Object o = ((List<?>) arg).get(0);
                            if (!(o instanceof HttpAsyncRequestProducer.IFRHttpAsyncRequestProducer)) {
                                // Returning before super.start means no transaction exists, so
                                // finish finds none and records nothing.
                                return;
                            }
                            HttpAsyncRequestProducer.IFRHttpAsyncRequestProducer requestProducer = (HttpAsyncRequestProducer.IFRHttpAsyncRequestProducer) o;
                            // This is called only once, a child transaction will be created for it
                            super.start(args);
                            final BaseTransaction txn = super.getTransaction();
                            if (null != txn) {
                                // The copy is used only for its size in the description; for
                                // example, three producers give "Requests: 3".
                                final List<HttpAsyncRequestProducer.IFRHttpAsyncRequestProducer> requests = new ArrayList<>(
                                        (List<HttpAsyncRequestProducer.IFRHttpAsyncRequestProducer>) arg);
                                // This is the root request now, with the current transaction
                                requestProducer.$fr$setTransaction(
                                        Management.getTransactionFactory().wrapTransaction(txn));

                                // In the pipelining form the target host is the first argument,
                                // and it may be absent or of another type, in which case no data
                                // source or pivot is set.
                                arg = PointCutUtil.getMethodArgument(args, 0);
                                if (arg instanceof HttpHost) {
                                    final HttpHost httpHost = (HttpHost) arg;
                                    String host = httpHost.getHostName();
                                    txn.setInternalProperty("__txn_data_source", host);
                                    txn.setInternalProperty("__txn_pivot", host);
                                }
                                // The external data source type is set even when no host was
                                // found.
                                txn.setInternalProperty("__txn_ds_type", "external");
                                txn.setSubFlavour("Pipeline");
                                txn.setDescription("Requests: " + requests.size());
                            }
                        }

                    } else {
                        // This is called only once, a child transaction will be created for it
                        super.start(args);
                        // getTransaction can be null after super.start, and then the producer is
                        // left without a transaction.
                        final BaseTransaction txn = super.getTransaction();
                        if (null != txn) {
                            final HttpAsyncRequestProducer.IFRHttpAsyncRequestProducer request =
                                    (HttpAsyncRequestProducer.IFRHttpAsyncRequestProducer) firstArg;
                            // This is the root request now, with the current transaction
                            request.$fr$setTransaction(Management.getTransactionFactory().wrapTransaction(txn));

                            // Handle cookies
                            List<Object> cookies = null;

                            // Cookies come from whichever client flavour is the target; any other
                            // target leaves the list null, and that null is passed on unchanged.
                            Object target = PointCutUtil.getTarget(args);
                            if (target instanceof InternalHttpClient.IFRInternalHttpClient) {
                                InternalHttpClient.IFRInternalHttpClient client = (InternalHttpClient.IFRInternalHttpClient) target;
                                cookies = client.$fr$getCookies();
                            } else if (target instanceof AbstractHttpClient.IFRAbstractHttpClient) {
                                AbstractHttpClient.IFRAbstractHttpClient client = (AbstractHttpClient.IFRAbstractHttpClient) target;
                                cookies = client.$fr$getCookiesOld();
                            }

                            AHttpClientTrackingUtil.setTransactionCookies(txn, cookies);
                        }
                    }
                } catch (Throwable t) {
                    // Any failure in tracking is logged and swallowed so the instrumented call
                    // still runs.
                    PointCutUtil.debugLogException(t);
                }
            }

            /**
             * This is finished after {@link HttpAsyncClient#execute(HttpAsyncRequestProducer, org.apache.http.nio.protocol.HttpAsyncResponseConsumer, org.apache.http.protocol.HttpContext, org.apache.http.concurrent.FutureCallback)}
             * has returned
             */
            @Override
            public void finish(Object[] args) {
                try {
                    // Get the existing txn and verify if we can trace
                    BaseTransaction txn = getTransaction();
                    if (txn == null) {
                        return;
                    }

                    // The pipelining form has a host or other value here, so it returns early, and
                    // its transaction is closed only by super.finish in the finally block.
                    Object requestObject = PointCutUtil.getMethodArgument(args, 0);
                    if (!(requestObject instanceof HttpAsyncRequestProducer.IFRHttpAsyncRequestProducer)) {
                        return;
                    }
                    HttpAsyncRequestProducer.IFRHttpAsyncRequestProducer request = (HttpAsyncRequestProducer.IFRHttpAsyncRequestProducer) requestObject;

                    Object httpRequestObject = request.$fr$getRequest();
                    if (!(httpRequestObject instanceof HttpRequest.IFRHttpRequest)) {
                        return;
                    }
                    final HttpRequest.IFRHttpRequest httpRequest = (HttpRequest.IFRHttpRequest) httpRequestObject;

                    if (httpRequest instanceof HttpMessage.IFRHttpMessage) {
                        final HttpMessage.IFRHttpMessage httpMessage = (HttpMessage.IFRHttpMessage) httpRequest;
                        Object[] requestHeaders = httpMessage.$fr$getAllHeaders();
                        AHttpClientTrackingUtil.setTransactionRequestHeaders(txn, requestHeaders);
                    }

                    // Get target URI
                    URI localUri = URI.create(httpRequest.$fr$getUri());
                    URI hostUri = localUri;
                    if (localUri.getHost() == null) {
                        Object target = request.$fr$getTarget();
                        if (target != null) {
                            hostUri = URI.create(target.toString());
                        }
                    }

                    // Host, scheme, authority and port from the target; query and path from the request
                    AHttpClientTrackingUtil.deconstructURI(
                            hostUri.getHost(),
                            hostUri.getScheme(),
                            localUri.getQuery(),
                            hostUri.getAuthority(),
                            localUri.getPath(),
                            hostUri.getPort(),
                            httpRequest.$fr$getMethod(),
                            txn);

                    // Let's try to parse this body request
                    if (httpRequestObject instanceof HttpEntityEnclosingRequest.IFRHttpEntityEnclosingRequest) {
                        AHttpClientTrackingUtil.wrapJson(
                                (HttpEntityEnclosingRequest.IFRHttpEntityEnclosingRequest) httpRequestObject, txn, true);
                    }

                    // Now, the request callback implementation will have this as parent.
                    // We'll adjust the callback transaction, but only if we have one direct link
                    List<BaseTransaction> links = txn.getDirectLinks();
                    // The callback transaction is adjusted only when exactly one link exists; with
                    // none or several, the right one cannot be chosen.
                    if (links.size() == 1) {
                        final BaseTransaction linkedTxn = links.get(0);
                        linkedTxn.setDescription("Callback: " + txn.getDescription());
                        String query = (String) txn.getProperty("QueryString");
                        if (query != null) {
                            linkedTxn.setPropertyUnsafe("QueryString", query);
                        }
                    }
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                } finally {
                    // super.finish always runs, even after an early return or an exception, so the
                    // transaction is closed on every path.
                    super.finish(args);
                }
            }

            @Override
            public boolean canBeARecursiveSubTransaction() {
                // Returning false keeps a nested execute on the same client from starting a second
                // transaction inside this one.
                return false;
            }

            @Override
            public String getFlavor(Object[] args) {
                return "HttpClient";
            }


        };
    }
}
