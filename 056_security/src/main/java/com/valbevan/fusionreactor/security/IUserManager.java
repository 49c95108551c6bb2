/*
 * Declares the user-account service that UserManager implements. It checks passwords against
 * stored hashes, issues and reads "name:digest" authentication cookies, and looks users up by name
 * or role. The update methods change a user and then persist every user through save().
 */
package com.valbevan.fusionreactor.security;

import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;

import java.util.Map;

public interface IUserManager {
    public boolean validateCredentials(String username, String password);

    public IUser validateCredential(String username, String password)
            throws PrivilegeException;

    public String[] getAllUsernames();

    public String generateAuthenticationCookie(IUser user);

    public String generateAuthenticationCookie(String userName);

    public IUser extractUserFromCookieString(String cookie);

    public IUser extractUserFromCookies(Map headers);

    public IUser getUser(String userName);

    public IUser getUserForRole(String role);

    public boolean save() throws ConfigurationInvalidException;

    public boolean updateUserPassword(String userName, String password,
                                      String newPassword) throws PrivilegeException, ConfigurationInvalidException;

    public String getCookieName();

    public boolean updateUserHomeUrl(String userName, String newHome)
            throws InsufficientPrivilegeException, ConfigurationInvalidException;

    boolean disableUser(String userName) throws ConfigurationInvalidException, PrivilegeException;

    /**
     * Indicate that admin has been disabled. This will be true if the default admin 'Administrator' has no password or
     * empty
     *
     * @return if the default admin is disabled
     */
    public boolean isAdminDisabled();
}
