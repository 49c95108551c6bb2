/*
 * Instruments outgoing Jersey HTTP client calls as transactions. classMatches picks the Jersey 2
 * ClientRuntime, or Jersey 1 client classes that implement ClientHandler, and matches selects
 * their invoke and handle methods. The advice's start reads the "uri" and "method" fields of the
 * first call argument to set the sub-flavour, the "method" property and the description. finish
 * reads statusType.code from the returned value into the StatusCode property before ending the
 * transaction. Any Throwable in start is swallowed.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.jersey;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.net.URI;
import java.util.Arrays;

public class JerseyClientPointCut extends TransactionPointCut {

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        // The Jersey 2 ClientRuntime matches; otherwise only classes under the
        // com/sun/jersey/api/client/ package get past this check.
        if ("org/glassfish/jersey/client/ClientRuntime".equals(className)) return true;
        if (!className.startsWith("com/sun/jersey/api/client/")) return false;
        // A class with no interfaces is rejected here, before the interface array is wrapped in a
        // list for the ClientHandler test.
        if (classReader.getInterfaces().length <= 0) return false;
        if (!Arrays.asList(classReader.getInterfaces()).contains("com/sun/jersey/api/client/ClientHandler")) return false;
        return true;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
        // Only the method name is checked, not the descriptor, so every overload of invoke or
        // handle in a matched class is advised.
        return "invoke".equals(name) || "handle".equals(name);
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new TransactionAdvice(args) {
            @Override
            public void start(Object[] args) {
                try {
                    // super.start runs first because it creates the transaction that
                    // getTransaction returns; when that is null, nothing below is recorded.
                    super.start(args);

                    BaseTransaction transaction = getTransaction();
                    if (transaction != null) {
                        Object methodArgument = PointCutUtil.getMethodArgument(args, 0);
                        Object uri = Reflection.getFieldValue("uri", methodArgument);
                        Object method = Reflection.getFieldValue("method", methodArgument);

                        if (method != null) {
                            // The method value is upper-cased, so "get" becomes "GET", and the
                            // same string is stored as both the sub-flavour and the "method"
                            // property.
                            String subFlavor = method.toString().toUpperCase();
                            transaction.setSubFlavour(subFlavor);
                            transaction.setProperty("method", subFlavor);
                        }

                        if (uri != null) {
                            transaction.setDescription(uriToString(uri));
                        }
                    }
                } catch (Throwable ignore) {
                }
            }

            @Override
            public void finish(Object[] args) {
                // Both the status lookup and super.finish sit inside this check, so super.finish
                // runs only when a transaction exists; the finally still ends it if reading the
                // status throws.
                if (transaction != null) {
                    try {
                        Object returnedValue = PointCutUtil.getReturnedValue(args);
                        Object statusType = Reflection.castGetDeclaredFieldRecursive("statusType", returnedValue);
                        Object code = Reflection.castGetDeclaredFieldRecursive("code", statusType);
                        transaction.setPropertyUnsafe("StatusCode", code);
                    } finally {
                        super.finish(args);
                    }
                }
            }

            @Override
            public boolean canBeARecursiveSubTransaction() {
                return false;
            }

            @Override
            public String getFlavor(Object[] args) {
                return "JerseyClient";
            }
        };
    }

    private String uriToString(URI uri) {
        // scheme
        return uri.getScheme() + "://"
                // user name only, the password is left out
                + (uri.getUserInfo() == null ? "" : userName(uri))
                // host|ip
                + uri.getHost()
                // port
                + ":"
                + uri.getPort()
                // path
                + uri.getPath();
    }

    private String userName(URI uri) {
        final String userInfo = uri.getUserInfo();
        // Only the text before the first colon is kept, so "u:p" becomes "u@".
        if (userInfo.contains(":")) {
            return userInfo.substring(0, userInfo.indexOf(":")) + "@";
        }
        return userInfo + "@";
    }

    /**
     * A java.net.URI goes through the formatting overload; any other object uses its own toString.
     */
    private String uriToString(Object uri) {
        if (uri instanceof URI) return uriToString((URI) uri);
        return uri.toString();
    }

}
