package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.datapack;

import static org.junit.Assert.assertEquals;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.sdk.SdkProvider;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.EventHandler;

/**
 * The tracker component reads the user's custom series patterns when it activates.
 */
public class GlobalMetricsTrackerTest {

    @Rule
    public TemporaryFolder instance = new TemporaryFolder();

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, final Object answer) {
        return (T) Proxy.newProxyInstance(GlobalMetricsTrackerTest.class.getClassLoader(), new Class<?>[] { type },
                (p, method, args) -> method.getReturnType() == List.class ? Collections.emptyList()
                        : method.getReturnType().isInstance(answer) ? answer : null);
    }

    @Test
    public void anInvalidCustomPatternLineDoesNotStopActivation() throws Exception {
        Files.write(new File(instance.getRoot(), "custom_series.txt").toPath(),
                "custom/(unclosed\ncustom/orders/.*\n".getBytes(StandardCharsets.UTF_8));
        final List<Object> registered = new ArrayList<Object>();
        ComponentContext context = (ComponentContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ComponentContext.class, BundleContext.class, Bundle.class }, (p, method, args) -> {
                    if (method.getName().equals("registerService")) {
                        registered.add(args[0]);
                        return null;
                    }
                    return method.getName().equals("getBundleContext") || method.getName().equals("getBundle") ? p : null;
                });
        GlobalMetricsTrackerComponent tracker = new GlobalMetricsTrackerComponent();
        tracker.bindMetroService(proxy(IMetroService.class, proxy(IMetro.class, null)));
        tracker.bindConfiguration(proxy(IConfiguration.class, instance.getRoot().getPath()));
        tracker.bindSdkProvider(new SdkProvider());
        tracker.activate(context);
        assertEquals("the event handler is registered", Collections.<Object>singletonList(EventHandler.class), registered);
    }
}
