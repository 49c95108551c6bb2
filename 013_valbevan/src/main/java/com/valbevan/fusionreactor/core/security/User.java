/*
 * Represents one console account: its login, a stored MD5 password hash, a role, an optional
 * preferred homepage and a disabled flag. matchesPassword hashes supplied text and compares it
 * with the stored hash, while setPassword hashes before storing. persist writes every user held by
 * the UserManager into a cloned configuration and starts it.
 */
package com.valbevan.fusionreactor.core.security;

import com.valbevan.fusionreactor.commands.FConfigure;
import com.valbevan.fusionreactor.config.Configuration;
import com.valbevan.fusionreactor.config.ConfigurationInvalidException;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.plugin.security.Role;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

public class User {

    private String login;
    private String passwordHash;
    private Role role;
    private String preferredHomepage;
    private boolean disabled;

    /**
     * The password argument is stored unchanged, so it must already be the hex hash, as read from
     * configuration. A hash equal to the hash of the empty string marks the account disabled.
     */
    public User(String login, String password, Role role, String preferredHomepage) {
        this.login = login;
        this.passwordHash = password;
        this.role = role;
        this.preferredHomepage = preferredHomepage;
        this.disabled = password.equals( FusionReactor.md5( "" ) );
    }

    /**
     * Hashes the text's bytes in the platform default charset, converts the digest to hex and
     * compares ignoring case, so a stored hash in either letter case matches. A missing MD5
     * algorithm is raised as an Error rather than returning false.
     */
    public boolean matchesPassword(String plainTextPassword) {
        try {
            MessageDigest md5 = MessageDigest.getInstance( "MD5" );
            md5.update( plainTextPassword.getBytes() );
            String check = FusionReactor.byteArrayToHexString( md5.digest() );
            return check.equalsIgnoreCase( this.passwordHash );
        } catch (NoSuchAlgorithmException e) {
            throw new Error( e );
        }
    }

    public String toString() {
        return new StringBuffer().append( "{" ).append( this.login ).append( ", " ).append( this.role.toString() ).append( "}" ).toString();
    }

    public String getLogin() {
        return login;
    }

    public String getPasswordHash() {
        return passwordHash;
    }

    public Role getRole() {
        return role;
    }

    void setLogin(String login) {
        this.login = login;
    }

    /**
     * Null or empty input disables the account; any other value enables it.
     */
    public void setPassword(String password) {
        this.passwordHash = FusionReactor.md5( password );
        if( password == null || password.equals( "" ) ) {
            this.disabled = true;
        } else {
            this.disabled = false;
        }
    }

    void setRole(Role role) {
        this.role = role;
    }

    public void setPreferredHomepage(String homepage) {
        this.preferredHomepage = homepage;
    }

    public String getPreferredHomepage() {
        return this.preferredHomepage;
    }

    public boolean isDisabled() {
        return this.disabled;
    }

    /**
     * Clones the global configuration and replaces its user entries with the UserManager's current
     * users. It then starts that configuration. Any failure while starting is wrapped in
     * ConfigurationInvalidException.
     */
    public synchronized void persist() throws ConfigurationInvalidException {
        Configuration newConfiguration = (Configuration) FusionReactor.configuration.clone();
        FusionReactor.userManager.updateConfiguration( newConfiguration );
        try {
            FConfigure.startNewConfiguration( newConfiguration, null, newConfiguration, new StringBuffer().append( "FusionReactor (FConfigurePassword: " ).append( new Date().toString() ).append( ")" ).toString() );
        } catch (Exception e) {
            throw new ConfigurationInvalidException( e );
        }
    }

}
