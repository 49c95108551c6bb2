package com.valbevan.fusionreactor.plugin.coldfusion.monitor.logger;

import com.valbevan.fusionreactor.plugin.coldfusion.commons.FusionReactorColdFusionPluginHelper;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * This class will load the appropriate appender into the logger system.
 */
public class CF89AppenderManager implements IAppenderManager {
    /**
     * Holds the registered proxy, or null when none is registered; both methods are synchronized
     * on this manager to keep it consistent.
     */
    private Object cf89Appender;
    private ClassLoader classLoader;

    public CF89AppenderManager(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * Add an appender to the coldfusion logger
     */
    @Override
    public synchronized void addAppender(FusionReactorColdFusionPluginHelper helper) {
        try {
            // A second call while an appender is registered does nothing, so the root logger never
            // gets two copies.
            if (cf89Appender == null) {
                //create a dynamic proxy for the coldfusion.org.apache.log4j.Appender interface
                cf89Appender = Proxy.newProxyInstance(classLoader, new Class[]{
                        //the interface class is looked up through the given class loader
                        Class.forName("coldfusion.org.apache.log4j.Appender", true, classLoader)
                }, (new CF89Appender(helper)));

                //get the coldfusion log4j logger, also via reflection
                Class cfLogger = Class.forName("coldfusion.log.CFLogger", true, classLoader);

                //get the method that returns the root logger
                Method getRootLoggerMethod = cfLogger.getMethod("getRootLogger", null);

                //invoke the getRootLogger() method
                Object rootLogger = getRootLoggerMethod.invoke(null, null);

                //get the "addAppender" method
                Method addAppenderMethod = rootLogger.getClass().getMethod("addAppender", Class.forName("coldfusion.org.apache.log4j.Appender", true, classLoader));

                //add the appender to the root logger
                addAppenderMethod.invoke(rootLogger, cf89Appender);
            }
        } catch (Exception e) {
            //the appender is reset so a later call can try again, and the failure goes to the caller
            cf89Appender = null;
            throw new RuntimeException(e);
        }
    }

    /**
     * Remove the appropriate appender from the coldfusion logger
     */
    @Override
    public synchronized void removeAppender() {
        try {
            // Nothing is removed if no appender was added or the add failed.
            if (cf89Appender != null) {
                //get the coldfusion log4j logger, also via reflection
                Class cfLogger = Class.forName("coldfusion.log.CFLogger", true, classLoader);

                //get the method that returns the root logger
                Method getRootLoggerMethod = cfLogger.getMethod("getRootLogger", null);

                //invoke the getRootLogger() method
                Object rootLogger = getRootLoggerMethod.invoke(null, null);

                //get the "removeAppender" method
                Method removeAppender = rootLogger.getClass().getMethod("removeAppender", Class.forName("coldfusion.org.apache.log4j.Appender", true, classLoader));

                //remove the appender from the root logger
                removeAppender.invoke(rootLogger, cf89Appender);
            }
        } catch (Exception e) {
            cf89Appender = null;
        } finally {
            // The field is always cleared, even if removal failed, so the next add creates and
            // registers a fresh proxy.
            cf89Appender = null;
        }
    }
}
