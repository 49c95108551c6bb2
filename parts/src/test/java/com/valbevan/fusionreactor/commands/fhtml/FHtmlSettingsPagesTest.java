package com.valbevan.fusionreactor.commands.fhtml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.commands.AbstractCommand;
import com.valbevan.fusionreactor.commands.FConfigure;
import com.valbevan.fusionreactor.commands.FConfigurePassword;
import com.valbevan.fusionreactor.config.ConfigurationHandler;
import com.valbevan.fusionreactor.core.CoreTestSupport.WebCore;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.security.User;
import com.valbevan.fusionreactor.core.security.UserManager;
import com.valbevan.fusionreactor.nanohttpd.RestrictedNanoHTTPD;

import java.io.File;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The settings pages of the web UI (fhtml?mode=...), the settings form post (fconfigure) and the
 * password change (fconfigurepassword), called as UniversalCommandProcessor calls them once a
 * request has passed its licence and login checks. The instance stays unlicensed: the pages that
 * need an enterprise licence, and the about page, show the refusal.
 */
public class FHtmlSettingsPagesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private WebCore core;
    private User administrator;

    @Before
    public void startCore() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("request.history", "4321");
        settings.setProperty("jdbc.store.quantity", "37");
        settings.setProperty("probe.interval", "2500");
        settings.setProperty("mbean.cpu", "true");
        settings.setProperty("crashprotection.queue_timeout", "47");
        settings.setProperty("crashprotection.request_timeout.survival_strategy", "ABORT");
        settings.setProperty("gzip.response.active", "true");
        settings.setProperty("crashprotection.email.server", "mail.example.test");
        settings.setProperty("logging.level", "DEBUG");
        settings.setProperty("metrics.slow_threshold", "9");
        settings.setProperty("reactor.watchlist.count", "1");
        settings.setProperty("reactor.watchlist.0.string", "/app/private/.*");
        settings.setProperty("reactor.watchlist.0.regex", "true");
        core = new WebCore(tmp.newFolder("instance"), "admin-pw", settings);
        administrator = FusionReactor.userManager.getUser("Administrator");
    }

    @After
    public void stopCore() {
        if (core != null) {
            core.close();
        }
    }

    @Test
    public void everySettingsPageShowsItsCurrentValues() throws Exception {
        assertEquals("4321", field(page("requestSettings"), "request.history"));
        assertEquals("37", field(page("jdbcSettings"), "jdbc.store.quantity"));
        String resources = page("historySettings");
        assertEquals("2500", field(resources, "probe.interval"));
        assertEquals("true", field(resources, "mbean.cpu"));
        String crashProtection = page("crashProtectionSettings");
        assertEquals("47", field(crashProtection, "crashprotection.queue_timeout"));
        assertEquals("ABORT", field(crashProtection, "crashprotection.request_timeout.survival_strategy"));
        assertEquals("true", field(page("compressionSettings"), "gzip.response.active"));
        assertTrue(page("globalExceptions").contains("/app/private/.*"));
        String advanced = page("advancedSettings");
        assertEquals("mail.example.test", field(advanced, "crashprotection.email.server"));
        assertEquals("DEBUG", field(page("debugSettings"), "logging.level"));
        assertEquals("9", field(page("metricsSettings"), "metrics.slow_threshold"));

        String password = page("password");
        assertTrue(password, password.contains("<option value='Manager'>Manager</option>"));
        assertTrue(password.contains("Click this button to stop people logging is as Manager."));

        String dump = page("dumpconfig");
        assertTrue(dump.contains("<td>request.history</td><td>4321</td>"));
        assertFalse("the secret is never shown", dump.contains(FusionReactor.secret));

        // not licensed: the enterprise pages and the about page show the refusal
        for (String mode : new String[] { "enterpriseSettings", "groups", "machines" }) {
            assertTrue(mode, page(mode).contains("This version of FusionReactor is not licensed for enterprise use"));
        }
        assertTrue(page("about").contains("<!-- LICENSE_EXPIRED -->"));
        assertTrue(page("no-such-page").contains("FHtml: Mode no-such-page is invalid."));
    }

    @Test
    public void settingSavedThroughItsFormIsReadBackAndABadValueRefused() throws Exception {
        File conf = FusionReactor.configuration.getFile();

        String saved = post(new FConfigure(), administrator, "requestSettings", "request__history", "1234");
        assertTrue(saved.contains("Request Settings updated successfully..."));
        assertEquals("1234", field(saved, "request.history"));
        assertEquals(1234, FusionReactor.configuration.getIntValue("request.history"));
        assertEquals("1234", ConfigurationHandler.load(conf).getStringValue("request.history"));

        String refused = post(new FConfigure(), administrator, "requestSettings", "request__history", "12a");
        assertTrue(refused, refused.contains("Validation failed"));
        assertEquals(1234, FusionReactor.configuration.getIntValue("request.history"));
        assertEquals("1234", ConfigurationHandler.load(conf).getStringValue("request.history"));

        User observer = FusionReactor.userManager.getUser("Observer");
        try {
            post(new FConfigure(), observer, "requestSettings", "request__history", "99");
        } catch (com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException expected) {
            assertEquals("1234", ConfigurationHandler.load(conf).getStringValue("request.history"));
            return;
        }
        throw new AssertionError("an observer saved a setting");
    }

    @Test
    public void loginPageAndPasswordChange() throws Exception {
        String login = page("login");
        assertTrue(login, login.contains("<option value='Observer'> Observer</option>"));
        assertTrue(login.contains("name=\"loginpagepassword\"") || login.contains("name='loginpagepassword'"));

        UserManager users = FusionReactor.userManager;
        assertNotNull(users.validateCredential("Manager", "admin-pw"));
        assertNull(users.validateCredential("Manager", "wrong"));

        String wrongOld = post(new FConfigurePassword(), administrator, null,
                "username", "Manager", "old_password", "wrong", "password", "new-pw");
        assertTrue(wrongOld.contains("Incorrect old password."));
        assertNotNull(users.validateCredential("Manager", "admin-pw"));

        String changed = post(new FConfigurePassword(), administrator, null,
                "username", "Manager", "old_password", "admin-pw", "password", "new-pw");
        assertTrue(changed, changed.contains("Password updated successfully..."));
        assertNull("the old password is refused", users.validateCredential("Manager", "admin-pw"));
        User manager = users.validateCredential("Manager", "new-pw");
        assertNotNull(manager);

        // the cookie set at login names the user; the logout cookie names nobody
        Properties headers = new Properties();
        headers.setProperty("Cookie", FusionReactor.getCookieName() + "=" + UserManager.generateAuthenticationCookie(manager));
        assertEquals("Manager", users.extractUserFromCookies(headers).getLogin());
        headers.setProperty("Cookie", FusionReactor.getCookieName() + "=UNAUTH");
        assertNull(users.extractUserFromCookies(headers));
    }

    @Test
    public void deletingAFilterNoLongerListedKeepsEveryFilter() throws Exception {
        FusionReactor.configuration.setValue("stringfilter.count", "2");
        FusionReactor.configuration.setValue("stringfilter.0.string", "alpha");
        FusionReactor.configuration.setValue("stringfilter.1.string", "beta");
        // a delete link of a filter list shown before its last filter was deleted
        String repost = page("filterDelete", "id", "2");
        assertTrue(repost, repost.contains("name='stringfilter__1__string' value='beta'"));
        assertTrue(repost, repost.contains("name='stringfilter__count' value='2'"));
    }

    /** fhtml?mode=MODE (and any other parameters) for the Administrator, as the command processor runs it. */
    private String page(String mode, String... extra) throws Exception {
        FHtml command = new FHtml("/fusionreactor/fhtml");
        Properties params = new Properties();
        params.setProperty("mode", mode);
        for (int i = 0; i < extra.length; i += 2) {
            params.setProperty(extra[i], extra[i + 1]);
        }
        command.configure(FusionReactor.configuration, new Properties(), params, administrator);
        command.doCommand(new Object[] { RestrictedNanoHTTPD.generateNewResponse() });
        return command.getReturnPage();
    }

    /** A form post of a settings page (ignore_mode names the page shown after it). */
    private static String post(AbstractCommand command, User user, String mode, String... fields) throws Exception {
        Properties params = new Properties();
        if (mode != null) {
            params.setProperty("ignore_mode", mode);
        }
        for (int i = 0; i < fields.length; i += 2) {
            params.setProperty(fields[i], fields[i + 1]);
        }
        command.configure(FusionReactor.configuration, new Properties(), params, user);
        command.doCommand(new Object[] {});
        return command.getReturnPage();
    }

    /** The value a settings form shows for a key: its text field's value or its selected option. */
    private static String field(String page, String key) {
        String name = Pattern.quote(key.replace(".", "__"));
        Matcher input = Pattern.compile("<input name='" + name + "'[^>]* value='([^']*)'").matcher(page);
        if (input.find()) {
            return input.group(1);
        }
        Matcher select = Pattern.compile("<select name='" + name + "'[^>]*>.*?<option value='([^']*)' selected>", Pattern.DOTALL)
                .matcher(page);
        assertTrue("no field " + key, select.find());
        return select.group(1);
    }
}
