/*
 * Reports OSGi framework ERROR events and ignores every other event type. Each report looks up the
 * LogService in the bundle context at that moment, so a service registered after this listener is
 * still used. When no service is registered, the message goes to System.err prefixed with a
 * timestamp. An error produces a summary line with the bundle's symbolic name, then the attached
 * throwable, if any, logged under the same name.
 */
package com.valbevan.fusionreactor.osgi.fwh.impl;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

public class FrameworkListenerImpl implements FrameworkListener {

    private final BundleContext bundleContext;

    public FrameworkListenerImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    @Override
    public void frameworkEvent(FrameworkEvent frameworkEvent) {
        int type = frameworkEvent.getType();
        if (type == FrameworkEvent.ERROR){
            // The summary includes the event's own toString, and the throwable is reported
            // separately below so its stack trace is kept.
            log(String.format("FusionReactor [%s]: %s", frameworkEvent.getBundle().getSymbolicName(), frameworkEvent.toString()));

            Throwable throwable = frameworkEvent.getThrowable();

            if (throwable != null) {
                log(throwable, frameworkEvent.getBundle().getSymbolicName());
            }
        }
    }

    private void log(String message) {
        LogService logger = getLogger();
        if(logger == null) {
            // The pattern gives day, abbreviated month and two-digit year, then time with
            // milliseconds; a new formatter is built on each call.
            String format = "dd-MMM-yy HH:mm:ss.SSS";
            String time = new SimpleDateFormat(format).format(new Date());
            System.err.println(time + ' ' + message);
        } else {
            logger.log(LogService.LOG_ERROR, message);
        }
    }

    private void log(Throwable throwable, String bundle){
        LogService logger = getLogger();
        if(logger == null){
            String format = "dd-MMM-yy HH:mm:ss.SSS";
            String time = new SimpleDateFormat(format).format(new Date());
            System.err.println(time + ' ' + '[' + bundle + ']');
            throwable.printStackTrace(System.err);
        } else{
            // With a log service, the bundle name in brackets becomes the message and the
            // throwable is passed alongside it.
            logger.log(LogService.LOG_ERROR, '[' + bundle + ']', throwable);
        }
    }

    public LogService getLogger(){
        // There is no caching: every log call repeats this lookup.
        ServiceReference<LogService> serviceReference = bundleContext.getServiceReference(LogService.class);
        // no log service registered: callers fall back to System.err
        if (serviceReference == null) {
            return null;
        }
        return bundleContext.getService(serviceReference);
    }

}
