package com.valbevan.fusionreactor.agent.pointcuts.frameworks.coldfusion;

import static org.junit.Assert.assertEquals;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.agent.pointcuts.WovenLibrary;

import java.lang.instrument.ClassFileTransformer;
import java.util.concurrent.Callable;

import org.junit.Test;

import coldfusion.filter.ApplicationFilter;
import coldfusion.filter.FusionContext;

/**
 * ColdFusion's application filter (the stand-in in stubs/) woven by the agent's pointcut transformer: a CFM request
 * through ApplicationFilter.invoke names the running request after its page, relative to the application's root
 * (ColdFusionTransactionNamingPointcut).
 */
public class ColdFusionTransactionNamingPointcutTest {

    @Test
    public void applicationFilterNamesTheRequestInTheAgentJvm() throws Exception {
        WovenLibrary.runWithAgentApi(Hooks.class);
    }

    /**
     * Runs in the child JVM only.
     */
    public static class Hooks {

        @Test
        @SuppressWarnings("unchecked")
        public void pageNamesTheRequest() throws Exception {
            WovenLibrary.installAgent();
            try {
                ClassLoader loader = new WovenLibrary.WeavingLoader(getClass().getClassLoader(), new ClassFileTransformer[] {
                    WovenLibrary.pointCutTransformer()}, "coldfusion.", Page.class.getName());
                Callable<Void> page = (Callable<Void>) loader.loadClass(Page.class.getName()).newInstance();

                BaseTransaction request = new TrackedTransaction("WebRequest", true, true);
                page.call();
                request.close();

                assertEquals("/admin/orders/list.cfm", request.getTransactionName().getName());
                assertEquals(TransactionName.Source.CFM, request.getTransactionName().getSource());
            } finally {
                WovenLibrary.uninstallAgent();
            }
        }
    }

    /**
     * The server's call for one CFM request, loaded with the woven filter.
     */
    public static class Page implements Callable<Void> {
        @Override
        public Void call() throws Exception {
            try {
                new ApplicationFilter().invoke(new FusionContext("/srv/shop/admin/orders/list.cfm", "/srv/shop/"));
            } catch (Throwable t) {
                throw new Exception(t);
            }
            return null;
        }
    }
}
