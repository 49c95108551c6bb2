package com.valbevan.fusionreactor.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.valbevan.fusionreactor.mailer.IMailer;
import com.valbevan.fusionreactor.mailer.Mailer;
import com.valbevan.fusionreactor.osgi.fwh.BundleWrapper;
import com.valbevan.fusionreactor.plugin.amf.AMFPlugin;
import com.valbevan.fusionreactor.plugin.impl.PluginManager;
import com.valbevan.fusionreactor.plugin.security.Role;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import javax.mail.internet.MimeMessage;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Version;
import com.valbevan.fusionreactor.api.impl.FRAPIImpl;
import com.valbevan.fusionreactor.commands.ec.FEnterpriseContent;
import com.valbevan.fusionreactor.commands.fhtml.FHtml;
import com.valbevan.fusionreactor.config.Configuration;
import com.valbevan.fusionreactor.config.ConfigurationHandler;
import com.valbevan.fusionreactor.core.CoreTestSupport;
import com.valbevan.fusionreactor.core.CoreTestSupport.RunningRequest;
import com.valbevan.fusionreactor.core.CoreTestSupport.WebCore;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.PageMetrics;
import com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException;
import com.valbevan.fusionreactor.core.security.User;
import com.valbevan.fusionreactor.core.universalProcessor.ResponseProxy;
import com.valbevan.fusionreactor.event.FusionRequestCompletedEvent;
import com.valbevan.fusionreactor.event.FusionRequestStartedEvent;
import com.valbevan.fusionreactor.fac.rest.RestProcessor;
import com.valbevan.fusionreactor.metrics.LocalMetricsFactory;
import com.valbevan.fusionreactor.nanohttpd.Response;
import com.valbevan.fusionreactor.nanohttpd.RestrictedNanoHTTPD;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The web UI's operation pages, each called as UniversalCommandProcessor calls it once a request
 * has passed the licence and login checks: reset, log and FAC settings, longest requests, the
 * graph pages, redirect, default home page, trace, the debug console, notifications, the
 * enterprise dashboard (refused: the instance is not licensed for enterprise use) and the REST
 * processor.
 */
