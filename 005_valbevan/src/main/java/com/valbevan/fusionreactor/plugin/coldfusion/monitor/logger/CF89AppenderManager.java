/*
 * Registers at most one proxied appender on the server's root logger and later removes it,
 * reaching the logger classes by reflection through the supplied class loader. Both methods are
 * synchronized on the manager and share the cf89Appender reference, which stays set only after a
 * successful registration.
 */
package com.valbevan.fusionreactor.plugin.coldfusion.monitor.logger;

import com.valbevan.fusionreactor.plugin.coldfusion.commons.FusionReactorColdFusionPluginHelper;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class CF89AppenderManager implements IAppenderManager {
    private ClassLoader classLoader;
    private Object cf89Appender;

    public CF89AppenderManager(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public synchronized void addAppender(FusionReactorColdFusionPluginHelper helper){
        try {
           // A second call while an appender is held does nothing, so the same proxy is never
           // added twice.
           if(cf89Appender==null) {
                // The proxy is defined in the server's class loader and implements its Appender
                // interface, and a CF89Appender handles every call.
                cf89Appender= Proxy.newProxyInstance(this.classLoader,
                        new Class[] {Class.forName("coldfusion.org.apache.log4j.Appender", true, classLoader)}
                        , new CF89Appender(helper));

                Class cfLogger = Class.forName("coldfusion.log.CFLogger",true,classLoader);
                Method getRootLoggerMethod = cfLogger.getMethod("getRootLogger",new Class[0]);
                Object rootLogger = getRootLoggerMethod.invoke(null,new Object[0]);
                Method addAppenderMethod = rootLogger.getClass().getMethod("addAppender", new Class[]{Class.forName("coldfusion.org.apache.log4j.Appender",true,classLoader)});
                addAppenderMethod.invoke(rootLogger,new Object[]{cf89Appender});
            }
        } catch (Exception e) {
            // On any failure the reference is cleared so a later call can retry registration, and
            // the failure goes to the caller.
            cf89Appender=null;
            throw new RuntimeException(e);
        }
    }

    /**
     * Any reflection failure during removal is ignored.
     */
    public synchronized void removeAppender() {
        try{
            if(cf89Appender!=null){
                Class cfLogger = Class.forName("coldfusion.log.CFLogger",true,classLoader);
                Method getRootLoggerMethod = cfLogger.getMethod("getRootLogger",new Class[0]);
                Object rootLogger = getRootLoggerMethod.invoke(null,new Object[0]);
                Method removeAppender = rootLogger.getClass().getMethod("removeAppender", new Class[]{Class.forName("coldfusion.org.apache.log4j.Appender",true,classLoader)});
                removeAppender.invoke(rootLogger,new Object[]{cf89Appender});
            }
        }catch(Exception ex){
        }finally {
            // The reference is cleared even when removal fails, so a later addAppender builds and
            // registers a fresh proxy.
            cf89Appender=null;
        }
    }
}
