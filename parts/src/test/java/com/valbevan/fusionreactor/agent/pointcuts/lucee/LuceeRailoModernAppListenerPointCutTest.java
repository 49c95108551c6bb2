package com.valbevan.fusionreactor.agent.pointcuts.lucee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.agent.pointcuts.WovenLibrary;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.ServletFramework;
import com.valbevan.fusionreactor.osgi.ISessionTrackerProvider;
import com.valbevan.fusionreactor.plugin.SessionTracker;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/**
 * Lucee 5.3 as the servlet engine, woven by the agent: a request to a .cfm page through Lucee's CFMLServlet is named
 * after the page's folder and file by the application listener's onRequest (LuceeRailoModernAppListenerPointCut),
 * the application after Application.cfc's or the cfapplication tag's name (RailoLuceeSetApplicationNamePointCut); the
 * memory session a request opens is counted for its application (RailoLuceeSessionCreatedPointCut), and its end, when
 * Lucee's scope cleaner expires it, too (RailoLuceeSessionDestroyedPointCut).
 */
public class LuceeRailoModernAppListenerPointCutTest {

    @Test
    public void cfmRequestIsNamedAndItsSessionCountedInTheAgentJvm() throws Exception {
        LuceeEngine.runInAgentJvm(Hooks.class);
    }

    /**
     * Runs in the child JVM only.
     */
    public static class Hooks {

        @Test
        public void pageNamesTheRequestAndSessionsAreCounted() throws Throwable {
            WovenLibrary.installAgent();
            LuceeEngine.weave(WovenLibrary.pointCutTransformer());
            Path work = Files.createTempDirectory("lucee");
            Path root = work.resolve("webroot");
            LuceeEngine.write(root, "desk/Application.cfc", "component { this.name = \"orderDesk\"; this.sessionManagement = true;"
                + " this.sessionTimeout = createTimeSpan(0, 0, 0, 1); }");
            LuceeEngine.write(root, "legacy/report.cfm", "<cfapplication name=\"reports\"><cfoutput>report</cfoutput>");
            LuceeEngine.write(root, "desk/orders/list.cfm", "<cfset session.basket = 3><cfoutput>#session.basket# orders</cfoutput>");
            // the scope cleaner Lucee's controller thread runs each minute, run now from a page of another application
            LuceeEngine.write(root, "ops/Application.cfc", "component { this.name = \"ops\"; this.sessionManagement = false; }");
            LuceeEngine.write(root, "ops/sweep.cfm", "<cfset getPageContext().getCFMLFactory().getScopeContext().clearUnused()>");
            try (ServletFramework server = LuceeEngine.serve(root, work.resolve("lucee"))) {
                BaseTransaction request = server.get("/legacy/report.cfm", 200);
                assertEquals("legacy/report.cfm", request.getTransactionName().getName());
                assertEquals("reports", request.getApplicationName().getName());

                request = server.get("/desk/orders/list.cfm", 200);
                assertEquals("orders/list.cfm", request.getTransactionName().getName());
                assertEquals(TransactionName.Source.CFM, request.getTransactionName().getSource());
                assertEquals("orderDesk", request.getApplicationName().getName());

                ISessionTrackerProvider sessions = SessionTracker.getInstance();
                sessions.capture();
                assertEquals(1, sessions.getTotalCount("/orderDesk"));
                assertEquals(1, sessions.getActive("/orderDesk"));

                long deadline = System.currentTimeMillis() + 30000;
                do {
                    assertTrue("the session ended", System.currentTimeMillis() < deadline);
                    server.get("/ops/sweep.cfm", 200);
                    sessions.capture();
                } while (sessions.getActive("/orderDesk") != 0);
                assertEquals(1, sessions.getTotalCount("/orderDesk"));
            } finally {
                WovenLibrary.uninstallAgent();
                LuceeEngine.delete(work);
            }
        }
    }
}
