package com.valbevan.fusionreactor.core.universalProcessor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.config.Configuration;
import com.valbevan.fusionreactor.core.FusionReactor;

import java.io.File;
import java.net.InetAddress;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The login lockout: the configured number of failures inside the configured window blocks further
 * attempts on that channel until the failures leave the window.
 */
public class AuthenticationTimerTest {

    private Configuration before;

    @Before
    public void configure() {
        before = FusionReactor.configuration;
        Properties p = new Properties();
        p.setProperty("authentication.occurrences", "3");
        p.setProperty("authentication.timeout", "3000");
        FusionReactor.configuration = new Configuration(p, new File("reactor.conf"));
    }

    @After
    public void restore() {
        FusionReactor.configuration = before;
    }

    @Test
    public void failuresWithinTheWindowLockOutThenRelease() throws Exception {
        InetAddress client = InetAddress.getLoopbackAddress();
        AuthenticationTimer timer = AuthenticationTimer.instance("TEST_LOCKOUT_CHANNEL");
        assertSame(timer, AuthenticationTimer.instance("TEST_LOCKOUT_CHANNEL"));
        AuthenticationTimer otherChannel = AuthenticationTimer.instance("TEST_OTHER_CHANNEL");

        timer.recordFailure("admin", "wrong1", client);
        timer.recordFailure("admin", "wrong2", client);
        assertTrue("two failures of three allowed", timer.canAttempt());
        timer.recordFailure("admin", "wrong3", client);
        assertFalse("the third failure within the window locks the channel", timer.canAttempt());
        assertTrue("other channels are not locked", otherChannel.canAttempt());

        long deadline = System.currentTimeMillis() + 20000;
        while (!timer.canAttempt() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue("the lock is released once the failures leave the window", timer.canAttempt());
        timer.recordFailure("admin", "wrong4", client);
        assertTrue("one new failure does not lock again", timer.canAttempt());
    }
}
