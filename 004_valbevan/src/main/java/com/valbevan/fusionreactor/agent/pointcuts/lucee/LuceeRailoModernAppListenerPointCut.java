/*
 * Names the current request from Lucee or Railo application-listener request handling. The
 * pointcut picks the listener classes and their onRequest methods, and its advice does all its
 * work once the method has ended, whether it returned or threw. It reads the application name
 * through the page context and a source path through the request page, both by reflective field
 * paths. Then it passes them to the transit's application and transaction naming services.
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


    /**
     * Class names arrive in internal slash form, so each of the four listener classes, the modern
     * and mixed listeners of both the lucee and railo packages, is compared by its slash-separated
     * name.
     */
    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        if (className != null && ("lucee/runtime/listener/ModernAppListener".equals(className) || "lucee/runtime/listener/MixedAppListener".equals(className))) {
            return true;
        }
        if (className != null && ("railo/runtime/listener/ModernAppListener".equals(className) || "railo/runtime/listener/MixedAppListener".equals(className))) {
            return true;
        }
        return false;
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc,
            String signature, String[] exceptions) {
        return "onRequest".equals(name);
    }

    @Override
    public AbstractAdvice getAdvice(Object[] arguments) {
        return new AbstractAdvice(arguments) {
            @Override
            public void error(Object[] args) {
                finish(args);
            }

            @Override
            public void finish(Object[] arguments) {
                try {
                    ITransit transit = AgentImplementationHook.getTransit();
                    // With no transit available there is nowhere to report the names, so the
                    // advice does nothing.
                    if (transit == null) {
                        return;
                    }
                    // Argument 0 is treated as the page context and argument 1 as the request
                    // page.
                    Object pageContext = PointCutUtil.getMethodArgument(arguments, 0);
                    Object requestPage = PointCutUtil.getMethodArgument(arguments, 1);

                    // pageContext - name
                    String appName = (String) Reflection.castGetDeclaredFieldRecursiveByPath("applicationContext/name", pageContext);
                    // The field path "physcalSource" is used exactly as written, and the value is
                    // kept as Object and turned into text only when the file name is built.
                    Object sourcePath = Reflection.castGetDeclaredFieldRecursiveByPath("physcalSource", requestPage);

                    // Null or empty application names are skipped, so an unnamed application never
                    // overwrites an earlier name.
                    if (appName != null && !appName.isEmpty()) {

                        IApplicationNamingService applicationNamingService = transit.getApplicationNamingService();

                        if (applicationNamingService != null) {
                            applicationNamingService.updateApplicationName(
                                    appName,
                                    ApplicationName.Source.APPLICATION
                            );
                        }

                    }

                    // Transaction naming depends only on the request page being present. It does
                    // not depend on the application name.
                    if (requestPage != null) {
                        ITransactionNamingService transactionNamingService = transit.getTransactionNamingService();
                        if (transactionNamingService != null) {
                            // The source path is turned into a File only to split it into a file
                            // name and its directory name. No file-system access takes place.
                            File file = new File(String.valueOf(sourcePath));

                            String name = file.getName();
                            String parentName = file.getParentFile().getName();

                            // The name keeps only the last directory and the file name. For
                            // example, "/www/shop/index.cfm" gives "shop/index.cfm", tagged with
                            // the CFM source.
                            transactionNamingService.setTransactionName(parentName + "/" + name, TransactionName.Source.CFM);
                        }
                    }


                } catch (Throwable t) {
                }
            }
        };
    }

    @Override
    public boolean isActive() {
        return true;
    }

}
