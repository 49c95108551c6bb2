/*
 * Names the active master transaction after the ColdFusion page being served, by advising invoke
 * on ApplicationFilter classes. start reads the FusionContext's pagePath field reflectively and
 * names the transaction from that path alone. finish and error repeat the lookup with
 * applicationPath as well, so the name can be cut down to the part below the application
 * directory. getFileFromPath turns the two paths into a name, and any non-null result begins with
 * a slash; ColdboxTransactionNamingPointcut reuses it. Each step returns quietly when the transit,
 * the naming service or the master transaction is absent, and logs exceptions at FINEST.
 */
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

public class ColdFusionTransactionNamingPointcut extends AbstractPointCut {
    @Override public boolean classMatches(String className, ClassReader classReader,
            Class<?> classBeingRedefined, ClassLoader loader) {
        // This is a prefix match, so any class whose internal name starts with ApplicationFilter,
        // nested classes included, is woven.
        return className.startsWith("coldfusion/filter/ApplicationFilter");
    }

    @Override public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz,
            String className, int access, String name, String desc, String signature, String[] exceptions) {
        return "invoke".equals(name);
    }

    @Override public IAdvice getAdvice(Object[] args) {
        return new AbstractAdvice(args) {
            @Override public void start(Object[] args) {
                try {
                    super.start(args);

                    // Argument 0 of invoke is taken as the FusionContext, and its pagePath field
                    // is read by reflection; a failure here ends in the logging catch.
                    final Object fusionContext = PointCutUtil.getMethodArgument(args, 0);

                    final String pagePath = (String) Reflection.castGetDeclaredFieldRecursive("pagePath", fusionContext);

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

                    // No application path is used yet, so the name keeps the last two path
                    // segments: "C:\site\myapp\Index.cfm" becomes "/myapp/Index.cfm".
                    final String filename = getFileFromPath(null, pagePath);

                    if (filename != null) {
                        transactionNamingService.setTransactionName(activeMasterTransaction, filename,
                                TransactionName.Source.CFM);
                    }
                } catch (Exception e) {
                    FusionLoggerServiceHook.getLogger()
                            .log("pointcuts", Level.FINEST, "Error during pointcut.", e);
                }
            }

            @Override public void finish(Object[] args) {
                try {
                    super.finish(args);
                    Object fusionContext = PointCutUtil.getMethodArgument(args, 0);
                    final String pagePath = (String) Reflection.castGetDeclaredFieldRecursive("pagePath", fusionContext);
                    final String appPath = (String) Reflection.castGetDeclaredFieldRecursive("applicationPath", fusionContext);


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
                    // With the application path, appPath "/srv/app/" and pagePath
                    // "/srv/app/admin/list.cfm" give "/admin/list.cfm".
                    final String filename = getFileFromPath(appPath, pagePath);
                    if (filename == null) {
                        return;
                    }
                    TransactionName transactionName = activeMasterTransaction.getTransactionName();
                    // If the current name already has CFM as its source, as start sets it, it is
                    // replaced directly on the transaction; a name from any other source goes
                    // through the naming service.
                    if (transactionName.getSource() == TransactionName.Source.CFM) {
                        activeMasterTransaction.setTransactionName(new TransactionName(filename, TransactionName.Source.CFM));
                    } else {
                        transactionNamingService.setTransactionName(activeMasterTransaction, filename, TransactionName.Source.CFM);
                    }
                } catch (Exception e) {
                    FusionLoggerServiceHook.getLogger()
                            .log("pointcuts", Level.FINEST, "Error during pointcut.", e);
                }
            }

            // error repeats the finish logic, so a page whose invoke throws is still named from
            // both paths.
            @Override public void error(Object[] args) {
                try {
                    super.error(args);
                    Object fusionContext = PointCutUtil.getMethodArgument(args, 0);
                    final String pagePath = (String) Reflection.castGetDeclaredFieldRecursive("pagePath", fusionContext);
                    final String appPath = (String) Reflection.castGetDeclaredFieldRecursive("applicationPath", fusionContext);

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

                    final String filename = getFileFromPath(appPath, pagePath);
                    if (filename == null) {
                        return;
                    }
                    TransactionName transactionName = activeMasterTransaction.getTransactionName();
                    if (transactionName.getSource() == TransactionName.Source.CFM) {
                        activeMasterTransaction.setTransactionName(new TransactionName(filename, TransactionName.Source.CFM));
                    } else {
                        transactionNamingService.setTransactionName(activeMasterTransaction, filename, TransactionName.Source.CFM);
                    }
                } catch (Exception e) {
                    FusionLoggerServiceHook.getLogger()
                            .log("pointcuts", Level.FINEST, "Error during pointcut.", e);
                }
            }
        };
    }

    /**
     * Every backslash in both paths is first turned into a forward slash (the regex "\\\\" matches
     * one backslash). A null name stays null, and any other name gets a leading slash if it lacks
     * one: "Index.cfm" becomes "/Index.cfm".
     */
    static String getFileFromPath(String appPath, String filePath) {
        String name = getNameFromPath(appPath == null ? null : appPath.replaceAll("\\\\", "/"), filePath == null ? null : filePath.replaceAll("\\\\", "/"));
        if (name == null) {
            return null;
        }
        if (name.startsWith("/")) {
            return name;
        }
        return "/" + name;
    }

    /**
     * Without appPath, the result is filePath from its second-to-last separator onward; with fewer
     * than two separators, the whole filePath is returned unchanged, and null stays null.
     */
    private static String getNameFromPath(String appPath, String filePath) {
        if (appPath == null) {
            // try to get something like /myapp/Index.cfm
            int i = nthLastIndexOf(filePath, '/', 2);
            if (i != -1) {
                return filePath.substring(i);
            }
            // in case it's windows (not likely)
            int i1 = nthLastIndexOf(filePath, '\\', 2);
            if (i1 != -1) {
                return filePath.substring(i1);
            }
            // if all else fails
            return filePath;
        }
        // The index of appPath's last '/' is applied to filePath, so filePath is expected to begin
        // with appPath; a trailing slash on appPath makes the result start at the page's own
        // directory.
        if (appPath.contains("/")) {
            return filePath.substring(appPath.lastIndexOf('/'));
        }
        return filePath.substring(appPath.lastIndexOf('\\'));
    }
    /**
     * Returns the index of the n-th occurrence of c counted from the end, or -1 when str is null,
     * n is below 1, or there are fewer than n occurrences.
     */
    private static int nthLastIndexOf(String str, char c,
                                  int n)
    {
        if(str==null || n<1) {
            return -1;
        }
        int pos = str.length();
        // Each pass searches strictly before the previous hit. For "/a/b/myapp/Index.cfm" with n
        // 2, the first hit is 10 and the second is 4; for "/Index.cfm" the second search starts at
        // -1 and gives -1.
        while (n-- > 0 && pos != -1)
            pos = str.lastIndexOf(c,pos-1);
        return pos;
    }
}
