/*
 * Handles every call made on a dynamic proxy that stands in for an appender of the server's
 * bundled logging library, which the plugin reaches only by reflection. invoke routes each call by
 * method name to a local method, and the setters simply store whatever the logger passes in. For
 * each event, doAppend reads the logger name, level and rendered message by reflection. When
 * plugin setting log.coldfusionlogs equals true, ignoring case, it writes one line to the
 * fr-coldfusion-log log through FRAPI and swallows any failure.
 */
package com.valbevan.fusionreactor.plugin.coldfusion.monitor.logger;

import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.plugin.coldfusion.commons.FusionReactorColdFusionPluginHelper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class CF89Appender implements InvocationHandler, IAppender {
    private FusionReactorColdFusionPluginHelper helper = null;
    private Object layout = null;
    private String name = "FusionReactor CF Log Appender";
    private Object errorHandler = null;
    private Object filter = null;

    /**
     * The helper is kept so that the plugin configuration is read again on every append.
     */
    CF89Appender(FusionReactorColdFusionPluginHelper helper) {
        this.helper = helper;

    }

    public void addFilter(Object filter) {
        this.filter = filter;
    }

    public void clearFilters() {
        this.filter = null;
    }

    public void close() {
    }

    public void doAppend(Object event) {
        try{
            //method call on coldfusion.org.apache.log4j.spi.LoggingEvent.getLoggerName()

            if(helper.getPluginConfigurationValue("log.coldfusionlogs")!=null && ((String)helper.getPluginConfigurationValue("log.coldfusionlogs")).equalsIgnoreCase("true")){
                // The methods are looked up on the event's runtime class each time, because that
                // type is not linked at compile time; a null result here throws and is swallowed
                // below.
                Object loggerName =event.getClass().getMethod("getLoggerName", new Class[0]).invoke(event,new Object[0]);
                Object level = event.getClass().getMethod("getLevel", new Class[0]).invoke(event,new Object[0]);
                Object message=event.getClass().getMethod("getRenderedMessage", new Class[0]).invoke(event,new Object[0]);
                // For example, logger "my app", level INFO and message hello give my+app INFO
                // hello; the message itself is not converted.
                FRAPI.getInstance().log("fr-coldfusion-log", null,toLogString(loggerName.toString())+" "+toLogString(level.toString())+" " +message);
            }
        }catch(Exception ex){
            //ignore, we can ignore anything at this stage
        }

    }

    public Object getErrorHandler() {
        return errorHandler;
    }

    public Object getFilter() {
        return filter;
    }

    public Object getLayout() {
        return layout;
    }

    public String getName() {
        return name;
    }

    public boolean requiresLayout() {
        return false;
    }

    public void setErrorHandler(Object errorHandler) {
        this.errorHandler = errorHandler;
    }

    public void setLayout(Object layout) {
        this.layout = layout;

    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Null or empty input becomes two double quotes and spaces become plus signs, so each field
     * stays a single token; for example "root cat" becomes root+cat.
     */
    private String toLogString(String string) {
        if (string == null || string.length() <= 0)
            return "\"\"";
        if (string.indexOf(" ") >= 0)
            return string.replace(' ', '+');
        return string;
    }

    /**
     * Routing is by method name only, and the one-argument cases read args[0] directly.
     */
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getName().equals("getFilter"))
            return getFilter();
        else if (method.getName().equals("addFilter")) {
            addFilter(args[0]);
            return null;
        }
        else if (method.getName().equals("clearFilters")) {
            clearFilters();
            return null;
        }
        else if (method.getName().equals("close")) {
            close();
            return null;
        }
        else if (method.getName().equals("doAppend")) {
            doAppend(args[0]);
            return null;
        }
        else if (method.getName().equals("getErrorHandler"))
            return getErrorHandler();
        else if (method.getName().equals("getFilter"))
            return getFilter();
        else if (method.getName().equals("getLayout"))
            return getLayout();
        else if (method.getName().equals("getName"))
            return getName();
        else if (method.getName().equals("requiresLayout"))
            return new Boolean(requiresLayout());
        else if (method.getName().equals("setErrorHandler")) {
            setErrorHandler(args[0]);
            return null;
        }
        else if (method.getName().equals("setLayout")) {
            setLayout(args[0]);
            return null;
        }
        else if (method.getName().equals("setName")) {
            setName((String) args[0]);
            return null;
        }
        else if (method.getName().equals("equals")) {
            return new Boolean(proxy == args[0]);
        }
        // Any other method, such as hashCode or toString, is invoked on this handler; a failure is
        // printed and rethrown to the proxy's caller.
        try {
            // invoke on the handler itself; invoking on the proxy would re-enter this method
            return method.invoke(this, args);
        } catch (Throwable t) {
            t.printStackTrace();

            throw t;
        }
    }

}
