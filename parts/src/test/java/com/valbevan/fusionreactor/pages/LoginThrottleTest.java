package com.valbevan.fusionreactor.pages;

import static org.junit.Assert.assertEquals;

import com.valbevan.fusionreactor.config.Configuration;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.universalProcessor.AuthenticationTimer;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageHarness;
import com.valbevan.fusionreactor.security.IUserManager;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Wrong passwords posted from the login page itself (p=login) count towards the login throttle.
 */
public class LoginThrottleTest {

    private Configuration before;

    @Before
    public void setUp() throws Exception {
        before = FusionReactor.configuration;
        Properties settings = new Properties();
        settings.setProperty("name", "Test");
        FusionReactor.configuration = new Configuration(settings, null);
        clearTimers();
    }

    @After
    public void tearDown() throws Exception {
        clearTimers();
        FusionReactor.configuration = before;
    }

    @Test
    public void wrongPasswordsFromTheLoginPageAreThrottled() throws Exception {
        Login login = new Login();
        login.bindUserManager(PageHarness.proxy(IUserManager.class, new PageHarness.Handler()));
        PageHarness page = new PageHarness(login);
        String last = null;
        for (int i = 0; i < 4; i++) {
            last = page.get("", null, "p", "login", "username", "admin", "loginpagepassword", "wrong" + i).body;
        }
        // three failures (the default) within the window: the fourth attempt is refused
        assertEquals("{\"error\":\"Too many login attempts!\"}", last);
    }

    /** The timers are shared by the JVM; other tests must not meet these failures. */
    private static void clearTimers() throws Exception {
        Field timers = AuthenticationTimer.class.getDeclaredField("timers");
        timers.setAccessible(true);
        ((Map) timers.get(null)).clear();
    }
}
