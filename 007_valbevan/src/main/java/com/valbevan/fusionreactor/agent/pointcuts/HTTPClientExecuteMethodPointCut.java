/*
 * Instruments executeMethod on commons HttpClient and records each call as an "HTTPClient"
 * transaction. start lets the base advice open the transaction, picks the HttpMethod out of the
 * intercepted argument array and reads host and request details by reflection into the sub
 * flavour, properties, pivot, description and data source. finish reads the response status code
 * and then always hands over to the base finish. Query masking and description truncation reuse
 * static helpers from HTTPClient4ExecuteMethodPointCut.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

/**
 * PointCut for the HTTPClient
 */
public class HTTPClientExecuteMethodPointCut extends TransactionPointCut {

    static int descriptionCharLimit;

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new TransactionAdvice(args) {
            @Override
            public void start(Object[] args) {
                try {
                    // The base start creates the transaction. If none results, nothing is
                    // recorded.
                    super.start(args);
                    BaseTransaction transaction = this.getTransaction();
                    if (transaction != null) {
                        Object[] parameters = (Object[]) args[4];
                        if (parameters != null) {
                            Object httpMethod;
                            // The method's own arguments are in args[4]. With two or more of them
                            // the HttpMethod is taken from index 1, as in
                            // executeMethod(HostConfiguration, HttpMethod); with exactly one, from
                            // index 0, as in executeMethod(HttpMethod).
                            if (parameters.length > 1) {
                                httpMethod = parameters[1];
                            } else {
                                httpMethod = parameters[0];
                            }

                            Object hostConfig = Reflection.castCallMethodRecursive("getHostConfiguration", null, httpMethod, null);
                            if (httpMethod != null && hostConfig != null) {
                                extractData(httpMethod, hostConfig, transaction);
                            }
                        }
                    }
                } catch (Throwable t) {
                    // Any failure, including a bad cast or a reflection error, is only
                    // debug-logged, and the transaction already started stays open.
                    PointCutUtil.debugLogException(t);
                }
            }

            @Override
            public void finish(Object[] args) {
                // With no transaction this returns before super.finish is reached.
                if (this.transaction == null) {
                    return;
                }
                try {
                    String methodDescription = (String) args[3]; // this is the description of the method
                    Object httpMethod;
                    // Here the index is chosen from the method descriptor rather than from the
                    // argument count. For example, "(Lorg/apache/commons/httpclient/HttpMethod;)I"
                    // selects index 0, and a descriptor starting with HostConfiguration selects
                    // index 1.
                    if ((methodDescription != null) && (methodDescription.startsWith("(Lorg/apache/commons/httpclient/HttpMethod;"))) {
                        httpMethod = ((Object[]) args[4])[0];
                    } else {
                        httpMethod = ((Object[]) args[4])[1];
                    }
                    // The cast to Object picks String.valueOf(Object), so a null status becomes
                    // the text "null".
                    this.transaction.setProperty("StatusCode", String.valueOf((Object) Reflection.castCallMethod("getStatusCode", null, httpMethod, null)));
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                } finally {
                    // This runs even when the status lookup throws, so the base advice still
                    // finishes the transaction.
                    super.finish(args);
                }
            }

            @Override
            public boolean canBeARecursiveSubTransaction() {
                return false;
            }

            @Override
            public String getFlavor(Object[] args) {
                return "HTTPClient";
            }
        };
    }

    private void extractData(Object method, Object hostConfig, BaseTransaction transaction) {
        String hostURL = (String) Reflection.castCallMethod("getHostURL", null, hostConfig, null);
        String hostName = (String) Reflection.castCallMethod("getHost", null, hostConfig, null);
        String query = (String) Reflection.castCallMethod("getQueryString", null, method, null);
        String path = (String) Reflection.castCallMethod("getPath", null, method, null);
        String name = (String) Reflection.castCallMethod("getName", null, method, null);
        transaction.setSubFlavour(name.toUpperCase());
        transaction.setPropertyUnsafe("path", path);
        transaction.setPropertyUnsafe("hostUrl", hostURL);
        // An empty query is treated like a missing one, so the pivot is then just host URL plus
        // path.
        if (query != null && !query.isEmpty()) {
            transaction.setPropertyUnsafe("QueryString", '?' + query);
            String secure = HTTPClient4ExecuteMethodPointCut.secure(query);
            transaction.setInternalProperty("__txn_pivot", hostURL + path + secure);
        } else {
            transaction.setInternalProperty("__txn_pivot", (hostURL + path));
        }
        transaction.setDescription(HTTPClient4ExecuteMethodPointCut.truncateDescription(hostURL + path));
        // The data source is the bare host name, not the full host URL.
        transaction.setInternalProperty("__txn_data_source", hostName);
    }

    @Override
    public boolean classMatches(String internalClassName, final ClassReader cr, Class<?> cls, ClassLoader cl) {
        // This matches only that exact slash-form internal class name; subclasses are not matched
        // here.
        return "org/apache/commons/httpclient/HttpClient".equals(internalClassName);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> theClass, String internalClassName, int access, String methodName, String methodDescription, String signature, String[] exceptions) {
        // Every executeMethod overload matches whatever its descriptor, which is why start and
        // finish have to locate the HttpMethod themselves.
        if ("executeMethod".equals(methodName)) {
            return true;
        }
        return false;
    }

}
