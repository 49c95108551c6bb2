package com.valbevan.fusionreactor.agent.pointcuts.frameworks.spring;

import static org.junit.Assert.assertEquals;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.agent.pointcuts.WovenLibrary;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.ServletFramework;

import java.lang.instrument.ClassFileTransformer;
import java.util.List;
import java.util.concurrent.Callable;

import javax.servlet.Servlet;

import org.junit.Test;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.support.GenericWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.mvc.ParameterizableViewController;

/**
 * Spring MVC 5.3 woven by the agent's pointcut transformer, running in a Jetty servlet container: a request mapped to
 * an annotated controller method names the container request after the method (RequestMappingHandlerAdapter), and a
 * request handled by a Controller-interface handler is a Spring sub-transaction described by its class (Controller).
 */
public class SpringMvcPointCutTest {

    @Test
    public void requestsThroughTheDispatcherServletAreNamedInTheAgentJvm() throws Exception {
        WovenLibrary.runWithAgentApi(Hooks.class);
    }

    /**
     * Runs in the child JVM only.
     */
    public static class Hooks {

        @Test
        @SuppressWarnings("unchecked")
        public void handlerMethodNamesTheRequestAndAControllerIsDescribed() throws Exception {
            WovenLibrary.installAgent();
            ClassLoader loader = new WovenLibrary.WeavingLoader(getClass().getClassLoader(), new ClassFileTransformer[] {
                WovenLibrary.pointCutTransformer()}, "org.springframework.", SpringMvcPointCutTest.class.getName());
            Servlet dispatcher = ((Callable<Servlet>) loader.loadClass(App.class.getName()).newInstance()).call();
            try (ServletFramework server = new ServletFramework(loader, dispatcher, "/")) {
                BaseTransaction request = server.get("/orders/7", 200);
                assertEquals("showOrder", request.getTransactionName().getName());
                assertEquals(TransactionName.Source.FRAMEWORK, request.getTransactionName().getSource());
                List<BaseTransaction> spring = request.getChildren("Spring");
                assertEquals(1, spring.size());
                assertEquals("RequestMapping", spring.get(0).getSubFlavour());
                assertEquals("OrderController#showOrder", spring.get(0).getDescription());

                request = server.get("/legacy", 204);
                spring = request.getChildren("Spring");
                assertEquals(1, spring.size());
                assertEquals("ParameterizableViewController#handleRequest", spring.get(0).getDescription());
            } finally {
                WovenLibrary.uninstallAgent();
            }
        }
    }

    /**
     * The web application: a DispatcherServlet over an annotated controller and a Controller bean mapped by its name.
     */
    public static class App implements Callable<Servlet> {
        @Override
        public Servlet call() {
            GenericWebApplicationContext context = new GenericWebApplicationContext();
            context.registerBean(OrderController.class);
            context.registerBean("/legacy", ParameterizableViewController.class, () -> {
                ParameterizableViewController legacy = new ParameterizableViewController();
                legacy.setStatusCode(HttpStatus.NO_CONTENT);
                return legacy;
            });
            return new DispatcherServlet(context);
        }
    }

    @Controller
    public static class OrderController {
        @GetMapping("/orders/{id}")
        @ResponseBody
        public String showOrder(@PathVariable("id") String id) {
            return "order " + id;
        }
    }
}
