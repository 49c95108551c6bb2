package com.valbevan.fusionreactor.agent.pointcuts.frameworks.vaadin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.agent.pointcuts.WovenLibrary;

import java.lang.instrument.ClassFileTransformer;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Servlet;

import com.vaadin.navigator.Navigator;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinServlet;
import com.vaadin.ui.Button;
import com.vaadin.ui.UI;

import org.junit.Test;

/**
 * Vaadin 7 woven by the agent's pointcut transformer, in a Jetty servlet container: the navigation a UI's first
 * request makes (Navigator.navigateTo) and a button click the client posts are Vaadin sub-transactions that name
 * the container request "UI::state" and "listener::caption" (NavigatorPointCut, ClickListenerPointCut, both off by
 * default and turned on by their class names in the agent properties).
 */
public class VaadinPointCutTest {

    @Test
    public void navigationAndClickNameTheRequestInTheAgentJvm() throws Exception {
        WovenLibrary.runWithAgentApi(Hooks.class);
    }

    /**
     * Runs in the child JVM only.
     */
    public static class Hooks {

        @Test
        @SuppressWarnings("unchecked")
        public void navigationAndClickNameTheRequest() throws Exception {
            WovenLibrary.installAgent();
            Properties agentProperties = new Properties();
            agentProperties.setProperty(NavigatorPointCut.class.getName(), "true");
            agentProperties.setProperty(ClickListenerPointCut.class.getName(), "true");
            // the application's click listener is a class of this test, whose package the default class exclusions
            // (com/valbevan/fusionreactor/...) keep from every pointcut
            agentProperties.setProperty("defaultclassexclusions", "false");
            ClassLoader loader = new WovenLibrary.WeavingLoader(getClass().getClassLoader(), new ClassFileTransformer[] {
                WovenLibrary.pointCutTransformer(agentProperties)}, "com.vaadin.", VaadinPointCutTest.class.getName());
            Servlet servlet = ((Callable<Servlet>) loader.loadClass(App.class.getName()).newInstance()).call();
            try (WebApp app = new WebApp(loader, servlet, "/*", Collections.singletonMap("UI", ShopUI.class.getName()), null, null)) {
                // the client's first post builds the UI, whose navigator goes to the state of the page's fragment
                BaseTransaction init = app.send("/?v-browserDetails=1&theme=valo&v-appId=shop&v-sh=800&v-sw=1200&v-wn=shop-0"
                    + "&v-loc=http%3A%2F%2F127.0.0.1%2Fshop%2F%23!orders", "application/x-www-form-urlencoded", "", 200);
                assertEquals("ShopUI::orders", init.getTransactionName().getName());
                assertEquals(TransactionName.Source.FRAMEWORK, init.getTransactionName().getSource());
                List<BaseTransaction> vaadin = init.getChildren("Vaadin");
                assertEquals(1, vaadin.size());
                assertEquals("View", vaadin.get(0).getSubFlavour());
                assertEquals("ShopUI::orders", vaadin.get(0).getDescription());
                assertTrue(vaadin.get(0).isFinished());

                // the client posts the click of the view's button (its connector named in the UI's first answer)
                Matcher button = Pattern.compile("\\\\\"(\\d+)\\\\\":\\{[^{}]*\\\\\"caption\\\\\":\\\\\"Save\\\\\"").matcher(app.body());
                assertTrue(app.body(), button.find());
                String click = "{\"csrfToken\":\"" + csrfToken(app.body()) + "\",\"rpc\":[[\"" + button.group(1)
                    + "\",\"com.vaadin.shared.ui.button.ButtonServerRpc\",\"click\",[{\"button\":\"LEFT\",\"clientX\":5,\"clientY\":5,"
                    + "\"altKey\":false,\"ctrlKey\":false,\"metaKey\":false,\"shiftKey\":false,\"type\":8,\"relativeX\":5,\"relativeY\":5}]]],"
                    + "\"syncId\":0,\"clientId\":0}";
                BaseTransaction clicked = app.send("/UIDL/?v-uiId=0", "application/json; charset=UTF-8", click, 200);
                // the listener's class name up to its last '$' (an anonymous class in OrdersView), then the caption
                assertEquals("VaadinPointCutTest$OrdersView::Save", clicked.getTransactionName().getName());
                vaadin = clicked.getChildren("Vaadin");
                assertEquals(1, vaadin.size());
                assertEquals("Event", vaadin.get(0).getSubFlavour());
                assertTrue("the listener ran: " + app.body(), app.body().contains("Saved"));
            } finally {
                WovenLibrary.uninstallAgent();
            }
        }

        private static String csrfToken(String initResponse) {
            Matcher token = Pattern.compile("Vaadin-Security-Key\\\\\":\\\\\"([^\\\\]+)").matcher(initResponse);
            assertTrue(initResponse, token.find());
            return token.group(1);
        }
    }

    /**
     * The web application: Vaadin's servlet, which builds the UI named by its "UI" parameter.
     */
    public static class App implements Callable<Servlet> {
        @Override
        public Servlet call() {
            return new VaadinServlet();
        }
    }

    /**
     * The UI: a navigator over one view.
     */
    public static class ShopUI extends UI {
        @Override
        protected void init(VaadinRequest request) {
            Navigator navigator = new Navigator(this, this);
            navigator.addView("orders", OrdersView.class);
        }
    }

    /**
     * A view that is one button.
     */
    public static class OrdersView extends Button implements View {
        public OrdersView() {
            super("Save");
            addClickListener(new Button.ClickListener() {
                @Override
                public void buttonClick(ClickEvent event) {
                    event.getButton().setCaption("Saved");
                }
            });
        }

        @Override
        public void enter(ViewChangeListener.ViewChangeEvent event) {
        }
    }
}
