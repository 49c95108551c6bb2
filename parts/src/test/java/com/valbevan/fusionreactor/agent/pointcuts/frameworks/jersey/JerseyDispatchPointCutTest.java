package com.valbevan.fusionreactor.agent.pointcuts.frameworks.jersey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.agent.pointcuts.WovenLibrary;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.ServletFramework;

import java.lang.instrument.ClassFileTransformer;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.servlet.Servlet;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.junit.Test;

/**
 * Jersey 2 woven by the agent's pointcut transformer, running in a Jetty servlet container: a request dispatched to a
 * resource method is a Jersey sub-transaction that names the container request after the resource method. The
 * Jersey 2 dispatch pointcut is off by default; the agent properties turn it on by its class name.
 */
public class JerseyDispatchPointCutTest {

    @Test
    public void dispatchNamesTheRequestInTheAgentJvm() throws Exception {
        WovenLibrary.runWithAgentApi(Hooks.class);
    }

    /**
     * Runs in the child JVM only.
     */
    public static class Hooks {

        @Test
        @SuppressWarnings("unchecked")
        public void resourceMethodNamesTheRequest() throws Exception {
            WovenLibrary.installAgent();
            Properties agentProperties = new Properties();
            agentProperties.setProperty(GrizzlyRequestDispatcherDispatchMethodPointcut.class.getName(), "true");
            ClassLoader loader = new WovenLibrary.WeavingLoader(getClass().getClassLoader(), new ClassFileTransformer[] {
                WovenLibrary.pointCutTransformer(agentProperties)}, "org.glassfish.jersey.", JerseyDispatchPointCutTest.class.getName());
            Servlet container = ((Callable<Servlet>) loader.loadClass(App.class.getName()).newInstance()).call();
            try (ServletFramework server = new ServletFramework(loader, container, "/api/*")) {
                BaseTransaction request = server.get("/api/orders/7?verbose=true", 200);

                assertEquals(OrderResource.class.getName() + ".show(String,boolean)", request.getTransactionName().getName());
                assertEquals(TransactionName.Source.FRAMEWORK, request.getTransactionName().getSource());
                List<BaseTransaction> jersey = request.getChildren("Jersey");
                assertEquals(1, jersey.size());
                BaseTransaction dispatch = jersey.get(0);
                assertTrue(dispatch.isFinished());
                assertEquals("GET", dispatch.getSubFlavour());
                assertEquals(server.url("/api/orders/7"), dispatch.getDescription());
                assertEquals("show", dispatch.getProperty("methodName"));
            } finally {
                WovenLibrary.uninstallAgent();
            }
        }
    }

    /**
     * The web application: Jersey's servlet over one resource class.
     */
    public static class App implements Callable<Servlet> {
        @Override
        public Servlet call() {
            return new ServletContainer(new ResourceConfig(OrderResource.class));
        }
    }

    @Path("/orders")
    public static class OrderResource {
        @GET
        @Path("/{id}")
        public String show(@PathParam("id") String id, @QueryParam("verbose") boolean verbose) {
            return "order " + id;
        }
    }
}
