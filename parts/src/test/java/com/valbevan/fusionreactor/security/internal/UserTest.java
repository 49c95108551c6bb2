package com.valbevan.fusionreactor.security.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.config.convention.Encoder;
import com.valbevan.fusionreactor.plugin.security.Role;

import org.junit.Test;

/**
 * The password check of the core's users, for both stored forms the configuration holds: the older
 * MD5 digest and the salted PBKDF2 hash, as UserManager builds users from "user.N" entries.
 */
public class UserTest {

    /** The stored password that marks an account with a blank password (disabled). */
    private static final String BLANK_MARKER = "D495655882F9D46F63A4F23FEACB0C09";

    @Test
    public void md5StoredPasswordIsCheckedAndUpgradedToPbkdf2OnChange() {
        // MD5("admin") in upper case hexadecimal, the older stored form
        assertEquals("21232F297A57A5A743894A0E4A801FC3", Encoder.md5("admin"));
        User user = new User("admin", Role.Administrator, Encoder.md5("admin"), null);
        assertTrue(user.hasMD5Password());
        assertTrue(user.validate("admin"));
        assertFalse(user.validate("Admin"));
        assertFalse(user.validate(""));
        assertFalse(user.validate(null));
        assertFalse(user.isDisabled());

        user.setPassword("n3w-pass");
        assertFalse("a new password is stored as PBKDF2", user.hasMD5Password());
        assertFalse(Encoder.isMD5(user.getFullPassword()));
        assertTrue(user.validate("n3w-pass"));
        assertFalse(user.validate("admin"));
        assertTrue(user.asConfigString().startsWith("admin," + Role.Administrator.getName() + ","));
    }

    @Test
    public void pbkdf2StoredPasswordIsChecked() {
        String stored = Encoder.generatePBKDF2Password("secret");
        assertTrue(stored.matches("10000:[0-9A-F]{32}:[0-9A-F]{64}"));
        assertNotEquals("each hash has its own salt", stored, Encoder.generatePBKDF2Password("secret"));

        User user = new User("ops", Role.Observer, stored, null);
        assertFalse(user.hasMD5Password());
        assertEquals(stored.split(":")[2], user.getPasswordHash());
        assertTrue(user.validate("secret"));
        assertFalse(user.validate("secreT"));
        assertFalse(user.validate(null));
        // a PBKDF2 hash is never taken for an MD5 digest of the same text
        assertFalse(Encoder.validatePBKDF2Password("secret", Encoder.md5("secret")));
    }

    @Test
    public void blankPasswordMarkerDisablesTheAccount() {
        User user = new User("restricted", Role.Observer, BLANK_MARKER, null);
        assertTrue(user.isDisabled());
        assertTrue("the blank password matches the marker", user.validate(""));
        assertFalse(user.validate("anything"));
    }
}
