/*
 * Names the active master transaction when runFunction runs on classes whose names start with the
 * given prefix and end with the private invoker suffix. On finish or error, the advice pulls page
 * and application paths from the target action in the local-scope map at argument 0. It takes the
 * method name and argument collection from the map at argument 3, then calls name. A Coldbox event
 * found in the request collection becomes the name. Otherwise the short ColdFusion file path
 * joined to the method name is used.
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

import java.util.Map;
import java.util.logging.Level;

public class ColdboxTransactionNamingPointcut extends AbstractPointCut {

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        // Both tests must hold, so a class with the prefix but another suffix is not instrumented.
        return className.startsWith("cfEventHandler2ecfc") && className.endsWith("$func_PRIVATEINVOKER");
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc,
            String signature, String[] exceptions) {
        // Matching uses the name alone, so every overload of runFunction is advised.
        return "runFunction".equals(name);
    }

    @Override
    public IAdvice getAdvice(Object[] args) {
        return new AbstractAdvice(args) {

            @Override
            public void error(Object[] args) {
                try {
                    // Naming runs before super.error. Any Exception, such as a ClassCastException
                    // from an unexpected argument type, is logged at FINEST instead of
                    // propagating.
                    nameFromCF(args);
                    super.error(args);
                } catch (Exception e) {
                    FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST, "Error during pointcut.", e);
                }
            }

            @Override
            public void finish(Object[] args) {
                try {
                    // Both calls share one try, so if naming throws, super.finish is skipped.
                    nameFromCF(args);
                    super.finish(args);
                } catch (Exception e) {
                    FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST, "Error during pointcut.", e);
                }
            }

            private void nameFromCF(Object[] args) {
                // Argument 0 must be a Map; any other type throws ClassCastException, which the
                // calling advice logs.
                Map localScope = (Map) PointCutUtil.getMethodArgument(args, 0);// localscope
                Object targetAction = localScope.get("_TARGETACTION");
                String pagePath = (String) Reflection.castGetDeclaredFieldRecursiveByPath("pagePath", targetAction);
                String appPath = (String) Reflection.castGetDeclaredFieldRecursiveByPath("appPath", targetAction);

                // Argument 3 supplies METHOD, the function being run, and ARGCOLLECTION, whose RC
                // entry holds the event.
                Map argumentCollection = (Map) PointCutUtil.getMethodArgument(args, 3);// argumentcollection

                String method = (String) argumentCollection.get("METHOD");
                Map argcollection = (Map) argumentCollection.get("ARGCOLLECTION");

                ColdboxTransactionNamingPointcut.name(argcollection, appPath, pagePath, method);
            }
        };
    }

    public static void name(Map argcollection, String appPath, String pagePath, String method) {
        String event;
        // Either level may be absent. A null argcollection or missing RC map leaves event null,
        // and the file-based name is used.
        if (argcollection != null) {
            Map rc = (Map) argcollection.get("RC");
            if (rc != null) {
                event = (String) rc.get("event");
            } else {
                event = null;
            }
        } else {
            event = null;
        }

        // Naming stops silently when the transit, its naming service or an active master
        // transaction is missing.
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

        if (event == null) {
            // Take appPath "C:\app\site" and pagePath "C:\app\site\handlers\Main.cfc". Backslashes
            // become slashes, and the page path is cut at the app path's last slash, index 6. This
            // gives "/site/handlers/Main.cfc".
            String filename = ColdFusionTransactionNamingPointcut.getFileFromPath(appPath, pagePath);
            if (filename == null) {
                return;
            }
            // Calls to onRequestStart and onApplicationStart leave the name unchanged. Other
            // methods produce names like "/site/handlers/Main.cfc#index".
            if (!method.equals("onRequestStart") && !method.equals("onApplicationStart")) {
                transactionNamingService.setTransactionName(activeMasterTransaction, filename + "#" + method, TransactionName.Source.FRAMEWORK);
            }
        } else {
            // A non-null event, for example "main.index", becomes the name directly with FRAMEWORK
            // source, whatever the method.
            transactionNamingService.setTransactionName(activeMasterTransaction, event, TransactionName.Source.FRAMEWORK);
        }

    }

}
