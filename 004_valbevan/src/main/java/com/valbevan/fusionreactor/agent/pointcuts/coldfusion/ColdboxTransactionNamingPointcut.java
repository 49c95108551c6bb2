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

/**
 * Names transactions for ColdBox event handler calls, which reach CFC functions through the
 * generated private invoker class.
 */
public class ColdboxTransactionNamingPointcut extends AbstractPointCut {


    @Override public boolean classMatches(String className, ClassReader classReader,
            Class<?> classBeingRedefined, ClassLoader loader) {
        if (className.startsWith("cfEventHandler2ecfc") && className.endsWith("$func_PRIVATEINVOKER")) {
            return true;
        }
        return false;
    }

    /*
     * AS it is a PrivateInvoker class we are not interested in anything but the
     * runFunction
     */
    @Override public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz,
            String className, int access, String name, String desc, String signature, String[] exceptions) {
        if("runFunction".equals(name)) {
            return true;
        }
        return false;
    }

    @Override public IAdvice getAdvice(Object[] args) {
        return new AbstractAdvice(args) {
            @Override public void error(Object[] args) {
                try {
                    // Naming is done before super.error and super.finish, so the name is in place
                    // before the advice completes.
                    nameFromCF(args);
                    super.error(args);
                } catch(Exception e) {
                    FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST, "Error during pointcut.", e);
                }
            }

            @Override public void finish(Object[] args) {
                try {
                    nameFromCF(args);
                    super.finish(args);
                } catch(Exception e) {
                    FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST, "Error during pointcut.", e);
                }
            }

            private void nameFromCF(Object[] args) {
                // get first arg, this is the local scope, 0 index
                Map localScope = (Map) PointCutUtil.getMethodArgument(args, 0);

                // get the _TARGETACTION
                Object targetAction = localScope.get("_TARGETACTION");

                // get the values we're after from the cfc
                final String pagePath = (String) Reflection.castGetDeclaredFieldRecursiveByPath("pagePath", targetAction);
                final String appPath = (String) Reflection.castGetDeclaredFieldRecursiveByPath("appPath", targetAction);

                // get fourth arg, this is the argument collection assuming no renaming magic.
                Map argumentCollection = (Map) PointCutUtil.getMethodArgument(args, 3);

                String method = (String) argumentCollection.get("METHOD");
                Map argcollection = (Map) argumentCollection.get("ARGCOLLECTION");

                name(argcollection, appPath, pagePath, method);
            }
        };
    }

    /*
       For ColdBox continue to follow the path that if we find a "rc" value with an event we name off
       that, else we fall back to some existing naming logic.
     */
    public static void name(Map argcollection, String appPath, String pagePath, String method) {
        String event = null;
        if (argcollection != null) {
            // If there is a value for rc and event in there, we should be able to use that
            // as the transaction name
            Map rc = (Map) argcollection.get("RC");
            Map prc = (Map) argcollection.get("PRC");
            if (rc != null) {
                event = (String) rc.get("event");
            }

            // if render data is present, name off the routed URL instead
            if (prc != null && prc.get("cbox_renderdata") != null) {
                event = (String) prc.get("currentRoutedURL");
            }
        }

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
            final String filename = ColdFusionTransactionNamingPointcut.getFileFromPath(appPath, pagePath);
            if (filename == null) {
                return;
            }
            // onRequestStart and onApplicationStart are skipped so that lifecycle handlers do not
            // rename the request.
            if (!method.equals("onRequestStart") && !method.equals("onApplicationStart")) {
                transactionNamingService.setTransactionName(activeMasterTransaction,
                        filename + "#" + method,
                        TransactionName.Source.CFM);
            }
        } else {
            BaseTransaction current = activeMasterTransaction.getDeepestActiveChild();
            TransactionName currentTxnName = current.getTransactionName();
            // A notFound handler is named "main.notFound" only on the deepest child, and only when
            // that child already has a framework-sourced name.
            if ((method.equals("notFound") && currentTxnName.getSource() == TransactionName.Source.FRAMEWORK)) {
                current.setTransactionName(new TransactionName("main.notFound"));
            } else {
                transactionNamingService.setTransactionName(
                        activeMasterTransaction,
                        event,
                        TransactionName.Source.FRAMEWORK);
            }
        }
    }
}
