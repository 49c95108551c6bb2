/*
 * Names the application and transaction after each onRequest call of Lucee's or Railo's
 * ModernAppListener or MixedAppListener. Only finish is overridden: it reads the application name
 * through the page context's applicationContext/name field path and the template path from the
 * request page's physcalSource field, both by reflection. It then passes these values to the
 * transit's naming services. Each step is skipped when the transit, a service or the value it
 * needs is missing, and any throwable ends the call quietly.
 */
package com.valbevan.fusionreactor.agent.pointcuts.lucee;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.service.IApplicationNamingService;
import com.valbevan.apm.transit.service.ITransactionNamingService;
import com.valbevan.apm.transit.txn.ApplicationName;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.io.File;

public class LuceeRailoModernAppListenerPointCut extends AbstractPointCut {

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        // Both the lucee and railo packages are accepted, with the same two listener class names
        // in each.
        if (className != null && ("lucee/runtime/listener/ModernAppListener".equals(className) || "lucee/runtime/listener/MixedAppListener".equals(className))) {
            return true;
        } else if (className != null && ("railo/runtime/listener/ModernAppListener".equals(className) || "railo/runtime/listener/MixedAppListener".equals(className))) {
            return true;
        }
        return false;
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className,
            int access, String name, String desc, String signature, String[] exceptions) {
        // Every onRequest method in those classes matches, whatever its descriptor.
        return "onRequest".equals(name);
    }

    @Override
    public AbstractAdvice getAdvice(final Object[] arguments) {

        return new AbstractAdvice(arguments) {

            @Override
            public void finish(Object[] args) {

                try {
                    ITransit transit = AgentImplementationHook.getTransit();
                    if(transit == null){
                        return;
                    }
                    // Argument 0 is used as the page context and argument 1 as the request page.
                    Object pageContext = PointCutUtil.getMethodArgument(args, 0);
                    Object requestPage = PointCutUtil.getMethodArgument(args, 1);

                    String appName = (String) Reflection.castGetDeclaredFieldRecursiveByPath("applicationContext/name", pageContext);
                    Object txnName = Reflection.castGetDeclaredFieldRecursiveByPath("physcalSource", requestPage);
                    // A null or empty name leaves the application name unchanged.
                    if (appName != null && !appName.isEmpty()) {
                        IApplicationNamingService applicationNamingService = transit.getApplicationNamingService();
                        if(applicationNamingService != null){
                            applicationNamingService.updateApplicationName(appName, ApplicationName.Source.APPLICATION);
                        }
                    }

                    if (requestPage != null) {
                        ITransactionNamingService transactionNamingService = transit.getTransactionNamingService();
                        if(transactionNamingService!=null) {
                            // Only the last two path parts form the transaction name; for example
                            // /var/www/shop/index.cfm gives shop/index.cfm.
                            File file = new File(String.valueOf(txnName));
                            String name = file.getName();
                            String parentName = file.getParentFile().getName();
                            transactionNamingService.setTransactionName(parentName+ "/" + name, TransactionName.Source.FRAMEWORK);
                        }
                    }

                } catch (Throwable t) {
                    // Any throwable, such as one from a path with no parent directory, is dropped
                    // without logging.
                    return;
                }

            }

        };
    }

    @Override
    public boolean isActive() {
        return true;
    }
}
