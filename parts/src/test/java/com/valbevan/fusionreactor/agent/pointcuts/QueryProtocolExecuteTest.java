package com.valbevan.fusionreactor.agent.pointcuts;

import static org.junit.Assert.assertEquals;

import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;
import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.config.Configuration;
import com.valbevan.fusionreactor.core.FusionReactor;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The MongoDB Java driver 3.4 against a server older than 3.2 (wire version 3), which takes a find as a legacy query
 * (the driver's QueryProtocol) rather than a find command, woven by the agent's pointcut transformer: with query plans
 * on (mongo.explain.enable) the query is explained on the same database and the server's plan is a QueryPlan context
 * of the find's transaction, made in a web request. The driver runs in its own loader beside the 3.12 of the test class
 * path, against the loopback peer answering as a 3.0 server.
 */
public class QueryProtocolExecuteTest {

    static final String DRIVER = "org/mongodb/mongo-java-driver/3.4.3/mongo-java-driver-3.4.3.jar";

    @Test
    public void legacyQueryIsExplainedInTheAgentJvm() throws Exception {
        WovenLibrary.assumeIsolatedJars(DRIVER);
        WovenLibrary.runWithAgentApi(Hooks.class);
    }

    /**
     * Runs in the child JVM only.
     */
    public static class Hooks {

        @Test
        @SuppressWarnings("unchecked")
        public void planOfTheLegacyFindIsAContextOfTheFind() throws Exception {
            WovenLibrary.installAgent();
            Properties settings = new Properties();
            settings.setProperty("mongo.advanced.transactions.enabled", "true");
            settings.setProperty("mongo.explain.enable", "true");
            FusionReactor.configuration = new Configuration(settings, new File("reactor.conf"));
            FRAPI.setSharedMap(Collections.singletonMap("FRAPIImplFactory", new MongoCollectionImplPointCutTest.Hooks.FrapiFactory()));
            Class<?> application = MongoCollectionImplPointCutTest.InsertOneAndFind.class;
            try (MongoWirePeer peer = new MongoWirePeer(0);
                 URLClassLoader driver34 = WovenLibrary.ownResourcesFirst(WovenLibrary.isolatedJars(DRIVER), getClass().getClassLoader())) {
                ClassLoader loader = new WovenLibrary.WeavingLoader(driver34, new ClassFileTransformer[] {WovenLibrary.pointCutTransformer()},
                    "com.mongodb.", "org.bson.", application.getName());
                Callable<Object> insertAndFind = (Callable<Object>) loader.loadClass(application.getName()).getConstructor(int.class)
                    .newInstance(peer.server.getLocalPort());
                BaseTransaction request = new TrackedTransaction("WebRequest", true, true);
                Map<String, Object> found = (Map<String, Object>) insertAndFind.call();
                request.close();
                assertEquals("paid", found.get("state"));

                BaseTransaction find = null;
                for (BaseTransaction operation : request.getChildren("MongoDB")) {
                    find = "find".equals(operation.getSubFlavour()) ? operation : find;
                }
                Context plan = find.getContext("com.valbevan.fusionreactor.plugin.MongoQueryPlanContext");
                assertEquals("QueryPlan", plan.getName());
                Map<Object, Object> planner = (Map<Object, Object>) plan.getPayload().get("queryPlanner");
                assertEquals("shop.orders", planner.get("namespace"));
                assertEquals("{order=7}", String.valueOf(planner.get("parsedQuery")));
            } finally {
                FRAPI.setSharedMap(null);
                FusionReactor.configuration = null;
                WovenLibrary.uninstallAgent();
            }
        }
    }
}
