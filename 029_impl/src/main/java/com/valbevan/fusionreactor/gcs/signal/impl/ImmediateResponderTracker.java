/*
 * Keeps a lookup from command string to immediate-command responder service, filled by an OSGi
 * ServiceTracker whose filter matches services registered under any of three responder interfaces.
 * The constructor builds the filter and opens the tracker, so tracker callbacks can already arrive
 * before construction finishes; shutdown closes it again. addingService stores each matching
 * service under the value of its "CommandProperty" property, getResponder looks a command up in
 * that map, and removedService drops every entry that points at the departing instance.
 */
package com.valbevan.fusionreactor.gcs.signal.impl;

import com.valbevan.fusionreactor.gcs.signal.api.responders.IImmediateCommandResponder;
import com.valbevan.fusionreactor.gcs.signal.api.responders.IImmediateCommandResponderCommon;
import com.valbevan.fusionreactor.gcs.signal.api.responders.IImmediateCommandStreamResponder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class ImmediateResponderTracker implements ServiceTrackerCustomizer {
    private ComponentContext context;
    private ServiceTracker tracker;
    private LogService log;
    /**
     * Collections.synchronizedMap makes single get/put/containsValue calls synchronized, but
     * iterating it still requires locking the map itself, which removedService does.
     */
    private Map<String, IImmediateCommandResponderCommon> responders = Collections
            .synchronizedMap(new HashMap<String, IImmediateCommandResponderCommon>());

    public ImmediateResponderTracker(ComponentContext context, LogService log) {
        this.context = context;
        this.log = log;

        Filter interfaceFilter = null;
        try {
            // LDAP OR of three objectclass terms, so a service registered under any one of the
            // interfaces matches.
            String filterString = "(| "
                    +"(objectclass=" + IImmediateCommandResponderCommon.class.getName() + ")"
                    +"(objectclass=" + IImmediateCommandResponder.class.getName() + ")"
                    +"(objectclass=" + IImmediateCommandStreamResponder.class.getName() + ")"
                    + ")";
            interfaceFilter = context.getBundleContext().createFilter(filterString);
        } catch (InvalidSyntaxException e) {
            e.printStackTrace();
        }
        // Passing this as customizer routes the tracker's add, modify and remove callbacks to the
        // methods below.
        this.tracker = new ServiceTracker(context.getBundleContext(), interfaceFilter, this);
        // open() calls addingService for every matching service already registered, so the map is
        // filled before the constructor returns.
        this.tracker.open();
        log.log(LogService.LOG_DEBUG, "IM Responder tracker open.");
    }// ctor()

    protected void shutdown() {
        log.log(LogService.LOG_DEBUG, "IM Responder tracker closed.");
        tracker.close();
    }// shutdown()

    public IImmediateCommandResponderCommon getResponder(String command) {
        return responders.get(command);
    }// getResponder()

    public Object addingService(ServiceReference reference) {
        // The property must be a String; any other type makes this cast throw ClassCastException.
        String command = (String) reference.getProperty("CommandProperty"); 
        if (command == null) {
            log.log(LogService.LOG_WARNING, "Signal: " + "Immediate Command Responder {"
                    + reference.toString() + "} did not supply service property "
                    + "CommandProperty");
            // Returning null tells the tracker not to track this reference, so removedService is
            // never called for it.
            return null;
        } // if()

        IImmediateCommandResponderCommon responder = (IImmediateCommandResponderCommon) context.getBundleContext()
                        .getService(reference);

        // getService returns null when the service was unregistered in the meantime; null is then
        // returned and the reference is not tracked.
        if (responder != null) {
            // Add the instance
            responders.put(command, responder);
            log.log(LogService.LOG_DEBUG, "Adding IM Responder: " + responder.getClass().getName() +
                                          " for command " + command);
        }

        return responder;
    }// addingService()

    /**
     * Property changes leave the map as is; the entry stays under the command read when the
     * service was added.
     */
    public void modifiedService(ServiceReference reference, Object service) {
    }// modifiedService()

    public void removedService(ServiceReference reference, Object service) {
        // Cheap check first so the map is only locked and scanned when the instance is present.
        if (responders.containsValue(service)) {
            // The service may be registered under multiple commands so remove every entry holding this instance
            synchronized (responders) {
                Iterator<Map.Entry<String, IImmediateCommandResponderCommon>> iter = responders.entrySet().iterator();

                while (iter.hasNext()) {
                    Map.Entry<String, IImmediateCommandResponderCommon> entry = iter.next();
                    // Identity comparison, so only entries holding this exact instance are
                    // removed.
                    if (entry.getValue() == service) {
                        // the service matches the instance, so remove
                        iter.remove();
                        log.log(LogService.LOG_DEBUG, "Removing service " + service.getClass().getName());
                    }
                }
            }
        }
    }// removedService()


}// class
