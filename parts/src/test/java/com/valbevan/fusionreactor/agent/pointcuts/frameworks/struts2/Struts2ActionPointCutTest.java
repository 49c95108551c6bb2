package com.valbevan.fusionreactor.agent.pointcuts.frameworks.struts2;

import static org.junit.Assert.assertEquals;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.agent.pointcuts.WovenLibrary;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.ServletFramework;

import com.opensymphony.xwork2.config.Configuration;
import com.opensymphony.xwork2.config.ConfigurationProvider;
import com.opensymphony.xwork2.config.entities.ActionConfig;
import com.opensymphony.xwork2.config.entities.PackageConfig;
import com.opensymphony.xwork2.config.entities.ResultConfig;
import com.opensymphony.xwork2.inject.ContainerBuilder;
import com.opensymphony.xwork2.util.location.LocatableProperties;

import java.lang.instrument.ClassFileTransformer;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Callable;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.apache.struts2.dispatcher.filter.StrutsPrepareAndExecuteFilter;
import org.apache.struts2.result.HttpHeaderResult;
import org.junit.Test;

/**
 * Struts 2 woven by the agent's pointcut transformer, running in a Jetty servlet container: a request to an action
 * names the container request after the action class and method (DefaultActionInvocation.invokeAction, then
 * executeResult), each a Struts2 sub-transaction described by them, the result code, namespace and action name.
 */
public class Struts2ActionPointCutTest {

    @Test
    public void actionNamesTheRequestInTheAgentJvm() throws Exception {
        WovenLibrary.runWithAgentApi(Hooks.class);
    }

    /**
     * Runs in the child JVM only.
     */
    public static class Hooks {

        @Test
        @SuppressWarnings("unchecked")
        public void invokedActionNamesTheRequest() throws Exception {
            WovenLibrary.installAgent();
            ClassLoader loader = new WovenLibrary.WeavingLoader(getClass().getClassLoader(), new ClassFileTransformer[] {
                WovenLibrary.pointCutTransformer()}, "org.apache.struts2.", "com.opensymphony.xwork2.", Struts2ActionPointCutTest.class.getName());
            Filter struts = ((Callable<Filter>) loader.loadClass(App.class.getName()).newInstance()).call();
            try (ServletFramework server = new ServletFramework(loader, struts, "/*")) {
                BaseTransaction request = server.get("/checkout.action", 204);

                String action = Struts2ActionPointCutTest.class.getName() + "$CheckoutAction";
                assertEquals(action + "#submit", request.getTransactionName().getName());
                assertEquals(TransactionName.Source.FRAMEWORK, request.getTransactionName().getSource());
                List<BaseTransaction> struts2 = request.getChildren("Struts2");
                assertEquals(2, struts2.size());
                assertEquals("Action", struts2.get(0).getSubFlavour());
                assertEquals(action + "#submit: success", struts2.get(0).getDescription());
                assertEquals("executeResult", struts2.get(1).getSubFlavour());
                assertEquals(action + "#submit NameSpace: / Action: checkout", struts2.get(1).getDescription());
            } finally {
                WovenLibrary.uninstallAgent();
            }
        }
    }

    /**
     * The web application: Struts' filter, configured by the provider below instead of a struts.xml.
     */
    public static class App implements Callable<Filter> {
        @Override
        public Filter call() {
            return new StrutsPrepareAndExecuteFilter() {
                @Override
                public void init(final FilterConfig config) throws ServletException {
                    super.init(new FilterConfig() {
                        @Override
                        public String getFilterName() {
                            return config.getFilterName();
                        }

                        @Override
                        public ServletContext getServletContext() {
                            return config.getServletContext();
                        }

                        @Override
                        public String getInitParameter(String name) {
                            return "configProviders".equals(name) ? ShopConfiguration.class.getName() : config.getInitParameter(name);
                        }

                        @Override
                        public Enumeration<String> getInitParameterNames() {
                            return java.util.Collections.enumeration(java.util.Collections.singleton("configProviders"));
                        }
                    });
                }
            };
        }
    }

    /**
     * One package holding the "checkout" action, whose "success" answers 204.
     */
    public static class ShopConfiguration implements ConfigurationProvider {
        private Configuration configuration;

        @Override
        public void init(Configuration configuration) {
            this.configuration = configuration;
        }

        @Override
        public void register(ContainerBuilder builder, LocatableProperties props) {
        }

        @Override
        public void loadPackages() {
            ActionConfig checkout = new ActionConfig.Builder("shop", "checkout", CheckoutAction.class.getName()).methodName("submit")
                .addResultConfig(new ResultConfig.Builder("success", HttpHeaderResult.class.getName()).addParam("status", "204").build())
                .build();
            configuration.addPackageConfig("shop", new PackageConfig.Builder("shop").namespace("").strictMethodInvocation(false)
                .addActionConfig("checkout", checkout).build());
        }

        @Override
        public boolean needsReload() {
            return false;
        }

        @Override
        public void destroy() {
        }
    }

    public static class CheckoutAction {
        public String submit() {
            return "success";
        }
    }
}
