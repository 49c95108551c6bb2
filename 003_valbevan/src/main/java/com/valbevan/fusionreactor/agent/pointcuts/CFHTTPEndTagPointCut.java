/*
 * Traces the outbound call of a cfhttp tag by starting a "CFHTTP" transaction when
 * coldfusion/tagext/net/HttpTag.doEndTag runs. The advice reads the tag's URL and method by
 * reflection and parses the URL into a URI. It records the query string, the host as data source,
 * and the method as both sub-flavour and upper-case property. It then passes the parts to
 * HTTPClient4ExecuteMethodPointCut.deconstructURI. If any step throws, it falls back to using the
 * raw URL as the description.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.net.URI;

public class CFHTTPEndTagPointCut extends TransactionPointCut {

    @Override
    public boolean classMatches(String className, ClassReader cr, Class<?> classBeingRedefined, ClassLoader cl) {
        return "coldfusion/tagext/net/HttpTag".equals(className);
    }

    @Override
    public boolean matches(ClassLoader loader, ClassReader cr, Class<?> classBeingRedefined, String cName, int access, String mName, String mDesc, String sig, String[] exceptions) {
        return "doEndTag".equals(mName);
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new TransactionAdvice(args) {
            @Override
            public void start(Object[] args) {
                try {
                    super.start(args);
                    BaseTransaction transaction = getTransaction();
                    if (transaction != null) {
                        Object httpTag = args[1];
                        String url = (String) Reflection.castCallMethod("getUrl", null, httpTag, null);
                        URI uri;
                        if (url.regionMatches(true, 0, "http", 0, 4)) {
                            uri = new URI(url);
                        } else {
                            uri = new URI("http://" + url);
                        }
                        if (uri.getQuery() != null) {
                            transaction.setProperty("QueryString", uri.getQuery());
                        }

                        transaction.setPropertyUnsafe("__txn_data_source", uri.getHost());
                        String method = (String) Reflection.castCallMethod("getMethod", null, httpTag, null);
                        // A null method throws on toUpperCase and lands in the fallback below,
                        // after the sub-flavour has already been set.
                        transaction.setSubFlavour(method);
                        transaction.setProperty("method", method.toUpperCase());
                        HTTPClient4ExecuteMethodPointCut.deconstructURI(uri.getHost(), uri.getScheme(), uri, method, transaction);

                    }
                } catch (Throwable t) {
                    //contingency
                    try {
                        // Fallback for any failure above, such as a malformed URI: the raw URL
                        // becomes the description, and a second failure is swallowed so that the
                        // tag's own work is not disturbed.
                        BaseTransaction transaction = getTransaction();
                        if (transaction != null) {
                            Object target = args[1];
                            transaction.setDescription((String) Reflection.castCallMethod("getUrl", null, target, null));
                        }
                    } catch (Throwable t1) {
                        //ignore
                    }
                }



            }

            @Override
            public boolean canBeARecursiveSubTransaction() {
                return false;
            }

            @Override
            public String getFlavor(Object[] args) {
                return "CFHTTP";
            }
        };
    }

    /**
     * Cuts a description to the transit.description_char_limit setting, which defaults to 2048,
     * also used when there is no FRAPI instance. With the limit at 2048, a 3000-character text
     * keeps its first 2047 characters plus "...", giving 2050 in all.
     */
    private String truncateDescription(String description) {
        FRAPI instance = FRAPI.getInstance();
        int charLimit;
        if (instance == null) {
            charLimit = 2048;
        } else {
            charLimit = instance.getRunningConfiguration().getIntValue("transit.description_char_limit", 2048);
        }

        if (description.length() > charLimit) {
            return description.substring(0, charLimit - 1) + "...";
        } else {
            return description;
        }

    }

}
