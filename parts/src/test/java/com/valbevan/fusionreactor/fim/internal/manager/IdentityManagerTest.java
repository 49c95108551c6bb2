package com.valbevan.fusionreactor.fim.internal.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.valbevan.fusionreactor.core.CoreTestSupport.scr;
import static com.valbevan.fusionreactor.core.CoreTestSupport.service;

import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.config.Configuration;
import com.valbevan.fusionreactor.config.ConfigurationHandler;
import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.config.convention.Encoder;
import com.valbevan.fusionreactor.config.osgi.ConfigurationService;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.core.CoreTestSupport;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.fim.api.IFederatedIdentityProvider;
import com.valbevan.fusionreactor.fim.legacy.LoginPage;
import com.valbevan.fusionreactor.fim.legacy.LogoutPage;
import com.valbevan.fusionreactor.fim.legacy.RolePasswordFimProvider;
import com.valbevan.fusionreactor.fim.legacy.support.AuthenticationTimer;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.security.IUser;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.plugin.ux.IPageContributor;
import com.valbevan.fusionreactor.security.internal.UserManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Identity management: the manager picks the role/password provider registered in the framework; its login page logs a
 * role in against the core's user manager (the roles and their password hashes in reactor.conf), its logout page ends
 * the session, and its configuration changes a password under the password rules. The licence is the refusing
 * stand-in's: a login succeeds and is sent on to the licence page.
 */
