package com.valbevan.fusionreactor.agent.pointcuts.frameworks.fw1;

import static org.junit.Assert.assertEquals;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.agent.pointcuts.WovenLibrary;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.ServletFramework;
import com.valbevan.fusionreactor.agent.pointcuts.lucee.LuceeEngine;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/**
 * FW/1 on Lucee 5.3, woven by the agent: when framework/one.cfc (here a minimal one of the same path) runs one of its
 * do* functions, the request is named after the action in request.context (LuceeFw1TransactionName).
 */
public class LuceeFw1TransactionNameTest {

    @Test
    public void requestIsNamedInTheAgentJvm() throws Exception {
        LuceeEngine.runInAgentJvm(Hooks.class);
    }

    /**
     * Runs in the child JVM only.
     */
    public static class Hooks {

        @Test
        public void controllerCallNamesTheRequest() throws Exception {
            WovenLibrary.installAgent();
            LuceeEngine.weave(WovenLibrary.pointCutTransformer());
            Path work = Files.createTempDirectory("lucee");
            Path root = work.resolve("webroot");
            LuceeEngine.write(root, "framework/one.cfc", "component { function doController(cfc, method) { return arguments.method; } }");
            LuceeEngine.write(root, "index.cfm", "<cfset request.context = {action: \"orders.list\"}>"
                + "<cfoutput>#new framework.one().doController(\"main\", \"list\")#</cfoutput>");
            try (ServletFramework server = LuceeEngine.serve(root, work.resolve("lucee"))) {
                BaseTransaction request = server.get("/index.cfm", 200);
                assertEquals("orders.list", request.getTransactionName().getName());
                assertEquals(TransactionName.Source.FRAMEWORK, request.getTransactionName().getSource());
            } finally {
                WovenLibrary.uninstallAgent();
                LuceeEngine.delete(work);
            }
        }
    }
}
