package com.valbevan.fusionreactor.agent.pointcuts.frameworks.jsf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.agent.pointcuts.WovenLibrary;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.vaadin.WebApp;

import java.lang.instrument.ClassFileTransformer;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.faces.webapp.FacesServlet;
import javax.servlet.Servlet;

import org.apache.myfaces.webapp.StartupServletContextListener;
import org.junit.Test;

/**
 * JSF (MyFaces 2.2) woven by the agent's pointcut transformer, in a Jetty servlet container: rendering a page that
 * reads a managed bean's property is a JSF "Bean" sub-transaction described "Bean::property" (BeanResolverPointCut),
 * and a command button posted is a JSF "Action" sub-transaction that names the request after the button's action
 * expression (ActionListenerPointCut). Both pointcuts are off by default; the agent properties turn them on by their
 * class names.
 */
public class JsfPointCutTest {

    @Test
    public void beanAndActionAreRecordedInTheAgentJvm() throws Exception {
        WovenLibrary.runWithAgentApi(Hooks.class);
    }

    /**
     * Runs in the child JVM only.
     */
    public static class Hooks {

        @Test
        @SuppressWarnings("unchecked")
        public void beanAndActionAreRecorded() throws Exception {
            Path web = Files.createTempDirectory("fr-jsf");
            Files.createDirectories(web.resolve("WEB-INF"));
            // MyFaces reads the faces servlet's mapping from the deployment descriptor
            Files.write(web.resolve("WEB-INF/web.xml"), ("<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\"><servlet>"
                + "<servlet-name>faces</servlet-name><servlet-class>javax.faces.webapp.FacesServlet</servlet-class></servlet>"
                + "<servlet-mapping><servlet-name>faces</servlet-name><url-pattern>*.xhtml</url-pattern></servlet-mapping></web-app>").getBytes("UTF-8"));
            Files.write(web.resolve("WEB-INF/faces-config.xml"), ("<faces-config xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"2.2\">"
                + "<managed-bean><managed-bean-name>orderBean</managed-bean-name><managed-bean-class>" + OrderBean.class.getName()
                + "</managed-bean-class><managed-bean-scope>request</managed-bean-scope></managed-bean></faces-config>").getBytes("UTF-8"));
            Files.write(web.resolve("orders.xhtml"), ("<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:h=\"http://xmlns.jcp.org/jsf/html\">"
                + "<h:head/><h:body><h:outputText id=\"total\" value=\"#{orderBean.total}\"/>"
                + "<h:form id=\"order\"><h:commandButton id=\"save\" value=\"Save\" action=\"#{orderBean.save}\"/></h:form>"
                + "</h:body></html>").getBytes("UTF-8"));
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("org.apache.myfaces.EXPRESSION_FACTORY", "com.sun.el.ExpressionFactoryImpl");
            parameters.put("javax.faces.PROJECT_STAGE", "Production");
            // no JSP engine runs here (the JSP 2.1 API on the class path has no factory): MyFaces' initializer for a
            // container without JSP 2.1, which takes the expression factory named above
            parameters.put("org.apache.myfaces.FACES_INITIALIZER", "org.apache.myfaces.webapp.Jsp20FacesInitializer");

            WovenLibrary.installAgent();
            Properties agentProperties = new Properties();
            agentProperties.setProperty(BeanResolverPointCut.class.getName(), "true");
            agentProperties.setProperty(ActionListenerPointCut.class.getName(), "true");
            ClassLoader loader = new WovenLibrary.WeavingLoader(getClass().getClassLoader(), new ClassFileTransformer[] {
                WovenLibrary.pointCutTransformer(agentProperties)}, "javax.faces.", "org.apache.myfaces.", JsfPointCutTest.class.getName());
            Object[] app = ((Callable<Object[]>) loader.loadClass(App.class.getName()).newInstance()).call();
            try (WebApp server = new WebApp(loader, (Servlet) app[0], "*.xhtml", parameters, web, (EventListener) app[1])) {
                BaseTransaction page = server.send("/orders.xhtml", null, null, 200);
                assertTrue(server.body(), server.body().contains("42"));
                assertEquals("[OrderBean::total]", descriptions(page, "Bean").toString());

                Matcher viewState = Pattern.compile("name=\"javax.faces.ViewState\"[^>]*value=\"([^\"]+)\"").matcher(server.body());
                assertTrue(server.body(), viewState.find());
                BaseTransaction action = server.send("/orders.xhtml", "application/x-www-form-urlencoded",
                    "order_SUBMIT=1&order%3Asave=Save&javax.faces.ViewState=" + URLEncoder.encode(viewState.group(1), "UTF-8"), 200);
                assertEquals("#{orderBean.save}", action.getTransactionName().getName());
                assertEquals(TransactionName.Source.FRAMEWORK, action.getTransactionName().getSource());
                assertEquals("[#{orderBean.save}]", descriptions(action, "Action").toString());
                assertEquals("save", action.getChildren("JSF").stream().filter(t -> "Action".equals(t.getSubFlavour())).findFirst().get()
                    .getProperty("source"));
                assertTrue(server.body(), server.body().contains("saved"));
            } finally {
                WovenLibrary.uninstallAgent();
                try (Stream<Path> files = Files.walk(web)) {
                    for (Path file : (Iterable<Path>) files.sorted(Collections.reverseOrder())::iterator) {
                        Files.delete(file);
                    }
                }
            }
        }

        private static List<String> descriptions(BaseTransaction request, String subFlavour) {
            List<String> descriptions = new ArrayList<String>();
            for (BaseTransaction jsf : request.getChildren("JSF")) {
                if (subFlavour.equals(jsf.getSubFlavour())) {
                    assertTrue(jsf.isFinished());
                    descriptions.add(jsf.getDescription());
                }
            }
            return descriptions;
        }
    }

    /**
     * The web application: the faces servlet and the listener that starts MyFaces.
     */
    public static class App implements Callable<Object[]> {
        @Override
        public Object[] call() {
            return new Object[] {new FacesServlet(), new StartupServletContextListener()};
        }
    }

    /**
     * The page's managed bean.
     */
    public static class OrderBean {
        private String total = "42";

        public String getTotal() {
            return total;
        }

        public String save() {
            total = "saved";
            return null;
        }
    }
}
