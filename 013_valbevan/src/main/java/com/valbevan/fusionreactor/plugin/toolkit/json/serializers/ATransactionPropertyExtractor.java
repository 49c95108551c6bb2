package com.valbevan.fusionreactor.plugin.toolkit.json.serializers;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import ognl.Ognl;
import ognl.OgnlException;

import org.osgi.framework.BundleContext;

/**
 * Reads the properties of a transaction that a properties resource lists. Each entry of the
 * resource maps an output key to an OGNL expression evaluated on the transaction (for example
 * "src=getSourceName()"); an entry "key.secure" gives the expression used for "key" instead when
 * extracting securely (for example "qs.secure=getSecurePropertyUnsafe('QueryString')"). An
 * expression that fails or gives null leaves its key out.
 * <p>
 * The resource is looked up through the class loader of the concrete extractor (so it lives in
 * the serializer's bundle), then in the bundle of the given context. A missing resource gives an
 * empty map.
 */
public abstract class ATransactionPropertyExtractor {

    private static final String SECURE_SUFFIX = ".secure";

    /**
     * The transaction the properties are read from.
     */
    protected final BaseTransaction txn;

    protected final BundleContext bundleContext;

    private final Properties expressions = new Properties();

    /**
     * @param txn           the transaction
     * @param bundleContext the context of the serializer, or null
     * @param resource      the path of the properties resource, for example "/txn_query__jdbc.props"
     */
    public ATransactionPropertyExtractor(BaseTransaction txn, BundleContext bundleContext, String resource) {
        this.txn = txn;
        this.bundleContext = bundleContext;
        load(resource);
    }

    private void load(String resource) {
        URL url = getClass().getResource(resource);
        if (url == null && bundleContext != null) {
            try {
                url = bundleContext.getBundle().getResource(resource);
            } catch (IllegalStateException e) {
                // the context is no longer valid
            }
        }
        if (url == null) {
            return;
        }
        try {
            InputStream in = url.openStream();
            try {
                expressions.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            expressions.clear();
        }
    }

    /**
     * @param secure true to use the ".secure" expressions where there are any
     * @return the values, by output key, in key order
     */
    public Map<String, Object> extract(boolean secure) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (String key : new TreeSet<String>(expressions.stringPropertyNames())) {
            if (key.endsWith(SECURE_SUFFIX)) {
                continue;
            }
            String expression = expressions.getProperty(key);
            if (secure && expressions.containsKey(key + SECURE_SUFFIX)) {
                expression = expressions.getProperty(key + SECURE_SUFFIX);
            }
            try {
                Object value = ognl(expression, txn);
                if (value != null) {
                    map.put(key, value);
                }
            } catch (OgnlException e) {
                // left out
            } catch (RuntimeException e) {
                // left out
            }
        }
        return map;
    }

    /**
     * Evaluates an OGNL expression on the transaction, for example "getDuration()".
     */
    public static Object ognl(String expression, BaseTransaction txn) throws OgnlException {
        return Ognl.getValue(expression, txn);
    }
}
