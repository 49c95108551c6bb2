package com.valbevan.fusionreactor.agent.pointcuts.frameworks.grails;

import static org.junit.Assert.assertEquals;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.agent.pointcuts.WovenLibrary;

import groovy.lang.GroovyClassLoader;

import java.lang.instrument.ClassFileTransformer;
import java.net.URLClassLoader;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/**
 * Grails 3.3 woven by the agent's pointcut transformer, with Grails3ControllerPointCut turned on by its agent property:
 * Grails calls a controller's action through its GrailsControllerClass (DefaultGrailsControllerClass.invoke), which
 * makes a Grails "Action" transaction named Controller::action and names the request after it. Grails is not on the
 * test class path, so its jars are loaded from their own folder.
 */
public class Grails3ControllerPointCutTest {

    static final String[] JARS = {"org/grails/grails-core/3.3.18/grails-core-3.3.18.jar", "org/grails/grails-bootstrap/3.3.18/grails-bootstrap-3.3.18.jar",
        "org/grails/grails-datastore-core/6.1.12.RELEASE/grails-datastore-core-6.1.12.RELEASE.jar"};

    @Test
    public void controllerActionNamesTheRequestInTheAgentJvm() throws Exception {
        WovenLibrary.assumeIsolatedJars(JARS);
        WovenLibrary.runWithAgentApi(Hooks.class);
    }

    /**
     * Runs in the child JVM only.
     */
    public static class Hooks {

        @Test
        public void actionNamesTheRequest() throws Throwable {
            Properties properties = new Properties();
            properties.setProperty(Grails3ControllerPointCut.class.getName(), "true");
            WovenLibrary.installAgent();
            try (URLClassLoader grails = new URLClassLoader(WovenLibrary.isolatedJars(JARS), getClass().getClassLoader());
                 GroovyClassLoader application = new GroovyClassLoader(new WovenLibrary.WeavingLoader(grails, new ClassFileTransformer[] {
                     WovenLibrary.pointCutTransformer(properties)}, "org.grails.", "grails."))) {
                // a controller as Grails compiles it: its actions are public methods marked @grails.web.Action
                Class<?> controller = application.parseClass("class OrderController { @grails.web.Action def list() { 'orders' } }");
                Object controllerClass = application.loadClass("org.grails.core.DefaultGrailsControllerClass").getConstructor(Class.class)
                    .newInstance(controller);
                controllerClass.getClass().getMethod("initialize").invoke(controllerClass);

                BaseTransaction request = new TrackedTransaction("WebRequest", true, true);
                Object result = controllerClass.getClass().getMethod("invoke", Object.class, String.class)
                    .invoke(controllerClass, controller.newInstance(), "list");
                request.close();

                assertEquals("orders", result);
                assertEquals("OrderController::list", request.getTransactionName().getName());
                assertEquals(TransactionName.Source.FRAMEWORK, request.getTransactionName().getSource());
                List<BaseTransaction> actions = request.getChildren("Grails");
                assertEquals(1, actions.size());
                assertEquals("Action", actions.get(0).getSubFlavour());
                assertEquals("OrderController::list", actions.get(0).getDescription());
            } finally {
                WovenLibrary.uninstallAgent();
            }
        }
    }
}
