package com.valbevan.fusionreactor.agent.pointcuts.frameworks.coldbox.cbelasticsearch;

import static org.junit.Assert.assertEquals;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.TransactionFactoryImpl;
import com.valbevan.fusionreactor.agent.pointcuts.WovenLibrary;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.ServletFramework;
import com.valbevan.fusionreactor.agent.pointcuts.lucee.LuceeEngine;

import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.lucee.LuceeComponentImplMixin;
import java.mixins.fusionreactor.api.lucee.LuceeComponentScopeShadowMixin;
import java.mixins.fusionreactor.api.lucee.LuceeStructImplMixin;
import java.mixins.fusionreactor.api.lucee.LuceeUDFImplMixin;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

/**
 * cbElasticsearch on Lucee 5.3, woven by the agent's mixin and pointcut transformers: a search through its
 * HyperClient is an Elasticsearch child of the request named after the client function (HyperClientPointCut); the
 * transaction passes from the client's node pool to the request it makes (HyperPoolPointCut) and to that request's
 * response (HyperRequestPointCut), whose status and URL describe it (HyperResponsePointCut). The components are
 * minimal ones of the same mappings, paths and shapes; nothing is sent.
 */
public class HyperClientPointCutTest {

    @Test
    public void searchIsTrackedInTheAgentJvm() throws Exception {
        LuceeEngine.runInAgentJvm(Hooks.class);
    }

    /**
     * Runs in the child JVM only.
     */
    public static class Hooks {

        @Test
        public void searchIsAnElasticsearchChildOfTheRequest() throws Exception {
            WovenLibrary.installAgent();
            Management.setTransactionFactory(new TransactionFactoryImpl());
            LuceeEngine.weave(WovenLibrary.mixinTransformer(LuceeUDFImplMixin.class, LuceeComponentImplMixin.class,
                LuceeComponentScopeShadowMixin.class, LuceeStructImplMixin.class), WovenLibrary.pointCutTransformer());
            Path work = Files.createTempDirectory("lucee");
            Path root = work.resolve("webroot");
            LuceeEngine.write(root, "Application.cfc", "component { this.name = \"search\"; variables.here = getDirectoryFromPath(getCurrentTemplatePath());"
                + " this.mappings[\"/cbElasticsearch\"] = here & \"modules/cbelasticsearch\"; this.mappings[\"/hyper\"] = here & \"modules/hyper\"; }");
            LuceeEngine.write(root, "modules/cbelasticsearch/models/io/HyperClient.cfc", "component { variables.nodePool = new cbElasticsearch.models.io.HyperPool();"
                + " function executeSearch(required index) { var response = variables.nodePool.newRequest()"
                + ".setUrl(\"http://localhost:9200/\" & arguments.index & \"/_search\").send(); response.isRedirect(); return response.getStatusCode(); } }");
            LuceeEngine.write(root, "modules/cbelasticsearch/models/io/HyperPool.cfc", "component { function newRequest() { return new hyper.models.HyperRequest(); } }");
            LuceeEngine.write(root, "modules/hyper/models/HyperRequest.cfc", "component { variables.bodyFormat = \"json\"; variables.body = '{\"query\":{}}';"
                + " function setUrl(required address) { variables.url = arguments.address; return this; }"
                + " function send() { return new hyper.models.HyperResponse(this, 200); } }");
            LuceeEngine.write(root, "modules/hyper/models/HyperResponse.cfc", "component { function init(request, statusCode) {"
                + " variables.request = arguments.request; variables.statusCode = arguments.statusCode; return this; }"
                + " function isRedirect() { return false; } function getStatusCode() { return variables.statusCode; } }");
            LuceeEngine.write(root, "search.cfm", "<cfoutput>#new cbElasticsearch.models.io.HyperClient().executeSearch(\"orders\")#</cfoutput>");
            try (ServletFramework server = LuceeEngine.serve(root, work.resolve("lucee"))) {
                BaseTransaction request = server.get("/search.cfm", 200);
                List<BaseTransaction> searches = request.getChildren("Elasticsearch");
                assertEquals(1, searches.size());
                assertEquals("executeSearch", searches.get(0).getSubFlavour());
                assertEquals("executeSearch: orders", searches.get(0).getDescription());
                assertEquals(200, searches.get(0).getProperties().get("StatusCode"));
                assertEquals("localhost", searches.get(0).getInternalProperty("__txn_data_source"));
            } finally {
                Management.setTransactionFactory(null);
                WovenLibrary.uninstallAgent();
                LuceeEngine.delete(work);
            }
        }
    }
}
