/*
 * Abstract entry point to the running agent, with methods for tracing, request inspection and
 * killing, memory and CPU figures, logs, OSGi events, notifications, metrics and transactions.
 * Callers get an implementation from getInstance. It looks up a factory object under the key
 * "FRAPIImplFactory" in a static shared map and calls that factory's getFRAPIImpl method
 * reflectively. So setSharedMap must first have been given a map holding such a factory, or
 * getInstance returns null.
 */
package com.valbevan.fusionreactor.api;

import com.valbevan.apm.transit.api.gate.GateException;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;
import com.valbevan.fusionreactor.capi.ConfigurationInvalidExceptionSurrogate;
import com.valbevan.fusionreactor.capi.ConfigurationSurrogate;
import com.valbevan.fusionreactor.capi.event.IEvent;
import com.valbevan.fusionreactor.capi.event.IEventHandler;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Map;

public abstract class FRAPI {
    /**
     * Status codes 0 to 4 for the outcome of a kill attempt; kill returns an int, and
     * explainKillStatus turns an int status into text.
     */
    public static final int KILL_STATUS_ALREADY_DISPOSED = 0;
    public static final int KILL_STATUS_ALREADY_NOTIFIED = 1;
    public static final int KILL_STATUS_KILLED = 2;
    public static final int KILL_STATUS_UNABLE = 3;
    public static final int KILL_STATUS_NOT_KILLED = 4;
    /**
     * Id and display name for a trace context; nothing in this class reads them.
     */
    public static final String TRACE_CONTEXT_ID = "FusionRequest.Traces";
    public static final String TRACE_CONTEXT_NAME = "Traces";
    /**
     * A raw, static map exchanged through setSharedMap and getSharedMap. getInstance reads it
     * afresh on every call, so no instance is cached here, and replacing the map changes what
     * later calls return.
     */
    private static Map sharedMap;

    public static final FRAPI getInstance() {
        // Returns null in three cases: no shared map, no factory under the key, or any exception
        // while finding or calling the factory method.
        if (sharedMap == null) {
            return null;
        }
        Object factory = sharedMap.get( "FRAPIImplFactory" );
        if (factory == null) {
            return null;
        }
        try {
            // getMethod finds only a public method, declared or inherited, and the null
            // parameter-type array selects the no-argument form; a missing method throws
            // NoSuchMethodException, which is caught below.
            Method m = factory.getClass().getMethod( "getFRAPIImpl", (Class[]) null );
            // A null argument array suits a no-argument call; if the factory returns something
            // that is not a FRAPI, the cast throws ClassCastException, which the catch also turns
            // into null.
            return (FRAPI) m.invoke( factory, (Object[]) null );
        } catch (Exception e) {
            // The failure is printed to standard error rather than rethrown, so callers see only
            // null.
            e.printStackTrace();
            return null;
        }
    }

    public abstract void trace(String message);

    public abstract void trace(Object object);

    public abstract boolean isFusionReactorRunning();

    public abstract void setPageTimeout(int timeout);

    public abstract IFusionRequestSurrogate[] getRunningRequests();

    public abstract IFusionRequestSurrogate[] getRecentRequests();

    public abstract ConfigurationSurrogate getRunningConfiguration();

    public abstract void setRequestCaptureFolder(String folder)
            throws ConfigurationInvalidExceptionSurrogate, IOException;

    public abstract int kill(long requestId, String message);

    public abstract String explainKillStatus(int status);

    public abstract long getFreeMemory();

    public abstract long getTotalMemory();

    public abstract long getUsedMemory();

    public abstract long getAllocatedMemory();

    public abstract short getCpuUsage();

    public abstract long getStartTime();

    public abstract String getStartTimeString();

    public abstract long getUptime();

    public abstract boolean isRequestProtectionActive();

    public abstract boolean isTimeoutProtectionActive();

    public abstract boolean isMemoryProtectionActive();

    public abstract int getLogFileVersion();

    public abstract IFusionRequestSurrogate getRequest(long requestId);

    public abstract void log(String logName, String message, String level);

    public abstract void log(String logName, String message);

    public abstract void setVMOption(String name, String value);

    public abstract long getStartedAt();

    public abstract void rotateLogs();

    public abstract long getProbeInterval();

    public abstract File getCurrentLogFolder();

    public abstract File getCurrentLogDirectory();

    public abstract long getNextRotationTime();

    public abstract String getUserCookieName();

    public abstract String getUserCookieValue(String cookieName);

    public abstract boolean isInitialized();

    public abstract boolean wasShutdownCleanly();

    public abstract File getLogfile(String name);

    public abstract boolean deleteLog(String name);

    public abstract boolean sendOsgiEventAsync(IEvent event);

    public abstract IEvent sendOsgiEventSync(IEvent event, String replyTopic, long timeout);

    public abstract void subscribeOsgiEvent(String topic, IEventHandler handler);

    public abstract void unsubscribeOsgiEvent(IEventHandler handler);

    public abstract long registerNotification(String name, String message, short type);

    public abstract long registerNotification(String name, String message, short type, String detail);

    public abstract void deregisterNotification(long notificationId);

    public abstract void postMetric(String name, Object value);

    public abstract void postNumericMetric(String name, long value);

    public abstract void postNumericMetric(String name, float value);

    public abstract void postNumericMetricFloat(String name, float value);

    public abstract void postNumericMetricLong(String name, long value);

    public abstract void postNumericAggregateMetricFloat(String name, float value);

    public abstract void postNumericAggregateMetricLong(String name, long value);

    public abstract void postNumericAggregateMetric(String name, long value);

    public abstract void postNumericAggregateMetric(String name, float value);

    public abstract double getSeriesAverage(String name);

    public abstract double getSeriesCount(String name);

    public abstract double getSeriesSum(String name);

    public abstract String getUemTrackingScript();

    public abstract BaseTransaction createTransaction(String name) throws GateException;

    public abstract TrackedTransaction createTrackedTransaction(String name)
            throws GateException;

    public abstract BaseTransaction getActiveTransaction();

    public abstract BaseTransaction getActiveMasterTransaction();

    public abstract long getObjectSize(Object object) throws IllegalStateException;

    public abstract long getDeepObjectSize(Object object) throws IllegalStateException;

    /**
     * Stores the reference as given, replacing any earlier map; passing null makes getInstance
     * return null.
     */
    public static void setSharedMap(Map map) {
        sharedMap = map;
    }

    public static Map getSharedMap() {
        return sharedMap;
    }
}
