/*
 * Tracks ColdFusion cfhttp calls by timing the HttpTag's doEndTag method as a transaction. Once
 * the base advice has started the transaction, the tag's URL, method and settings are read through
 * the mixin interface and written onto the transaction as properties, the data source host and
 * sorted extras. If that enrichment fails, the transaction keeps only the URL as its description.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.httpclient.AHttpClientTrackingUtil;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.PropertyUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.mixins.fusionreactor.api.coldfusion.CFHTTPMixin;
import java.net.URI;
import java.util.TreeMap;

public class CFHTTPEndTagPointCut extends TransactionPointCut {

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        // The class name arrives in slash-separated internal form, so only this exact ColdFusion
        // tag class is instrumented.
        return "coldfusion/tagext/net/HttpTag".equals(className);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access,
                           String name, String desc, String signature, String[] exceptions) {
        // Matches on name alone, so every doEndTag overload in the class is advised, whatever its
        // descriptor.
        return "doEndTag".equals(name);
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new TransactionAdvice(args) {

            @Override
            public void start(Object[] args) {
                try {
                    // The base start must run first so that getTransaction returns the transaction
                    // it opened; a null transaction skips all enrichment.
                    super.start(args);
                    BaseTransaction transaction = getTransaction();
                    if (transaction != null) {
                        Object httpTag = PointCutUtil.getTarget(args);
                        // The tag instance is expected to carry the mixin interface; if it does
                        // not, the ClassCastException lands in the catch block below.
                        CFHTTPMixin.$fr$ICFHTTPMixin mixin = (CFHTTPMixin.$fr$ICFHTTPMixin) httpTag;
                        TreeMap<String, Object> props = new TreeMap<String, Object>();

                        URI uri;

                        final String url = mixin.getUrl();
                        if (url.regionMatches(true, 0, "http", 0, 4)) {
                            uri = new URI(url);
                        } else {
                            uri = new URI("http://" + url);
                        }
                        // A query string in the URL goes straight onto the transaction; the tag's
                        // own query string is used only when the URL has none, and only as an
                        // extra.
                        if (uri.getQuery() != null) {
                            transaction.setProperty("QueryString", uri.getQuery());
                        } else {
                            PropertyUtil.addPropIfNotNull(props, "QueryString", mixin.$fr$getQueryString());
                        }
                        transaction.setPropertyUnsafe("__txn_data_source", uri.getHost());
                        final String method = mixin.getMethod();
                        transaction.setSubFlavour(method);
                        // The method is stored as given for the sub-flavour but upper-cased for
                        // the property, so "get" is recorded as "GET".
                        transaction.setProperty("method", method.toUpperCase());
                        AHttpClientTrackingUtil.deconstructURI(uri.getHost(), uri.getScheme(), uri, method, transaction);

                        // Add the HttpTag details to the transaction extras.
                        PropertyUtil.addPropIfNotNull(props, "method", mixin.getMethod());
                        PropertyUtil.addPropIfNotNull(props, "charset", mixin.getCharset());
                        PropertyUtil.addPropIfNotNull(props, "compression", mixin.getCompression());
                        PropertyUtil.addPropIfNotNull(props, "port", mixin.getPort());
                        PropertyUtil.addPropIfNotNull(props, "proxy server", mixin.getProxyserver());
                        PropertyUtil.addPropIfNotNull(props, "proxy port", mixin.getProxyport());
                        PropertyUtil.addPropIfNotNull(props, "redirect", mixin.getRedirect());
                        PropertyUtil.addPropIfNotNull(props, "resolve url", mixin.getResolveurl());
                        PropertyUtil.addPropIfNotNull(props, "throw on error", mixin.getThrowonerror());
                        PropertyUtil.addPropIfNotNull(props, "timeout", mixin.$fr$getTimeout());
                        PropertyUtil.addPropIfNotNull(props, "user agent", mixin.getUseragent());
                        PropertyUtil.addPropIfNotNull(props, "username", mixin.getUsername());
                        PropertyUtil.addPropIfNotNull(props, "result", mixin.$fr$getResult());
                        PropertyUtil.addPropIfNotNull(props, "get as binary", mixin.$fr$getAsBinary());
                        // The TreeMap keeps the extras sorted by key, and null values were never
                        // added.
                        PropertyUtil.addTxnExtras(transaction, props);
                    }
                } catch (Throwable t) {
                    // Any failure above, such as a malformed URL throwing URISyntaxException,
                    // leaves the transaction with just the raw URL as its description; a second
                    // failure here is swallowed so the tag itself still runs.
                    try {
                        BaseTransaction transaction = getTransaction();
                        if (transaction != null) {
                            final Object target = PointCutUtil.getTarget(args);
                            CFHTTPMixin.$fr$ICFHTTPMixin mixin = (CFHTTPMixin.$fr$ICFHTTPMixin) target;
                            transaction.setDescription(mixin.getUrl());
                        }
                    } catch (Throwable e) {
                    }
                }
            }

            @Override
            public boolean canBeARecursiveSubTransaction() {
                // Returning false keeps a nested cfhttp call from being recorded as a recursive
                // sub-transaction.
                return false;
            }

            @Override
            public String getFlavor(Object[] args) {
                return "CFHTTP";
            }
        };
    }
}
