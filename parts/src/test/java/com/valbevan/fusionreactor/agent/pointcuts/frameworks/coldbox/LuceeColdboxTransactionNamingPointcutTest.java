package com.valbevan.fusionreactor.agent.pointcuts.frameworks.coldbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.agent.pointcuts.WovenLibrary;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.ServletFramework;
import com.valbevan.fusionreactor.agent.pointcuts.lucee.LuceeEngine;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/**
 * ColdBox on Lucee 5.3, woven by the agent: when a handler action runs through the _privateInvoker of ColdBox's
 * EventHandler.cfc (here a minimal one of the same path and shape), the request is named after the event in the
 * request collection (LuceeColdboxTransactionNamingPointcut); when ColdBox's Bootstrap.cfc handles an error the page
 * caught through its processException, the request records that error (ColdboxProcessExceptionPointcut).
 */
public class LuceeColdboxTransactionNamingPointcutTest {

    @Test
    public void requestIsNamedInTheAgentJvm() throws Exception {
        LuceeEngine.runInAgentJvm(Hooks.class);
    }

    /**
     * Runs in the child JVM only.
     */
    public static class Hooks {

        @Test
        public void handlerEventNamesTheRequestAndProcessedErrorsAreRecorded() throws Exception {
            WovenLibrary.installAgent();
            LuceeEngine.weave(WovenLibrary.pointCutTransformer());
            Path work = Files.createTempDirectory("lucee");
            Path root = work.resolve("webroot");
            LuceeEngine.write(root, "coldbox/system/EventHandler.cfc", "component { function _privateInvoker(required method, required argCollection) {"
                + " return invoke(this, arguments.method, arguments.argCollection); } }");
            LuceeEngine.write(root, "handlers/Orders.cfc", "component extends=\"coldbox.system.EventHandler\" { function list(event, rc, prc) { return \"orders\"; } }");
            LuceeEngine.write(root, "index.cfm", "<cfset rc = {event: \"orders.list\"}>"
                + "<cfoutput>#new handlers.Orders()._privateInvoker(\"list\", {event: \"\", rc: rc, prc: {}})#</cfoutput>");
            // Lucee compiles the functions of a component into udfCall1 (the first ten), udfCall2 (the next ten)...;
            // ColdBox's Bootstrap.cfc has processException among its second ten
            StringBuilder bootstrap = new StringBuilder("component {");
            for (int i = 1; i <= 10; i++) {
                bootstrap.append(" function step").append(i).append("() { return ").append(i).append("; }");
            }
            LuceeEngine.write(root, "coldbox/system/Bootstrap.cfc", bootstrap.append(" function processException(required exception) { return \"500\"; } }").toString());
            LuceeEngine.write(root, "error.cfm", "<cftry><cfthrow message=\"order service down\">"
                + "<cfcatch><cfoutput>#new coldbox.system.Bootstrap().processException(cfcatch)#</cfoutput></cfcatch></cftry>");
            try (ServletFramework server = LuceeEngine.serve(root, work.resolve("lucee"))) {
                BaseTransaction request = server.get("/index.cfm", 200);
                assertEquals("orders.list", request.getTransactionName().getName());
                assertEquals(TransactionName.Source.FRAMEWORK, request.getTransactionName().getSource());
                assertNull(request.getTrappedThrowable());

                request = server.get("/error.cfm", 200);
                assertEquals("order service down", request.getTrappedThrowable().getMessage());
            } finally {
                WovenLibrary.uninstallAgent();
                LuceeEngine.delete(work);
            }
        }
    }
}