public class IdentityManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final CoreTestSupport.ServiceRegistry registry = new CoreTestSupport.ServiceRegistry();
    private final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());
    private Configuration savedConfiguration;
    private File confFile;
    private UserManager users;
    private FederatedIdentityManagerImpl manager;
    private RolePasswordFimProvider rolePassword;

    @Before
    public void startIdentityManagement() throws Exception {
        // a fresh JVM has no login failures recorded (other tests may have left some)
        Field timers = AuthenticationTimer.class.getDeclaredField("timers");
        timers.setAccessible(true);
        ((Map<?, ?>) timers.get(null)).clear();

        File html = tmp.newFolder("html");
        confFile = new File(tmp.getRoot(), "conf/reactor.conf");
        Properties p = new Properties();
        p.setProperty("active", "true");
        p.setProperty("version", "4");
        p.setProperty("text", "initial");
        p.setProperty("html_path", html.getPath());
        p.setProperty("name", "Tomcat1");
        p.setProperty("secret", "instance-secret");
        p.setProperty("user.0", "Administrator,administrator," + Encoder.md5("admin-pw"));
        p.setProperty("user.1", "Manager,instanceadministrator," + Encoder.md5("manager-pw"));
        p.setProperty("user.2", "Observer,observer,D495655882F9D46F63A4F23FEACB0C09");
        ConfigurationHandler.save(new Configuration(p, confFile), confFile);
        savedConfiguration = FusionReactor.configuration;
        FusionReactor.configuration = ConfigurationHandler.load(confFile);
        Map<String, Object> core = new HashMap<String, Object>();
        EventAdmin eventAdmin = service(EventAdmin.class, (m, a) -> events.add((Event) a[0]));
        core.put(EventAdmin.class.getName(), eventAdmin);
        ConfigurationService.register(CoreTestSupport.bundleContext(core));
        IConfiguration configuration = (IConfiguration) core.get(IConfiguration.class.getName());

        BundleContext bundleContext = registry.bundleContext();
        ComponentContext cc = service(ComponentContext.class, (m, a) -> m.equals("getBundleContext") ? bundleContext : null);
        IODLicenseService licence = service(IODLicenseService.class, (m, a) -> null); // the refusing stand-in's answers
        registry.register(IODLicenseService.class, licence, new Hashtable<String, Object>());
        IFusionLoggerService log = service(IFusionLoggerService.class, (m, a) -> null);

        users = new UserManager();
        scr(users, "bindConfiguration", configuration);
        scr(users, "bindEventAdmin", eventAdmin);
        scr(users, "activate", cc);
        registry.register(com.valbevan.fusionreactor.security.IUserManager.class, users, new Hashtable<String, Object>());

        LoginPage login = new LoginPage();
        LogoutPage logout = new LogoutPage();
        for (Object page : new Object[] { login, logout }) {
            scr(page, "bindUserManager", users);
            scr(page, "bindConfiguration", configuration);
        }
        scr(login, "bindOdl", licence);
        scr(login, "bindVersion", service(IVersion.class, (m, a) -> null));
        scr(login, "activate", cc);
        scr(logout, "activate", cc);

        rolePassword = new RolePasswordFimProvider();
        scr(rolePassword, "bindLoginPage", login);
        scr(rolePassword, "bindLogoutPage", logout);
        scr(rolePassword, "bindUserManager", users);
        scr(rolePassword, "bindOdl", licence);
        scr(rolePassword, "bindRawLogger", log);
        scr(rolePassword, "activate", cc);
        registry.register(IFederatedIdentityProvider.class, rolePassword, new Hashtable<String, Object>());

        manager = new FederatedIdentityManagerImpl();
        manager.bindRawLogger(log);
        manager.bindConfig(configuration);
        manager.bindUserManager(users);
        manager.activate(cc);
    }

    @After
    public void stop() {
        ConfigurationService.unregister();
        FusionReactor.configuration = savedConfiguration;
    }

    @Test
    public void aRoleLogsInAndOutThroughTheManagersProvider() throws Exception {
        IFederatedIdentityProvider provider = manager.getProvider();
        assertSame("the role/password provider is the one in use", rolePassword, provider);

        IPageContributor.IResponse refused = login(provider, "Manager", "wrong-pw");
        assertEquals("{\"error\":\"Login failed.\"}", body(refused));
        assertEquals("{\"error\":\"User Observer is disabled.\"}", body(login(provider, "Observer", "")));

        IPageContributor.IResponse response = login(provider, "Manager", "manager-pw");
        String cookie = String.valueOf(response.getHeaders().get("Set-Cookie"));
        assertTrue(cookie, cookie.startsWith("FusionReactorAuthorization.tomcat1=Manager:"));
        assertTrue("unlicensed, the user is sent to the licence page", body(response).contains("about"));

        // the cookie names the role, with the rights of a manager and no more
        IUser user = users.extractUserFromCookieString(cookie.substring(cookie.indexOf('=') + 1, cookie.indexOf(';')));
        assertNotNull(user);
        assertEquals(Role.InstanceAdministrator, user.getRole());
        assertTrue(user.getRole().isSufficientToAccess(Role.Observer));
        assertFalse(user.getRole().isSufficientToAccess(Role.Administrator));
        assertEquals(null, users.extractUserFromCookieString("Manager:forged"));

        IPageContributor.IResponse out = provider.getLogoutUI().doCommand(new HashMap<String, String>(),
                new HashMap<String, String>(), "Manager", InetAddress.getLoopbackAddress(), "/logout", "GET");
        assertEquals("FusionReactorAuthorization.tomcat1=UNAUTH;Path=/;Max-Age=0", out.getHeaders().get("Set-Cookie"));
        assertEquals("{\"redirect\":\"reactor?p=login\"}", body(out));
    }

    @Test
    public void passwordChangesFollowTheRules() throws Exception {
        IFederatedIdentityProvider provider = manager.getProvider();
        IUser managerUser = users.getUser("Manager");
        IUser admin = users.getUser("Administrator");

        assertRefused(provider.configure(change("Administrator", "admin-pw", "", ""), admin), "The Administrator Password can't be set to nothing");
        assertRefused(provider.configure(change("Manager", "manager-pw", "", ""), managerUser), "You cannot disable your own login (Empty Password).");
        assertRefused(provider.configure(change("Administrator", "admin-pw", "x-pw", "x-pw"), managerUser), "Only Administrators may change the Administrator password.");
        assertRefused(provider.configure(change("Manager", "manager-pw", "new-pw", "other-pw"), managerUser), "Both new passwords must be the same.");
        assertRefused(provider.configure(change("Manager", "wrong-pw", "new-pw", "new-pw"), managerUser), "Password mismatch");
        assertEquals(0, events.size());

        ResponsePage changed = provider.configure(change("Manager", "manager-pw", "new-pw", "new-pw"), managerUser);
        assertTrue(changed.toJSONString(), changed.isSuccess());
        assertEquals("{\"error\":\"Login failed.\"}", body(login(provider, "Manager", "manager-pw")));
        assertTrue(String.valueOf(login(provider, "Manager", "new-pw").getHeaders().get("Set-Cookie")).contains("=Manager:"));
        // saved in reactor.conf as a hash, never as the password itself
        String saved = ConfigurationHandler.load(confFile).getStringValue("user.1");
        assertTrue(saved, saved.startsWith("Manager,instanceadministrator,") && !saved.contains("new-pw"));
        assertFalse(saved.contains(Encoder.md5("manager-pw")));
    }

    @Test
    public void aRejectedGlobalSettingIsNotReportedAsSaved() throws Exception {
        ConfigPage page = new ConfigPage();
        scr(page, "bindConfig", service(IConfiguration.class, (m, a) -> {
            throw new ConfigurationInvalidException("fim.provider is not valid");
        }));
        Map<String, String> params = new HashMap<String, String>();
        params.put("__selectedTab", "__global");
        params.put("fim__provider", "rolepassword");
        Field parameters = PageContributorImpl.class.getDeclaredField("parameters");
        parameters.setAccessible(true);
        parameters.set(page, params);
        Method submit = ConfigPage.class.getDeclaredMethod("processSubmit");
        submit.setAccessible(true);
        assertRefused((ResponsePage) submit.invoke(page), "fim.provider is not valid");
    }

    private static void assertRefused(ResponsePage page, String message) {
        assertFalse(page.toJSONString(), page.isSuccess());
        assertEquals(message, page.getMessage());
    }

    private static Map<String, String> change(String role, String oldPassword, String password, String confirm) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", role);
        params.put("old_password", oldPassword);
        params.put("password", password);
        params.put("ignore_password", confirm);
        return params;
    }

    private static IPageContributor.IResponse login(IFederatedIdentityProvider provider, String role, String password) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", role);
        params.put("loginpagepassword", password);
        params.put("p", "login");
        return provider.getLoginUI().doCommand(params, new HashMap<String, String>(), "", InetAddress.getLoopbackAddress(), "/login", "POST");
    }

    private static String body(IPageContributor.IResponse response) throws Exception {
        InputStream in = response.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) {
            out.write(b);
        }
        return out.toString("UTF-8");
    }
}
