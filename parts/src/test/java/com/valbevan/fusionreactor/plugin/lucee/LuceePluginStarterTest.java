package com.valbevan.fusionreactor.plugin.lucee;

import static org.junit.Assert.assertEquals;

import com.valbevan.fusionreactor.osgi.fwh.common.IPluginStarter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The framework host hands LuceePluginStarter the fr-lucee-plugin bundle and itself as the starter; the Lucee
 * pointcut tells it to start when it sees a Lucee servlet: the bundle starts once both have happened, in either order,
 * and a start that fails is tried again on the next call.
 */
public class LuceePluginStarterTest {

    @Test
    public void bundleStartsOnceTheHostAndLuceeAreBothThere() {
        final List<Object> started = new ArrayList<Object>();
        final Object bundle = "fr-lucee-plugin";
        LuceePluginStarter.init(bundle, new IPluginStarter() {
            private boolean refused = true;

            @Override
            public void start(Object plugin) {
                if (refused) {
                    refused = false;
                    throw new IllegalStateException("the framework is not at its start level yet");
                }
                started.add(plugin);
            }
        });
        assertEquals("nothing starts before Lucee is seen", 0, started.size());

        LuceePluginStarter.start();
        assertEquals("the refused start is not counted", 0, started.size());
        LuceePluginStarter.start();
        LuceePluginStarter.start();
        assertEquals(1, started.size());
        assertEquals(bundle, started.get(0));

        // a framework host that comes up after Lucee was seen starts its bundle at once
        final Object later = "fr-lucee-plugin (restarted host)";
        LuceePluginStarter.init(later, new IPluginStarter() {
            @Override
            public void start(Object plugin) {
                started.add(plugin);
            }
        });
        assertEquals(2, started.size());
        assertEquals(later, started.get(1));
    }
}
