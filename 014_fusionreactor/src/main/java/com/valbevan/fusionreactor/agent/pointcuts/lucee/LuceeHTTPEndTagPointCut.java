/*
 * Traces doEndTag of Lucee's HTTP tag classes as an HTTP client transaction. On start, once the
 * base advice has created the transaction, it reads the request settings through the mixin
 * interface on the tag. It records the query string, the host as the data source and the HTTP
 * method as subflavour and property, then passes the URI to the shared HTTP-client helper. It
 * attaches the remaining settings as extra properties and stores the transaction on the tag if it
 * is the current one; finish clears that reference again. The advice reports flavor CFHTTP and is
 * never treated as a recursive sub-transaction.
 */
package com.valbevan.fusionreactor.agent.pointcuts.lucee;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.httpclient.AHttpClientTrackingUtil;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.PropertyUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.ITransactionFactory;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.lucee.LuceeHTTPMixin;
import java.net.URI;
import java.util.TreeMap;

public class LuceeHTTPEndTagPointCut extends TransactionPointCut {

    public LuceeHTTPEndTagPointCut() {
    }

    @Override
    public boolean classMatches(String className,
                                ClassReader classReader,
                                Class<?> classBeingRedefined,
                                ClassLoader loader) {
        return "lucee/runtime/tag/Http".equals(className) ||
                "lucee/runtime/tag/Http41".equals(className) ||
                "lucee/runtime/tag/Http4".equals(className);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className,
                           int access, String name, String desc, String signature, String[] exceptions) {
        return "doEndTag".equals(name);
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new TransactionAdvice(args) {
            @Override
            public void start(Object[] args) {
                try {
                    super.start(args);
                    BaseTransaction txn = getTransaction();
                    // With no transaction from the base advice there is nothing to annotate.
                    if (txn == null) {
                        return;
                    }
                    Object luceeHttp = PointCutUtil.getTarget(args);
                    // Only tag instances that carry the mixin expose the getters used below; other
                    // targets keep whatever the base advice recorded.
                    if (!(luceeHttp instanceof LuceeHTTPMixin.$fr$ILuceeHTTPMixin)) {
                        return;
                    }
                    LuceeHTTPMixin.$fr$ILuceeHTTPMixin mixin = (LuceeHTTPMixin.$fr$ILuceeHTTPMixin) luceeHttp;

                    TreeMap<String, Object> props = new TreeMap<String, Object>();

                    String url = mixin.$fr$getUrl();
                    final URI uri;
                    if (url.regionMatches(true, 0, "http", 0, 4)) {
                        uri = new URI(url);
                    } else {
                        uri = new URI("http://" + url);
                    }

                    if (uri.getQuery() != null) {
                        transaction.setProperty("QueryString", uri.getQuery());
                    }

                    transaction.setPropertyUnsafe("__txn_data_source", uri.getHost());

                    // translateMethod already returns upper-case names, so the upper-casing on the
                    // property changes nothing for the mapped codes.
                    String method = translateMethod(mixin.$fr$getMethod());
                    transaction.setSubFlavour(method);
                    transaction.setProperty("method", method.toUpperCase());

                    AHttpClientTrackingUtil.deconstructURI(uri.getHost(), uri.getScheme(), uri, method, transaction);


                    // The extras go into a TreeMap, so they reach addTxnExtras ordered by key
                    // name.
                    PropertyUtil.addPropIfNotNull(props, "method",  translateMethod(mixin.$fr$getMethod()));
                    PropertyUtil.addPropIfNotNull(props, "charset", mixin.$fr$getCharset());
                    PropertyUtil.addPropIfNotNull(props, "compression", mixin.$fr$getCompression());
                    PropertyUtil.addPropIfNotNull(props, "port", mixin.$fr$getPort());
                    PropertyUtil.addPropIfNotNull(props, "proxy server", mixin.$fr$getProxyServer());
                    PropertyUtil.addPropIfNotNull(props, "proxy port", mixin.$fr$getProxyPort());
                    PropertyUtil.addPropIfNotNull(props, "redirect", mixin.$fr$getRedirect());
                    PropertyUtil.addPropIfNotNull(props, "resolve url", mixin.$fr$getResolveUrl());
                    PropertyUtil.addPropIfNotNull(props, "throw on error", mixin.$fr$getThrowOnError());

                    // A numeric timeout is kept as a Number, any other non-null value is stored as
                    // its string form, and null is skipped.
                    Object timeout = mixin.$fr$getTimeout();
                    if (timeout instanceof Number) {
                        PropertyUtil.addPropIfNotNull(props, "timeout", timeout);
                    } else if (timeout != null) {
                        PropertyUtil.addPropIfNotNull(props, "timeout", String.valueOf(timeout));
                    }


                    PropertyUtil.addPropIfNotNull(props, "user agent", mixin.$fr$getUseragent());
                    PropertyUtil.addPropIfNotNull(props, "username", mixin.$fr$getUsername());
                    PropertyUtil.addPropIfNotNull(props, "result", mixin.$fr$getResult());
                    // The short code is mapped to NO, YES or AUTO; any other value becomes
                    // UNKNOWN.
                    PropertyUtil.addPropIfNotNull(props, "get as binary", translateGetAsBinary(mixin.$fr$getAsBinary()));

                    PropertyUtil.addTxnExtras(transaction, props);


                    // Without a factory, the properties above are still kept, but no transaction
                    // is linked to the tag.
                    ITransactionFactory txnFactory = Management.getTransactionFactory();
                    if (txnFactory == null) {
                        return;
                    }
                    ITransaction ctxn = txnFactory.currentTransaction();
                    // The ids are compared so the tag is only linked when the current transaction
                    // is the one started here, not some other transaction.
                    if (ctxn != null && ctxn.getTransactionId() == txn.getTransactionId()) {
                        mixin.$fr$setTransaction(ctxn);
                    }
                } catch (Throwable  t) {
                    PointCutUtil.debugLogException(t);
                }
            }


            @Override
            public void finish(Object[] args) {
                try {
                    super.finish(args);
                    Object luceeHttp = PointCutUtil.getTarget(args);
                    if (!(luceeHttp instanceof LuceeHTTPMixin.$fr$ILuceeHTTPMixin)) {
                        return;
                    }
                    LuceeHTTPMixin.$fr$ILuceeHTTPMixin mixin = (LuceeHTTPMixin.$fr$ILuceeHTTPMixin) luceeHttp;
                    // Clears the link set in start, so the tag no longer refers to the finished
                    // transaction.
                    mixin.$fr$setTransaction(null);
                } catch (Throwable  t) {
                    PointCutUtil.debugLogException(t);
                    // If finishing failed and a transaction exists, the tag's URL is set as its
                    // description.
                    if (transaction != null) {
                        Object luceeHttp = PointCutUtil.getTarget(args);
                        if (luceeHttp instanceof LuceeHTTPMixin.$fr$ILuceeHTTPMixin) {
                            LuceeHTTPMixin.$fr$ILuceeHTTPMixin mixin = (LuceeHTTPMixin.$fr$ILuceeHTTPMixin) luceeHttp;
                            transaction.setDescription(mixin.$fr$getUrl());
                        }
                    }
                }
            }

            // Codes 0 to 7 map to the eight listed method names; any other value gives UNKNOWN
            // rather than an error.
            private String translateMethod(short methodNum){
                switch (methodNum){
                    case 0:
                        return "GET";
                    case 1:
                        return "POST";
                    case 2:
                        return "HEAD";
                    case 3:
                        return "PUT";
                    case 4:
                        return "DELETE";
                    case 5:
                        return "OPTIONS";
                    case 6:
                        return "TRACE";
                    case 7:
                        return "PATCH";
                    default:
                        return "UNKNOWN";
                }

            }

            private String translateGetAsBinary(short getAsBinaryNum){
                switch (getAsBinaryNum){
                    case 0:
                        return "NO";
                    case 1:
                        return "YES";
                    case 2:
                        return "AUTO";
                    default:
                        return "UNKNOWN";
                }
            }

            @Override
            public String getFlavor(Object[] args) {
                return "CFHTTP";
            }

            @Override
            public boolean canBeARecursiveSubTransaction() {
                return false;
            }
        };
    }
}
