package com.valbevan.fusionreactor.agent.pointcuts.lucee;

import static org.junit.Assert.assertEquals;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.pointcuts.WovenLibrary;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.ServletFramework;

import java.mixins.fusionreactor.api.lucee.LuceeMailMixin;
import java.mixins.fusionreactor.api.lucee.LuceeSMTPClientMixin;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

/**
 * Lucee 5.3's cfmail tag, woven by the agent's mixin and pointcut transformers: a cfmail in a page is a CFMAIL child of
 * the page's request described by the tag's server, sender, recipient and subject (LuceeMailEndTagPointCut over
 * LuceeMailMixin and LuceeSMTPClientMixin). The mail goes to Lucee's spool; the port it names is held by a socket that
 * takes no connection, so nothing is delivered.
 */
public class LuceeMailEndTagPointCutTest {

    @Test
    public void cfmailIsTrackedInTheAgentJvm() throws Exception {
        LuceeEngine.runInAgentJvm(Hooks.class);
    }

    /**
     * Runs in the child JVM only.
     */
    public static class Hooks {

        @Test
        public void cfmailIsAChildOfTheRequest() throws Exception {
            WovenLibrary.installAgent();
            LuceeEngine.weave(WovenLibrary.mixinTransformer(LuceeMailMixin.class, LuceeSMTPClientMixin.class), WovenLibrary.pointCutTransformer());
            Path work = Files.createTempDirectory("lucee");
            Path root = work.resolve("webroot");
            try (ServerSocket smtp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                String server = "127.0.0.1:" + smtp.getLocalPort();
                LuceeEngine.write(root, "ship.cfm", "<cfmail to=\"buyer@example.com\" from=\"shop@example.com\" subject=\"Order 7 shipped\""
                    + " server=\"127.0.0.1\" port=\"" + smtp.getLocalPort() + "\" spoolenable=\"true\">Your order is on its way</cfmail>sent");
                try (ServletFramework shop = LuceeEngine.serve(root, work.resolve("lucee"))) {
                    BaseTransaction request = shop.get("/ship.cfm", 200);
                    List<BaseTransaction> mails = request.getChildren("CFMAIL");
                    assertEquals(1, mails.size());
                    assertEquals("send", mails.get(0).getSubFlavour());
                    assertEquals(" " + server + ", from: shop@example.com, to: buyer@example.com, subject: Order 7 shipped",
                        mails.get(0).getDescription());
                    assertEquals(server, mails.get(0).getInternalProperty("__txn_data_source"));
                }
            } finally {
                WovenLibrary.uninstallAgent();
                LuceeEngine.delete(work);
            }
        }
    }
}
