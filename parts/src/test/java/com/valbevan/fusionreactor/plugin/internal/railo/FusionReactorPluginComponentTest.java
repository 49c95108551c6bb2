package com.valbevan.fusionreactor.plugin.internal.railo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.agent.transformer.railo.RailoLinePerformanceTransformer;
import com.valbevan.fusionreactor.plugin.railo.RailoLinePerformanceInstrumentation;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.List;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

import railo.loader.engine.CFMLEngineFactory;

/**
 * The Railo plugin, as the framework runs it once it is licensed: it stores its default (line tracking off), and
 * switching line tracking on from its configuration page adds the line performance transformer to the JVM and
 * restarts the Railo engine so the CFML pages are compiled again with it; switching it off removes it again, and a
 * framework shutdown does not restart the engine.
 */
public class FusionReactorPluginComponentTest {

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(FusionReactorPluginComponentTest.class.getClassLoader(), new Class<?>[] {type}, handler);
    }

    @Test
    public void lineTrackingSwitchesTheTransformerAndRestartsRailo() throws Throwable {
        // what the agent does when the Railo servlet filter first runs
        final List<String> instrumentation = new ArrayList<String>();
        ClassFileTransformer transformer = new RailoLinePerformanceTransformer();
        RailoLinePerformanceInstrumentation.setClassLoader(CFMLEngineFactory.class.getClassLoader());
        RailoLinePerformanceInstrumentation.createInstance(proxy(Instrumentation.class, (p, m, a) -> {
            instrumentation.add(m.getName() + (a[0] == transformer ? "" : " other"));
            return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
        }), transformer);
        RailoLinePerformanceInstrumentation.getInstance().isShuttingDown(false);

        final Dictionary<?, ?>[] stored = new Dictionary<?, ?>[1];
        Configuration configuration = proxy(Configuration.class, (p, m, a) -> {
            if (m.getName().equals("update")) {
                stored[0] = (Dictionary<?, ?>) a[0];
            }
            return m.getName().equals("getProperties") ? stored[0] : null;
        });
        FusionReactorPluginComponent component = new FusionReactorPluginComponent();
        component.bindLogService(proxy(LogService.class, (p, m, a) -> null));
        component.bindConfAdmin(proxy(ConfigurationAdmin.class, (p, m, a) -> configuration));
        final int[] bundleState = {Bundle.ACTIVE};
        Bundle systemBundle = proxy(Bundle.class, (p, m, a) -> m.getName().equals("getState") ? bundleState[0] : null);
        BundleContext bundleContext = proxy(BundleContext.class, (p, m, a) -> m.getName().equals("getBundle") ? systemBundle : null);
        ComponentContext context = proxy(ComponentContext.class, (p, m, a) -> bundleContext);
        int restarts = CFMLEngineFactory.getFactory().getRestarts();

        component.activate(context);
        component.init(null);
        assertEquals("off by default", "false", stored[0].get("active"));
        assertTrue(instrumentation.toString(), instrumentation.isEmpty());

        assertTrue(component.configure(Collections.singletonMap(FusionReactorPluginComponent.KEY_RAILO_LINE_PERFORMANCE_TRACKING,
            "true")).isEmpty());
        assertEquals("true", stored[0].get("active"));
        assertEquals("[removeTransformer, addTransformer]", instrumentation.toString());
        assertEquals(restarts + 1, CFMLEngineFactory.getFactory().getRestarts());
        component.configure(Collections.singletonMap(FusionReactorPluginComponent.KEY_RAILO_LINE_PERFORMANCE_TRACKING, "true"));
        assertEquals("no change, no restart", restarts + 1, CFMLEngineFactory.getFactory().getRestarts());

        component.configure(Collections.singletonMap(FusionReactorPluginComponent.KEY_RAILO_LINE_PERFORMANCE_TRACKING, "false"));
        assertEquals("false", stored[0].get("active"));
        assertEquals("[removeTransformer, addTransformer, removeTransformer]", instrumentation.toString());
        assertEquals(restarts + 2, CFMLEngineFactory.getFactory().getRestarts());

        // switched on again, then the whole framework stops: the transformer goes, Railo is not restarted
        component.configure(Collections.singletonMap(FusionReactorPluginComponent.KEY_RAILO_LINE_PERFORMANCE_TRACKING, "true"));
        bundleState[0] = Bundle.STOPPING;
        component.deactivate(context);
        assertEquals("removeTransformer", instrumentation.get(instrumentation.size() - 1));
        assertEquals(restarts + 3, CFMLEngineFactory.getFactory().getRestarts());
    }
}
