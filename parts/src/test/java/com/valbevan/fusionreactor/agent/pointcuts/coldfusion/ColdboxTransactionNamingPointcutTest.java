package com.valbevan.fusionreactor.agent.pointcuts.coldfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.agent.pointcuts.WovenLibrary;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.fw1.CompiledCfmlClass;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * ColdBox on ColdFusion (not served): ColdFusion calls a ColdBox event handler's functions through the private invoker
 * it compiles for EventHandler.cfc, a class of the default package named cfEventHandler2ecfc&lt;hash&gt;$func_PRIVATEINVOKER
 * whose runFunction gets the local scope (holding _TARGETACTION, the handler) first and the call's arguments fourth.
 * Made from PrivateInvoker (CompiledCfmlClass) and woven by the agent's pointcut transformer, a call names the request
 * after the request collection's event, after the routed URL when the call renders data, else after the handler's file
 * and method, skipping onRequestStart (ColdboxTransactionNamingPointcut).
 */
public class ColdboxTransactionNamingPointcutTest {

    @Test
    public void handlerCallsNameTheRequestInTheAgentJvm() throws Exception {
        WovenLibrary.runWithAgentApi(Hooks.class);
    }

    /**
     * Runs in the child JVM only.
     */
    public static class Hooks {
        private Method run;
        private Object invoker;

        @Test
        public void eventRoutedUrlOrHandlerMethodNamesTheRequest() throws Exception {
            WovenLibrary.installAgent();
            try {
                Class<?> privateInvoker = CompiledCfmlClass.define("cfEventHandler2ecfc1718063547$func_PRIVATEINVOKER", PrivateInvoker.class,
                    WovenLibrary.pointCutTransformer());
                run = privateInvoker.getMethod("runFunction", Map.class, Object.class, Object.class, Map.class);
                invoker = privateInvoker.newInstance();

                BaseTransaction request = new TrackedTransaction("WebRequest", true, true);
                call("list", collection("orders.list", null));
                request.close();
                assertEquals("orders.list", request.getTransactionName().getName());
                assertEquals(TransactionName.Source.FRAMEWORK, request.getTransactionName().getSource());

                request = new TrackedTransaction("WebRequest", true, true);
                Map<String, Object> prc = new HashMap<String, Object>();
                prc.put("cbox_renderdata", new HashMap<String, Object>());
                prc.put("currentRoutedURL", "api/orders/7/");
                call("show", collection("api:orders.show", prc));
                request.close();
                assertEquals("api/orders/7/", request.getTransactionName().getName());

                request = new TrackedTransaction("WebRequest", true, true);
                call("onRequestStart", new HashMap<String, Object>());
                assertNotEquals("/handlers/Orders.cfc#onRequestStart", request.getTransactionName().getName());
                call("list", new HashMap<String, Object>());
                request.close();
                assertEquals("/handlers/Orders.cfc#list", request.getTransactionName().getName());
                assertEquals(TransactionName.Source.CFM, request.getTransactionName().getSource());
            } finally {
                WovenLibrary.uninstallAgent();
            }
        }

        private void call(String method, Map<String, Object> argCollection) throws Exception {
            Map<String, Object> localScope = new HashMap<String, Object>();
            localScope.put("_TARGETACTION", new Handler("/srv/shop/", "/srv/shop/handlers/Orders.cfc"));
            Map<String, Object> arguments = new HashMap<String, Object>();
            arguments.put("METHOD", method);
            arguments.put("ARGCOLLECTION", argCollection);
            run.invoke(invoker, localScope, null, null, arguments);
        }

        private static Map<String, Object> collection(String event, Map<String, Object> prc) {
            Map<String, Object> rc = new HashMap<String, Object>();
            rc.put("event", event);
            Map<String, Object> argCollection = new HashMap<String, Object>();
            argCollection.put("RC", rc);
            argCollection.put("PRC", prc);
            return argCollection;
        }
    }

    /**
     * The shape of ColdFusion's compiled private invoker (runFunction(LocalScope, Object instance, CFPage,
     * ArgumentCollection); the pointcut reads the two scopes, maps).
     */
    public static class PrivateInvoker {
        public Object runFunction(Map<?, ?> localScope, Object instance, Object parentPage, Map<?, ?> arguments) {
            return arguments.get("METHOD");
        }
    }

    /**
     * The handler component the local scope names as _TARGETACTION, with the paths the pointcut reads.
     */
    static class Handler {
        final String appPath;
        final String pagePath;

        Handler(String appPath, String pagePath) {
            this.appPath = appPath;
            this.pagePath = pagePath;
        }
    }
}
