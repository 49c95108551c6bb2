package com.valbevan.fusionreactor.agent.pointcuts.coldfusion;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.service.ITransactionNamingService;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.util.logging.Level;

/**
 * Names the active master transaction after the CFM page served through ColdFusion's
 * ApplicationFilter.invoke. The name is set on entry and refreshed on exit or error.
 */
public class ColdFusionTransactionNamingPointcut extends AbstractPointCut {

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        // startsWith also catches nested or inner classes of ApplicationFilter.
        return className.startsWith("coldfusion/filter/ApplicationFilter");
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc,
            String signature, String[] exceptions) {
        return "invoke".equals(name);
    }

    @Override
    public IAdvice getAdvice(Object[] args) {
        return new AbstractAdvice(args) {

            @Override
            public void start(Object[] args) {
                try {
                    super.start(args);
                    // The first method argument is the context object holding pagePath and
                    // applicationPath.
                    Object fusionContext = PointCutUtil.getMethodArgument(args, 0);
                    String pagePath = (String) Reflection.castGetDeclaredFieldRecursive("pagePath", fusionContext);

                    ITransit transit = AgentImplementationHook.getTransit();

                    if (transit == null) {
                        return;
                    }

                    ITransactionNamingService transactionNamingService = transit.getTransactionNamingService();
                    if (transactionNamingService == null) {
                        return;
                    }

                    BaseTransaction activeMasterTransaction = transit.getActiveMasterTransaction();

                    if (activeMasterTransaction == null) {
                        return;
                    }

                    // On entry the application path is not read, so the name falls back to the
                    // last two path segments.
                    String filename = getFileFromPath(null, pagePath);
                    if (filename != null) {
                        // On entry the name goes through the naming service, which decides whether
                        // to replace an existing name.
                        transactionNamingService.setTransactionName(activeMasterTransaction, filename, TransactionName.Source.CFM);
                    }

                } catch (Exception e) {
                    FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST, "Error during pointcut.", e);
                }
            }

            @Override
            public void finish(Object[] args) {

                try {
                    super.finish(args);
                    Object fusionContext = PointCutUtil.getMethodArgument(args, 0);
                    String pagePath = (String) Reflection.castGetDeclaredFieldRecursive("pagePath", fusionContext);
                    String appPath = (String) Reflection.castGetDeclaredFieldRecursive("applicationPath", fusionContext);

                    ITransit transit = AgentImplementationHook.getTransit();

                    if (transit == null) {
                        return;
                    }

                    ITransactionNamingService transactionNamingService = transit.getTransactionNamingService();
                    if (transactionNamingService == null) {
                        return;
                    }

                    BaseTransaction activeMasterTransaction = transit.getActiveMasterTransaction();
                    if (activeMasterTransaction == null) {
                        return;
                    }

                    // On exit the application path is known, so the name is cut at the application
                    // root instead.
                    String filename = getFileFromPath(appPath, pagePath);
                    if (filename == null) {
                        return;
                    }

                    // overwrite any existing CFM name
                    TransactionName transactionName = activeMasterTransaction.getTransactionName();
                    // A CFM name set on entry is replaced directly, because the later name,
                    // relative to the application root, is more precise. Names from other sources
                    // go through the naming service.
                    if (transactionName.getSource() == TransactionName.Source.CFM) {
                        activeMasterTransaction.setTransactionName(new TransactionName(filename, TransactionName.Source.CFM));
                    } else {
                        transactionNamingService.setTransactionName(activeMasterTransaction, filename, TransactionName.Source.CFM);
                    }
                } catch (Exception e) {
                    FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST, "Error during pointcut.", e);
                }
            }

            @Override
            public void error(Object[] args) {
                try {
                    super.error(args);
                    Object fusionContext = PointCutUtil.getMethodArgument(args, 0);
                    String pagePath = (String) Reflection.castGetDeclaredFieldRecursive("pagePath", fusionContext);
                    String appPath = (String) Reflection.castGetDeclaredFieldRecursive("applicationPath", fusionContext);

                    ITransit transit = AgentImplementationHook.getTransit();

                    if (transit == null) {
                        return;
                    }

                    ITransactionNamingService transactionNamingService = transit.getTransactionNamingService();
                    if (transactionNamingService == null) {
                        return;
                    }

                    BaseTransaction activeMasterTransaction = transit.getActiveMasterTransaction();
                    if (activeMasterTransaction == null) {
                        return;
                    }

                    // Mirrors finish, so that a request ending in an error gets the same name.
                    String filename = getFileFromPath(appPath, pagePath);
                    if (filename == null) {
                        return;
                    }

                    // overwrite any existing CFM name
                    TransactionName transactionName = activeMasterTransaction.getTransactionName();
                    if (transactionName.getSource() == com.valbevan.apm.transit.txn.TransactionName.Source.CFM) {
                        activeMasterTransaction.setTransactionName(new TransactionName(filename, TransactionName.Source.CFM));
                    } else {
                        transactionNamingService.setTransactionName(activeMasterTransaction, filename, TransactionName.Source.CFM);
                    }
                } catch (Exception e) {
                    FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST, "Error during pointcut.", e);
                }
            }
        };
    }

    /**
     * Extract the name from the path. Will try to find the root of the application path if possible.
     * 
     * @param appPath the path to the application
     * @param filePath the full path to the file.
     * @return the short name, always starting with a slash, or null if there is no file path.
     */
    static String getFileFromPath(String appPath, String filePath) {
        // Backslashes are turned into forward slashes before trimming. This is why the backslash
        // branches in getNameFromPath are not reached from here.
        String name = getNameFromPath(appPath == null ? null : appPath.replaceAll("\\\\", "/"), filePath == null ? null : filePath.replaceAll("\\\\", "/"));
        if (name == null) {
            return null;
        }
        // Guarantees a leading slash, for example "app/x.cfm" becomes "/app/x.cfm".
        if (name.startsWith("/")) {
            return name;
        } else {
            return "/" + name;
        }
    }

    /**
     * Extract the name from the path. Will try to find the root of the application path if possible.
     * 
     * @param appPath the path to the application
     * @param filePath the full path to the file.
     * @return the short name.
     */
    private static String getNameFromPath(String appPath, String filePath) {
        if (filePath == null) {// no path
            return null;
        }
        if (appPath == null) {// no app path
            // try to chop to two slashes
            int slashIndex = nthLastIndexOf(filePath, '/', 2);
            if (slashIndex != -1) {
                return filePath.substring(slashIndex);
            }
            // try to chop to two back slashes
            int backslashIndex = nthLastIndexOf(filePath, '\\', 2);
            if (backslashIndex != -1) {
                return filePath.substring(backslashIndex);
            }
            // probably not a file but a service or some such
            return filePath;
        } else {
            // best guess is to chop to the root of the application
            if (appPath.contains("/")) {
                // Cuts filePath at the index of appPath's last slash. For "/srv/app/" and
                // "/srv/app/a/x.cfm" that index is 8, which gives "/a/x.cfm". This assumes
                // filePath begins with appPath. A shorter filePath throws
                // StringIndexOutOfBoundsException.
                return filePath.substring(appPath.lastIndexOf('/'));
            } else {
                // An appPath with no separator gives lastIndexOf of -1, so substring throws.
                return filePath.substring(appPath.lastIndexOf('\\'));
            }
        }
    }

    /**
     * Finds the nth last occurrence of a char in a string.
     * 
     * @param str the string to search
     * @param c the char to match
     * @param n which occurrence to find, counting from the end
     * @return the index of that occurrence, or -1 if there is none
     */
    private static int nthLastIndexOf(final String str, final char c, int n) {

        if (str == null || n < 1) {
            return -1;
        }

        // Starting at length means the first search covers the whole string.
        int pos = str.length();
        while ((n-- > 0) && (pos != -1)) {
            // Each pass searches strictly before the last hit. If there are too few occurrences,
            // pos becomes -1 and the loop stops. For "a/b/c" with n=2 the result is 1.
            pos = str.lastIndexOf(c, pos - 1);
        }

        return pos;
    }

}
