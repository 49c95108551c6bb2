package com.valbevan.fusionreactor.agent.pointcuts.frameworks.fusebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.agent.pointcuts.WovenLibrary;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.fw1.CompiledCfmlClass;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/**
 * Fusebox on ColdFusion (not served): ColdFusion compiles the onRequest function of an Application.cfc into a class of
 * the default package named cfApplication2ecfc&lt;hash&gt;$funcONREQUEST, whose _factor2 gets, third, an object whose
 * parentPage holds the page's ATTRIBUTES scope. Made from OnRequestFunction (CompiledCfmlClass) and woven by the
 * agent's pointcut transformer, the call names the request after the fuseaction in the attributes
 * (FuseboxTransactionNamingPointCut); attributes without one leave the name alone. The pointcut reads these objects
 * by field name only (parentPage/ATTRIBUTES/value), so plain holders of those fields stand for them.
 */
public class FuseboxTransactionNamingPointCutTest {

    @Test
    public void onRequestNamesTheRequestInTheAgentJvm() throws Exception {
        WovenLibrary.runWithAgentApi(Hooks.class);
    }

    /**
     * Runs in the child JVM only.
     */
    public static class Hooks {

        @Test
        public void fuseactionNamesTheRequest() throws Exception {
            WovenLibrary.installAgent();
            try {
                Class<?> onRequest = CompiledCfmlClass.define("cfApplication2ecfc1020764934$funcONREQUEST", OnRequestFunction.class,
                    WovenLibrary.pointCutTransformer());
                Method factor = onRequest.getMethod("_factor2", Object.class, Object.class, Object.class);
                Object function = onRequest.newInstance();

                BaseTransaction request = new TrackedTransaction("WebRequest", true, true);
                factor.invoke(function, null, null, frame(Collections.<String, Object>singletonMap("circuit", "orders")));
                assertNotEquals(TransactionName.Source.FRAMEWORK, request.getTransactionName().getSource());
                factor.invoke(function, null, null, frame(Collections.<String, Object>singletonMap("fuseaction", "orders.list")));
                request.close();

                assertEquals("orders.list", request.getTransactionName().getName());
                assertEquals(TransactionName.Source.FRAMEWORK, request.getTransactionName().getSource());
            } finally {
                WovenLibrary.uninstallAgent();
            }
        }

        private static Frame frame(Map<String, Object> attributes) {
            Frame frame = new Frame();
            frame.parentPage = new Page();
            frame.parentPage.ATTRIBUTES = new Scope();
            frame.parentPage.ATTRIBUTES.value = attributes;
            return frame;
        }
    }

    /**
     * The shape of ColdFusion's compiled onRequest function, as far as the pointcut reads it.
     */
    public static class OnRequestFunction {
        public Object _factor2(Object localScope, Object instance, Object frame) {
            return null;
        }
    }

    static class Frame {
        Page parentPage;
    }

    static class Page {
        Scope ATTRIBUTES;
    }

    static class Scope {
        Map<String, Object> value;
    }
}
