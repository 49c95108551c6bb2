/*
 * Forwards log events from the Log4j bundled with ColdFusion to the FusionReactor log, acting as
 * the InvocationHandler behind a dynamic proxy of the Appender interface. Each call on the proxy
 * goes through invoke, which picks the matching local method by method name. doAppend reads the
 * logger name, level and rendered message from the event by reflection, then writes them as one
 * line. Filter, layout, error handler and name are only stored and returned, never applied to the
 * output.
 */
package com.valbevan.fusionreactor.plugin.coldfusion.monitor.logger;

import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.plugin.coldfusion.commons.FusionReactorColdFusionPluginHelper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * This class/package provides access to the coldfusion logs using a dynamic proxy.
 * This is the version that interacts with the Log4j that is bundled with coldfusion.
 */
public class CF89Appender implements InvocationHandler, IAppender {
    private FusionReactorColdFusionPluginHelper helper = null;
    private Object layout = null;
    /**
     * Returned by getName until setName replaces it.
     */
    private String name = "FusionReactor CF Log Appender";
    private Object errorHandler = null;
    private Object filter = null;

    /**
     * A null helper is not rejected here; every later doAppend would then throw inside its try and
     * drop the event silently.
     */
    CF89Appender(FusionReactorColdFusionPluginHelper helper) {
        this.helper = helper;
    }

    // coldfusion.org.apache.log4j.Appender methods
    public void addFilter(Object filter) {
        this.filter = filter;
    }

    public void clearFilters() {
        filter = null;
    }

    public void close() {
    }

    public void doAppend(Object event) {
        try {
            // The null check guards the cast, and only a case-insensitive "true" enables
            // forwarding; a missing or other value drops every event.
            if (helper.getPluginConfigurationValue("log.coldfusionlogs") != null && ((String) helper.getPluginConfigurationValue("log.coldfusionlogs")).equalsIgnoreCase("true")) {
                Object loggingEvent = event;
                // The three getters are looked up as no-argument methods; if one is absent or
                // returns null for the logger name or level, the exception is swallowed below and
                // the event is lost.
                Object category = loggingEvent.getClass().getMethod("getLoggerName", null).invoke(loggingEvent, null);
                Object level = loggingEvent.getClass().getMethod("getLevel", null).invoke(loggingEvent, null);
                Object message = loggingEvent.getClass().getMethod("getRenderedMessage", null).invoke(loggingEvent, null);

                // Example: logger "cf app", level "ERROR", message "disk full" gives "cf+app ERROR
                // disk full"; the message is not passed through toLogString, so its spaces stay.
                FRAPI.getInstance().log("fr-coldfusion-log", null, toLogString(category.toString()) + " " + toLogString(level.toString()) + " " + message);
            }
        } catch (Exception e) {
            //don't break the app on logging errors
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

    /**
     * False tells Log4j this appender needs no layout, matching that the stored layout is never
     * used.
     */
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

    // private methods
    private String toLogString(String string) {
        // Keeps each field a single space-free token, so "my logger" becomes "my+logger" and a
        // null or empty value becomes a pair of quotes.
        if (string != null && string.length() > 0) {
            if (string.indexOf(" ") >= 0)
                return string.replace(' ', '+');
            else
                return string;
        } else
            return "\"\"";
    }

    // reflection
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Dispatch uses the name only, so parameter types are ignored and each one-argument method
        // assumes args[0] exists.
        if (method.getName().equals("getFilter"))
            return getFilter();
        else if (method.getName().equals("addFilter")) {
            addFilter(args[0]);
            return null;
        } else if (method.getName().equals("clearFilters")) {
            clearFilters();
            return null;
        } else if (method.getName().equals("close")) {
            close();
            return null;
        } else if (method.getName().equals("doAppend")) {
            doAppend(args[0]);
            return null;
        } else if (method.getName().equals("getErrorHandler"))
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
        } else if (method.getName().equals("setLayout")) {
            setLayout(args[0]);
            return null;
        } else if (method.getName().equals("setName")) {
            setName((String) args[0]);
            return null;
        } else if (method.getName().equals("equals"))
            return new Boolean(proxy == args[0]);
        else {
            try {
                // remaining calls (e.g. hashCode, toString) go to this handler, not back to the proxy
                return method.invoke(this, args);
            } catch (Throwable t) {
                // The failure is printed and rethrown as is, so a failure inside the target
                // reaches the proxy caller as the InvocationTargetException that Method.invoke
                // produced.
                t.printStackTrace();
                throw (t);
            }
        }
    }
}
