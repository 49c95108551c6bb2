package com.valbevan.fusionreactor.agent.pointcuts.frameworks.fw1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.agent.pointcuts.WovenLibrary;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * FW/1 on ColdFusion (not served): ColdFusion compiles the doController function of framework/one.cfc into a class of
 * the default package named cfone2ecfc&lt;hash&gt;$funcDOCONTROLLER, whose runFunction gets the call's arguments as its
 * fourth parameter. Made from ControllerFunction (CompiledCfmlClass) and woven by the agent's pointcut transformer, a
 * controller call names the request section.item from its TUPLE (Fw1TransactionName); the before and after calls
 * leave the name alone.
 */
public class Fw1TransactionNameTest {

    @Test
    public void doControllerNamesTheRequestInTheAgentJvm() throws Exception {
        WovenLibrary.runWithAgentApi(Hooks.class);
    }

    /**
     * Runs in the child JVM only.
     */
    public static class Hooks {

        @Test
        public void sectionAndItemNameTheRequest() throws Exception {
            WovenLibrary.installAgent();
            try {
                Class<?> doController = CompiledCfmlClass.define("cfone2ecfc1392750519$funcDOCONTROLLER", ControllerFunction.class,
                    WovenLibrary.pointCutTransformer());
                Method run = doController.getMethod("runFunction", Object.class, Object.class, Object.class, Map.class);
                Object function = doController.newInstance();

                BaseTransaction request = new TrackedTransaction("WebRequest", true, true);
                run.invoke(function, null, null, null, arguments("before", "admin", "audit"));
                assertNotEquals("admin.audit", request.getTransactionName().getName());
                run.invoke(function, null, null, null, arguments("list", "orders", "list"));
                run.invoke(function, null, null, null, arguments("after", "admin", "audit"));
                request.close();

                assertEquals("orders.list", request.getTransactionName().getName());
                assertEquals(TransactionName.Source.FRAMEWORK, request.getTransactionName().getSource());
            } finally {
                WovenLibrary.uninstallAgent();
            }
        }

        private static Map<String, Object> arguments(String method, String section, String item) {
            Map<String, Object> tuple = new HashMap<String, Object>();
            tuple.put("SECTION", section);
            tuple.put("ITEM", item);
            Map<String, Object> arguments = new HashMap<String, Object>();
            arguments.put("METHOD", method);
            arguments.put("TUPLE", tuple);
            return arguments;
        }
    }

    /**
     * The shape of ColdFusion's compiled doController function (runFunction(LocalScope, Object instance, CFPage,
     * ArgumentCollection); the pointcut reads only the arguments, a map).
     */
    public static class ControllerFunction {
        public Object runFunction(Object localScope, Object instance, Object parentPage, Map<?, ?> arguments) {
            return arguments.get("METHOD");
        }
    }
}