public class OperationsPagesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private WebCore core;
    private User administrator;
    private boolean savedMetricsActive;

    @Before
    public void startCore() throws Exception {
        savedMetricsActive = PageMetrics.active;
        Properties settings = new Properties();
        settings.setProperty("metrics.active", "true");
        settings.setProperty("rest.enabled", RestProcessor.REST_LOCAL_NOAUTH);
        core = new WebCore(tmp.newFolder("instance"), "admin-pw", settings);
        administrator = FusionReactor.userManager.getUser("Administrator");
    }

    @After
    public void stopCore() {
        PageMetrics.active = savedMetricsActive;
        if (core != null) {
            core.close();
        }
    }

    @Test
    public void operationPagesShowTheCoresStateAndTheRequestsRunThroughIt() throws Exception {
        // reset reads the configuration file again and applies it
        File conf = FusionReactor.configuration.getFile();
        Configuration edited = ConfigurationHandler.load(conf);
        edited.setValue("request.history", "77");
        ConfigurationHandler.save(edited, conf);
        assertEquals("FR Reset...<br/>..done<br/>", run(new FReset(), administrator, new Object[] {}));
        assertEquals(77, FusionReactor.configuration.getIntValue("request.history"));
        assertTrue("metrics.active starts the page metrics", PageMetrics.active);

        String logSettings = page("logSettings");
        assertTrue(logSettings, logSettings.contains("<input name='fac__archive__retention__value' id='fac__archive__retention__value' type='text' value='31'"));
        assertTrue(page("facSettings").contains("FusionAnalytics Connector Mode:"));
        assertTrue(page("facTargets").contains("<table id='targetsTable' width='100%' cellspacing='0' cellpadding='2' border='0' class='tableContent'><tr class='tableHeader'><td>None Defined</td></tr></table>"));

        // the debug console streams the requests of its client as they start
        final ConsoleClient console = new ConsoleClient();
        final FDebug debug = new FDebug();
        debug.configure(FusionReactor.configuration, new Properties(), params("scope", "own"), administrator);
        Thread consoleThread = new Thread("debug console") {
            public void run() {
                try {
                    debug.doCommand(new Object[] { console, InetAddress.getLoopbackAddress() });
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        consoleThread.start();
        console.await("FusionReactor Debugger ready - run your request now.");
        RunningRequest app = CoreTestSupport.startRequest(true);
        FusionRequestStartedEvent started = new FusionRequestStartedEvent(app.request, "test");
        FusionReactor.dispatch(started);
        app.stop();
        console.await("Request Started:</font></b> http://127.0.0.1/app/slow");
        console.gone = true;
        FusionReactor.dispatch(new FusionRequestCompletedEvent(app.request, "test", started.getClientAddress()));
        consoleThread.join(10000);
        assertFalse("the console ends when its client has gone", consoleThread.isAlive());
        String longest = run(new FMetrics(), administrator, new Object[] { LocalMetricsFactory.getInstance().generate(false) }, "mode", "longest");
        assertTrue(longest, longest.contains("http://127.0.0.1/app/slow"));

        String load = run(new FRequestLoad(), administrator, null);
        assertTrue(load.contains("Request Activity Graph"));
        assertTrue(load.contains("There are not yet enough data points stored in order to display a graph."));
        assertTrue(run(new FJDBCTime(), administrator, null).contains("JDBC"));

        // redirect: the hash of the administrator's password hash and the location lets the user in
        String location = "http://127.0.0.1:8088/fusionreactor/";
        Response redirected = RestrictedNanoHTTPD.generateNewResponse();
        run(new FRedirect(), null, new Object[] { InetAddress.getLoopbackAddress(), redirected }, "location", location,
                "hash", FusionReactor.md5(administrator.getPasswordHash() + location));
        assertEquals("301 Moved Permanently", redirected.status);
        assertEquals("http://127.0.0.1:8088/fusionreactor/fhtml", redirected.header.getProperty("Location"));
        assertTrue(redirected.header.getProperty("Set-Cookie").startsWith(FusionReactor.getCookieName() + "=Administrator:"));
        Response refused = RestrictedNanoHTTPD.generateNewResponse();
        run(new FRedirect(), null, new Object[] { InetAddress.getLoopbackAddress(), refused }, "location", location, "hash", "0");
        assertEquals("403 Forbidden", refused.status);

        // default home page: the main frameset opens it
        assertEquals("true", run(new FSetDefaultHomepage(), administrator, new Object[] {}, "homepageUrl", "/fusionreactor/fhistory"));
        assertTrue(page("main").contains("<frame src=\"/fusionreactor/fhistory\" name=\"content\">"));

        String trace = run(new FTrace(), administrator, new Object[] { FusionReactor.requestMap }, "id", "-2");
        assertTrue(trace.contains("document.location=\"/fusionreactor/ftrace?id=-2\";}"));
        assertTrue(trace.contains(Thread.currentThread().getName()));

        // notifications
        FRAPIImpl api = new FRAPIImpl();
        long id = api.registerNotification("Disk nearly full", "The archive disk is 97% full.", (short) 1);
        try {
            String notifications = page("notifications");
            assertTrue(notifications.contains("Disk nearly full"));
        } finally {
            api.deregisterNotification(id);
        }

        FEnterpriseContent dashboard = new FEnterpriseContent();
        assertEquals("This version of FusionReactor is not licensed for enterprise use", run(dashboard, administrator, new Object[] {}));
        assertEquals("text/plain", dashboard.getMimeType());

        ByteArrayOutputStream client = new ByteArrayOutputStream();
        new RestProcessor("/fusionreactor/frest", "GET", new Properties(), new Properties(), new ResponseProxy(client),
                InetAddress.getLoopbackAddress()).process();
        assertTrue(client.toString("UTF-8").startsWith("HTTP/1.0 200 OK\r\n"));
        assertTrue(client.toString("UTF-8").endsWith("\r\n\r\nFRAM uitest " + FusionReactor.getVersionString()));
    }

    @Test
    public void mailAndPluginPages() throws Exception {
        // the test e-mail and the log e-mail go to the server the mail settings name
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            Configuration config = FusionReactor.configuration;
            config.setValue("crashprotection.email.server", "127.0.0.1:" + smtp.getSmtp().getPort());
            config.setValue("crashprotection.email.address.from", "reactor@example.test");
            config.setValue("crashprotection.email.address.to", "ops@example.test");
            FusionReactor.signalConfigurationChange(false);
            core.registry.put(IMailer.class.getName(), new Mailer());

            String sent = run(new FSendEmail(), administrator, new Object[] {}, "return", "/fusionreactor/fhtml?mode=testEmail");
            assertTrue(sent.contains("<meta http-equiv=\"refresh\" content=\"0;URL=/fusionreactor/fhtml?mode=testEmail\">"));
            assertTrue(page("sendLogEmail").contains("A report has been generated and mailed."));
            assertTrue(smtp.waitForIncomingEmail(10000, 2));
            MimeMessage[] mails = smtp.getReceivedMessages();
            assertEquals("FusionReactor Test Email", mails[0].getSubject());
            assertEquals("ops@example.test", mails[0].getAllRecipients()[0].toString());
            assertTrue(GreenMailUtil.getBody(mails[0]).contains("Hello, this is FusionReactor at uitest."));
            assertEquals("reactor@example.test", mails[1].getFrom()[0].toString());
        } finally {
            smtp.stop();
        }

        // a plugin of the framework, registered with the plugin manager as the OSGi plugin manager does
        final Bundle bundle = bundle(7, "fr-amf-plugin", "AMF Plugin");
        final Bundle system = bundle(0, "org.apache.felix.framework", "Apache Felix Framework");
        final BundleContext context = FusionReactor.bundleContext;
        FusionReactor.bundleContext = (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { BundleContext.class }, new InvocationHandler() {
                    public Object invoke(Object self, Method m, Object[] a) throws Throwable {
                        if (m.getName().equals("getBundles")) {
                            return new Bundle[] { system, bundle };
                        }
                        if (m.getName().equals("getBundle") && a != null) {
                            return ((Long) a[0]).longValue() == 0 ? system : bundle;
                        }
                        return m.invoke(context, a);
                    }
                });
        AMFPlugin plugin = new AMFPlugin();
        PluginManager manager = PluginManager.instance();
        manager.startPlugin(manager.register(plugin, plugin.getClass().getClassLoader(), "file:amf.jar", new BundleWrapper(bundle, 5, null, "file:amf.jar")));
        try {
            String status = run(new FPluginStatus(), administrator, null);
            assertTrue(status, status.contains("AMF Plugin"));
            assertTrue(status.contains("?mode=pluginConfig&pid=fr-amf-plugin"));
            String all = run(new FPluginSystemStatus(), administrator, null);
            assertTrue(all, all.contains("Apache Felix Framework"));
            assertTrue(all.contains("AMF Plugin"));
            String config = page("pluginConfig", "pid", "fr-amf-plugin");
            assertTrue(config, config.contains("Plugin | AMF Plugin | Configuration"));
            assertTrue(config.contains("Buffer Size (bytes)"));
            String badSize = page("pluginConfig", "pid", "fr-amf-plugin", "a", "commit", "amf.buffersize", "12");
            assertTrue(badSize, badSize.contains("<li><b>Buffer Size (bytes)</b>: Buffer size must be greater than 1024"));
            FPluginRedir redir = new FPluginRedir();
            redir.configure(FusionReactor.configuration, new Properties(), new Properties(), administrator, "GET", "/fr-no-such-plugin/page");
            redir.doCommand(null);
            assertEquals("<b>404:  The plugin which originated this call could not be located.</b>", redir.getReturnPage());
        } finally {
            manager.deregister(plugin, null);
        }
    }

    @Test
    public void anObserverMayNotSendMail() throws Exception {
        try {
            run(new FSendEmail(), FusionReactor.userManager.getUser("Observer"), new Object[] {}, "to", "ops@example.test");
            fail("an observer may not send mail");
        } catch (InsufficientPrivilegeException expected) {
        }
    }

    @Test
    public void onlyAnAdministratorMayConfigureAnotherInstance() throws Exception {
        FusionReactor.configuration.setValue("install_location", tmp.getRoot().getPath());
        try {
            run(new FConfigureRemotely(), new User("operator", FusionReactor.md5("pw"), Role.InstanceAdministrator, null),
                    new Object[] {}, "friName", "other", "password", "new-pw");
            fail("an instance administrator may not configure another instance");
        } catch (InsufficientPrivilegeException expected) {
        }
    }

    /** An active bundle with its manifest headers, as the framework gives it. */
    private static Bundle bundle(final long id, final String symbolicName, final String name) {
        final Hashtable<String, String> headers = new Hashtable<String, String>();
        headers.put(Constants.BUNDLE_SYMBOLICNAME, symbolicName);
        headers.put(Constants.BUNDLE_NAME, name);
        headers.put(Constants.BUNDLE_VERSION, "1.0.0");
        return (Bundle) Proxy.newProxyInstance(OperationsPagesTest.class.getClassLoader(), new Class<?>[] { Bundle.class },
                new InvocationHandler() {
                    public Object invoke(Object self, Method m, Object[] a) {
                        String n = m.getName();
                        if (n.equals("getHeaders")) {
                            return headers;
                        } else if (n.equals("getSymbolicName")) {
                            return symbolicName;
                        } else if (n.equals("getVersion")) {
                            return new Version("1.0.0");
                        } else if (n.equals("getState")) {
                            return Bundle.ACTIVE;
                        } else if (n.equals("getBundleId")) {
                            return id;
                        } else if (n.equals("getLocation")) {
                            return "file:" + symbolicName + ".jar";
                        } else if (n.equals("hashCode")) {
                            return (int) id;
                        } else if (n.equals("equals")) {
                            return self == a[0];
                        } else if (n.equals("toString")) {
                            return symbolicName;
                        }
                        return null;
                    }
                });
    }

    /** fhtml?mode=MODE for the Administrator, as the command processor runs it. */
    private String page(String mode, String... more) throws Exception {
        String[] params = new String[more.length + 2];
        params[0] = "mode";
        params[1] = mode;
        System.arraycopy(more, 0, params, 2, more.length);
        return run(new FHtml("/fusionreactor/fhtml"), administrator, new Object[] { RestrictedNanoHTTPD.generateNewResponse() }, params);
    }

    private static String run(AbstractCommand command, User user, Object[] args, String... params) throws Exception {
        command.configure(FusionReactor.configuration, new Properties(), params(params), user);
        command.doCommand(args);
        return command.getReturnPage();
    }

    private static Properties params(String... params) {
        Properties p = new Properties();
        for (int i = 0; i < params.length; i += 2) {
            p.setProperty(params[i], params[i + 1]);
        }
        return p;
    }

    /** The browser on the other end of the debug console's stream; once gone, writes fail. */
    private static final class ConsoleClient extends OutputStream {
        private final StringBuffer received = new StringBuffer();
        volatile boolean gone;

        public void write(int b) throws IOException {
            if (gone) {
                throw new IOException("the client has gone");
            }
            received.append((char) b);
        }

        void await(String text) throws InterruptedException {
            long deadline = System.currentTimeMillis() + 10000;
            while (received.indexOf(text) < 0) {
                assertTrue(received.toString(), System.currentTimeMillis() < deadline);
                Thread.sleep(10);
            }
        }
    }
}
