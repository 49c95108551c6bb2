package com.valbevan.fusionreactor.agent.pointcuts.lucee;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.TransactionFactoryImpl;
import com.valbevan.fusionreactor.agent.pointcuts.WovenLibrary;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.ServletFramework;

import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.lucee.LuceeHTTPMixin;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

/**
 * Lucee 5.3's cfhttp tag, woven by the agent's mixin and pointcut transformers: a cfhttp call in a page is a CFHTTP
 * child of the page's request, with the tag's method and URL (LuceeHTTPEndTagPointCut over LuceeHTTPMixin).
 */
public class LuceeHTTPEndTagPointCutTest {

    @Test
    public void cfhttpIsTrackedInTheAgentJvm() throws Exception {
        LuceeEngine.runInAgentJvm(Hooks.class);
    }

    /**
     * Runs in the child JVM only.
     */
    public static class Hooks {

        @Test
        public void cfhttpCallIsAChildOfTheRequest() throws Exception {
            WovenLibrary.installAgent();
            Management.setTransactionFactory(new TransactionFactoryImpl());
            LuceeEngine.weave(WovenLibrary.mixinTransformer(LuceeHTTPMixin.class), WovenLibrary.pointCutTransformer());
            HttpServer stock = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            stock.createContext("/stock", exchange -> {
                byte[] body = "12".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            stock.start();
            String target = "http://127.0.0.1:" + stock.getAddress().getPort() + "/stock?sku=7";
            Path work = Files.createTempDirectory("lucee");
            Path root = work.resolve("webroot");
            LuceeEngine.write(root, "stock.cfm", "<cfhttp url=\"" + target + "\" method=\"get\" result=\"res\"><cfoutput>#res.fileContent#</cfoutput>");
            try (ServletFramework server = LuceeEngine.serve(root, work.resolve("lucee"))) {
                BaseTransaction request = server.get("/stock.cfm", 200);
                List<BaseTransaction> calls = request.getChildren("CFHTTP");
                assertEquals(1, calls.size());
                assertEquals(target.substring(0, target.indexOf('?')), calls.get(0).getDescription());
                assertEquals("GET", calls.get(0).getSubFlavour());
                assertEquals("GET", calls.get(0).getProperties().get("method"));
                assertEquals("sku=7", calls.get(0).getProperties().get("QueryString"));
            } finally {
                stock.stop(0);
                Management.setTransactionFactory(null);
                WovenLibrary.uninstallAgent();
                LuceeEngine.delete(work);
            }
        }
    }
}
