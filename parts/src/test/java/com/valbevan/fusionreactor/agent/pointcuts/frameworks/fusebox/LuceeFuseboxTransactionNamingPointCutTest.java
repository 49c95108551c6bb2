package com.valbevan.fusionreactor.agent.pointcuts.frameworks.fusebox;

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
 * Fusebox 5 on Lucee 5.3, woven by the agent: an application whose Application.cfc extends fusebox5.Application (here
 * a minimal one of the same path) names each request after the fuseaction in its URL when Lucee calls the framework's
 * onRequestStart (LuceeFuseboxTransactionNamingPointCut).
 */
public class LuceeFuseboxTransactionNamingPointCutTest {

    @Test
    public void requestIsNamedInTheAgentJvm() throws Exception {
        LuceeEngine.runInAgentJvm(Hooks.class);
    }

    /**
     * Runs in the child JVM only.
     */
    public static class Hooks {

        @Test
        public void fuseactionNamesTheRequest() throws Exception {
            WovenLibrary.installAgent();
            LuceeEngine.weave(WovenLibrary.pointCutTransformer());
            Path work = Files.createTempDirectory("lucee");
            Path root = work.resolve("webroot");
            LuceeEngine.write(root, "fusebox5/Application.cfc", "component { function onRequestStart(targetPage) { return true; } }");
            LuceeEngine.write(root, "Application.cfc", "component extends=\"fusebox5.Application\" { this.name = \"fuseshop\"; }");
            LuceeEngine.write(root, "index.cfm", "<cfoutput>#url.fuseaction#</cfoutput>");
            try (ServletFramework server = LuceeEngine.serve(root, work.resolve("lucee"))) {
                BaseTransaction request = server.get("/index.cfm?fuseaction=orders.list", 200);
                assertEquals("orders.list", request.getTransactionName().getName());
                assertEquals(TransactionName.Source.FRAMEWORK, request.getTransactionName().getSource());
            } finally {
                WovenLibrary.uninstallAgent();
                LuceeEngine.delete(work);
            }
        }
    }
}
