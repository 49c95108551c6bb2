/*
 * Hooks the service method of Lucee's CFMLServlet to track CFML line performance per request on
 * Lucee versions before 5. When matches accepts the method, it registers a
 * LuceeLinePerformanceInstrumentation under the key "cflpi" and starts the Lucee plugin. The
 * advice then fetches that same "cflpi" entry on each call, setting up a thread tracker at start
 * and closing it at finish or on error. The advice therefore relies on the registration in matches
 * having happened before it runs.
 */
package com.valbevan.fusionreactor.agent.pointcuts.lucee;

import com.valbevan.fusionreactor.agent.Agent;
import com.valbevan.fusionreactor.agent.AgentInstrumentation;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.transformer.lucee.LuceeLinePerformanceTransformer;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.plugin.coldfusion.lineperformance.ILinePerformanceInstrumentation;
import com.valbevan.fusionreactor.plugin.lucee.LuceeLinePerformanceInstrumentation;
import com.valbevan.fusionreactor.plugin.lucee.LuceePluginStarter;

import java.lang.reflect.Field;

public class LuceeApplicationFilterPointCut extends AbstractPointCut {

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        return "lucee/loader/servlet/CFMLServlet".equals(className);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
        if ("service".equals(name)) {
            // A true result means Lucee 5 or later, so the method stays unmatched and nothing is
            // registered or started.
            if (checkLuceeVersion(classLoader)){
                return false;
            }

            //Add instrumentation for line level monitor
            AgentInstrumentation.add("cflpi", LuceeLinePerformanceInstrumentation
                .createInstance(AgentInstrumentation.getInstrumentation(), new LuceeLinePerformanceTransformer()));

            // Registration and plugin start happen on every call that reaches this point, before
            // true is returned.
            LuceePluginStarter.start();

            return true;
        }
        return false;
    }

    private boolean checkLuceeVersion(ClassLoader classLoader) {
        try {
            // Loads lucee.loader.Version through the given class loader without initializing it,
            // then reads its static VERSION field as a double; for example 4.5 gives false and 5.0
            // gives true.
            Class<?> luceeInfo = Class.forName("lucee.loader.Version", false, classLoader);
            Field versionField = luceeInfo.getDeclaredField("VERSION");
            if (!versionField.isAccessible()){
                versionField.setAccessible(true);
            }
            double version = versionField.getDouble(null);

            //true for Lucee 5 and later
            if (version >= 5.0){
                return true;
            }
        } catch (Exception e) {
            // Any lookup failure, such as a missing class or field, is treated as an older
            // version; the message is printed only when the __FR_AGENT_DEBUG system property is
            // set.
            if (System.getProperty("__FR_AGENT_DEBUG") != null) {
                System.out.println("LuceeApplicationFilterPointCut : " + e.getMessage());
            }
            return false;
        }

        return false;

    }

    @Override
    public AbstractAdvice getAdvice(final Object[] args) {
        return new AbstractAdvice(args) {

            @Override
            public void start(Object[] args) {
                try {
                    //Init classloader
                    ClassLoader classLoader = args[1].getClass().getClassLoader();
                    // The class loader of the runtime class of args[1] is handed to the
                    // instrumentation before the thread tracker is initialised.
                    LuceeLinePerformanceInstrumentation.setClassLoader(classLoader);

                    //init statement trace counter
                    ((ILinePerformanceInstrumentation) Agent.getAgentInstrumentation().get("cflpi")).initializeThreadTracker();
                } catch (Throwable t){
                    t.printStackTrace();
                }
            }

            @Override
            public void finish(Object[] args) {
                // The end time is read first, before the registry lookup, and passed to
                // finishThreadTracker.
                long currentNanoTime = System.nanoTime();
                try {
                    ((ILinePerformanceInstrumentation) Agent.getAgentInstrumentation().get("cflpi"))
                        .finishThreadTracker(currentNanoTime);
                } catch (Throwable t){
                    t.printStackTrace();
                }
            }

            @Override
            public void error(Object[] args) {
                // An error closes the tracker the same way as a normal finish, so a failed request
                // does not leave it open.
                finish(args);
            }

        };
    }

    @Override
    public boolean isActive() {
        return true;
    }

}
