package com.valbevan.fusionreactor.plugin.observability.metric.internal.otlp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.capi.license.ILicense;
import com.valbevan.fusionreactor.capi.license.ISessionProvider;
import com.valbevan.fusionreactor.capi.license.LicenseState;
import com.valbevan.fusionreactor.docker.impl.MachineInfoImpl;
import com.valbevan.fusionreactor.osgi.IColdFusionServerStats;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.osgi.fwh.License;
import com.valbevan.fusionreactor.plugin.observability.api.common.config.SdkConfigChangeEvent;
import com.valbevan.fusionreactor.plugin.observability.api.common.config.SdkConfigResponse;
import com.valbevan.fusionreactor.plugins.metrics.api.IHitCountService;
import com.valbevan.fusionreactor.sdk.SdkProvider;
import com.valbevan.fusionreactor.server.discovery.api.IServer;
import com.valbevan.fusionreactor.server.discovery.api.IServerLookup;
import com.valbevan.fusionreactor.server.discovery.api.Server;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

import stubs.receivers.OtlpReceiver;

/**
 * The collectors' instruments reach an OTLP/HTTP collector through the SDK provider, at the metrics
 * endpoint of the plugin's SDK configuration, once the licence check passes.
 */
public class OtlpMetricExportTest {

    /** Calls a bind, activate or deactivate method of a component, as Felix SCR does. */
    private static void scr(Object component, String name, Object arg) throws Exception {
        for (Method m : component.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == 1
                    && (arg == null || m.getParameterTypes()[0].isInstance(arg))) {
                m.setAccessible(true);
                m.invoke(component, arg);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A service answering by method name, else by its key argument, else with an empty value. */
    private static <T> T stub(Class<T> type, Map<String, Object> answers) {
        return type.cast(Proxy.newProxyInstance(OtlpMetricExportTest.class.getClassLoader(), new Class<?>[] { type },
                (proxy, method, args) -> {
                    if (answers.containsKey(method.getName())) {
                        return answers.get(method.getName());
                    }
                    if (args != null && args.length > 0 && answers.containsKey(String.valueOf(args[0]))) {
                        return answers.get(String.valueOf(args[0]));
                    }
                    Class<?> r = method.getReturnType();
                    return r == boolean.class ? Boolean.FALSE : r == long.class ? 0L : r == int.class ? 0
                            : r == Map.class ? Collections.emptyMap() : r == List.class ? Collections.emptyList()
                            : method.getName().endsWith("OrDefault") ? args[args.length - 1] : null;
                }));
    }

    private static Map<String, Object> answers(Object... keyValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** The component context of the plugin bundle: registrations are accepted and can be withdrawn. */
    private static ComponentContext context() {
        ServiceRegistration<?> registration = stub(ServiceRegistration.class, answers());
        return (ComponentContext) Proxy.newProxyInstance(OtlpMetricExportTest.class.getClassLoader(),
                new Class<?>[] { ComponentContext.class, BundleContext.class, Bundle.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getBundleContext": case "getBundle": return proxy;
                        case "registerService": return registration;
                        default: return null;
                    }
                });
    }

    @Test
    public void collectorsAreExportedToTheConfiguredEndpointOnceLicensed() throws Exception {
        OtlpReceiver receiver = new OtlpReceiver();
        int interval = OtlpMetricComponent.OTLP_EXPORT_INTERVAL_MS;
        OtlpMetricComponent.OTLP_EXPORT_INTERVAL_MS = 200;
        SdkProvider sdk = new SdkProvider();
        OtlpMetricComponent otlp = new OtlpMetricComponent();
        // the licence as the stand-in licence service answers: no key, not found
        ILicense unlicensed = stub(ILicense.class, answers("getState", LicenseState.NOTFOUND));
        // Event Admin hands the SDK restart to the component's handler
        EventAdmin events = (EventAdmin) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { EventAdmin.class },
                (proxy, method, args) -> {
                    otlp.handleEvent((Event) args[0]);
                    return null;
                });
        IServer tomcat = stub(IServer.class, answers("getServer", Server.TOMCAT));
        scr(sdk, "bindLicense", unlicensed);
        scr(sdk, "bindEventAdmin", events);
        scr(sdk, "activate", context());
        scr(otlp, "bindSdkProvider", sdk);
        scr(otlp, "bindLicensing", unlicensed);
        scr(otlp, "bindConfig", stub(IConfiguration.class, answers("name", "tomcat1", "server.start.time", 1234L)));
        scr(otlp, "bindVersion", stub(IVersion.class, answers("getVersion", "9.1.0")));
        scr(otlp, "bindServerLookup", stub(IServerLookup.class, answers("getServer", tomcat)));
        scr(otlp, "bindHitCountService", stub(IHitCountService.class, answers()));
        scr(otlp, "bindCfStats", stub(IColdFusionServerStats.class, answers()));
        scr(otlp, "bindMachineInfo", new MachineInfoImpl());
        scr(otlp, "bindSessionProvider", stub(ISessionProvider.class, answers("getClientId", "client-1")));
        scr(otlp, "activate", context());
        try {
            // the plugin's SDK configuration names the receiver as the metrics endpoint
            SdkConfigResponse.Config metrics = new SdkConfigResponse.Config(SdkConfigResponse.DestinationType.CUSTOM,
                    SdkConfigResponse.DataFormat.OTLP, SdkConfigResponse.DataProtocol.HTTP, receiver.url(),
                    "X-Scope-OrgID=tenant-1", SdkConfigResponse.Compression.GZIP);
            Map<String, Object> config = answers(SdkConfigChangeEvent.CONFIG_PROPERTY_KEY,
                    new SdkConfigResponse("cfg-1", null, metrics, null));
            sdk.handleEvent(new Event(SdkConfigChangeEvent.EVENT_TOPIC, config));
            assertFalse("unlicensed, nothing is exported", receiver.awaitRequests(1, 1000));

            // the framework's call once the licence check passes
            sdk.licenseChanged(null, new License("KEY-7", LicenseState.ACTIVE, true));
            OtlpReceiver.Point up = null;
            long deadline = System.currentTimeMillis() + 15000;
            while (up == null && System.currentTimeMillis() < deadline) {
                receiver.awaitRequests(receiver.exports().size() + 1, 500);
                for (OtlpReceiver.Point point : receiver.points()) {
                    if (point.metric().equals("up")) {
                        up = point;
                    }
                }
            }
            assertNotNull("up exported: " + receiver.points(), up);
            assertEquals("gauge", up.type());
            assertEquals(1.0d, up.value(), 0.0d);
            assertEquals("1234", up.attributes().get("start_ts"));
            assertEquals("tenant-1", receiver.exports().get(0).header("X-Scope-OrgID"));
            assertEquals("gzip", receiver.exports().get(0).header("Content-Encoding"));
        } finally {
            scr(otlp, "deactivate", null);
            scr(sdk, "deactivate", null);
            OtlpMetricComponent.OTLP_EXPORT_INTERVAL_MS = interval;
            receiver.close();
        }
    }
}
