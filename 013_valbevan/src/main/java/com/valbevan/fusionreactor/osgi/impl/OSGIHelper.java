package com.valbevan.fusionreactor.osgi.impl;

import com.valbevan.fusionreactor.capi.event.IEvent;
import com.valbevan.fusionreactor.capi.event.IEventHandler;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.osgi.fwh.IFrameworkHost;
import com.valbevan.fusionreactor.osgi.fwh.common.ILog;
import com.valbevan.fusionreactor.osgi.fwh.em.EventManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.startlevel.FrameworkStartLevel;

/**
 * Gives the core bundle access to the framework host: the IFrameworkHost service that the
 * FrameworkHost registers in the framework before it starts. Through it bundles are started and
 * stopped (by symbolic name), and the bundles the host inhibited (dropped because the licence does
 * not allow them), the framework level, the framework properties and the platform type are read.
 * When no framework host is registered the framework itself is used where it can be. Platform events are sent and
 * subscribed to through an {@link EventManager} on the core's bundle context.
 */
public class OSGIHelper {

    private static final OSGIHelper instance = new OSGIHelper();

    /**
     * The event manager, made on first use, and the bundle context it was made with.
     */
    private EventManager eventManager;
    private BundleContext eventManagerContext;

    private OSGIHelper() {
    }

    public static OSGIHelper instance() {
        return instance;
    }

    /**
     * @return the framework host service, or null when none is registered
     */
    private IFrameworkHost getFrameworkHost() {
        BundleContext context = FusionReactor.bundleContext;
        if (context == null) {
            return null;
        }
        ServiceReference sr = context.getServiceReference(IFrameworkHost.class.getName());
        return sr == null ? null : (IFrameworkHost) context.getService(sr);
    }

    /**
     * Starts the bundle with the given symbolic name (and clears its inhibited state).
     */
    public void startBundle(String symbolicName) {
        IFrameworkHost host = getFrameworkHost();
        if (host != null) {
            host.startBundle(symbolicName);
            return;
        }
        Bundle bundle = findBundle(symbolicName);
        if (bundle != null) {
            try {
                bundle.start();
            } catch (BundleException e) {
                FusionReactor.log("Bundle " + symbolicName + " could not be started: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Stops the bundle with the given symbolic name.
     */
    public void stopBundle(String symbolicName) {
        IFrameworkHost host = getFrameworkHost();
        if (host != null) {
            host.stopBundle(symbolicName);
            return;
        }
        Bundle bundle = findBundle(symbolicName);
        if (bundle != null) {
            try {
                bundle.stop();
            } catch (BundleException e) {
                FusionReactor.log("Bundle " + symbolicName + " could not be stopped: " + e.getMessage(), e);
            }
        }
    }

    /**
     * @return the bundles the framework host inhibited, as plugin.osgi.IBundleWrapper objects
     */
    public List getInhibitedBundles() {
        IFrameworkHost host = getFrameworkHost();
        if (host == null) {
            return new ArrayList();
        }
        return new ArrayList(host.getInhibitedBundles());
    }

    /**
     * @return true if the framework host inhibited the bundle
     */
    public boolean inhibitedBundlesContains(Bundle bundle) {
        IFrameworkHost host = getFrameworkHost();
        return host != null && host.isInhibitedBundle(bundle);
    }

    /**
     * @return the platform type (IBundlePlatformTypes.TYPE_ values), -1 when unknown
     */
    public int getPlatformType() {
        IFrameworkHost host = getFrameworkHost();
        return host == null ? -1 : host.getPlatformType();
    }

    /**
     * @return the level the framework is at: 1 early startup, 2+ mature
     */
    public int getFrameworkLevel() {
        IFrameworkHost host = getFrameworkHost();
        if (host != null) {
            return host.getFrameworkLevel();
        }
        if (FusionReactor.bundleContext != null) {
            FrameworkStartLevel fsl = FusionReactor.bundleContext.getBundle(0).adapt(FrameworkStartLevel.class);
            if (fsl != null) {
                return fsl.getStartLevel();
            }
        }
        return -1;
    }

    /**
     * @return the framework's configuration properties
     */
    public Map getFrameworkProperties() {
        IFrameworkHost host = getFrameworkHost();
        if (host == null) {
            return new LinkedHashMap();
        }
        return host.getFrameworkProperties();
    }

    /**
     * Posts the event to the Event Admin.
     *
     * @return false when there is no Event Admin or the core is not running in a framework
     */
    public boolean sendOsgiEventAsync(IEvent event) {
        EventManager em = getEventManager();
        return em != null && em.sendOsgiEventAsync(event);
    }

    /**
     * Posts the event and waits for the reply on replyTopic.
     *
     * @param timeout the longest wait in milliseconds, -1 for no limit
     * @return the reply, or null when none came in time or the event could not be sent
     */
    public IEvent sendOsgiEventSync(IEvent event, String replyTopic, long timeout) {
        EventManager em = getEventManager();
        return em == null ? null : em.sendOsgiEventSync(event, replyTopic, timeout);
    }

    /**
     * Has the handler receive the events posted on the topic.
     */
    public void subscribeOsgiEvent(String topic, IEventHandler handler) {
        EventManager em = getEventManager();
        if (em != null) {
            em.subscribeOsgiEvent(topic, handler);
        }
    }

    /**
     * Ends the subscription of the handler.
     */
    public void unsubscribeOsgiEvent(IEventHandler handler) {
        EventManager em = getEventManager();
        if (em != null) {
            em.unsubscribe(handler);
        }
    }

    /**
     * @return the event manager of the core's current bundle context, or null when the core is not running in a
     *         framework
     */
    private synchronized EventManager getEventManager() {
        BundleContext context = FusionReactor.bundleContext;
        if (context == null) {
            return null;
        }
        if (eventManager == null || eventManagerContext != context) {
            eventManager = new EventManager(context, new ReactorLog());
            eventManagerContext = context;
        }
        return eventManager;
    }

    /**
     * Writes the event manager's messages to the reactor log.
     */
    private static class ReactorLog implements ILog {

        public void log(String msg) {
            FusionReactor.log(msg);
        }

        public void log(Throwable t, String msg) {
            FusionReactor.log(msg, t);
        }

        public void log(Level level, String msg) {
            FusionReactor.log(msg);
        }

        public void log(Level level, String msg, Throwable thrown) {
            if (thrown == null) {
                FusionReactor.log(msg);
            } else {
                FusionReactor.log(msg, thrown);
            }
        }

        /**
         * The reactor log has its own level.
         */
        public void setLevel(Level level) {
        }
    }

    private Bundle findBundle(String symbolicName) {
        if (FusionReactor.bundleContext == null) {
            return null;
        }
        Bundle[] bundles = FusionReactor.bundleContext.getBundles();
        for (int i = 0; i < bundles.length; i++) {
            if (symbolicName.equals(bundles[i].getSymbolicName())) {
                return bundles[i];
            }
        }
        return null;
    }
}
