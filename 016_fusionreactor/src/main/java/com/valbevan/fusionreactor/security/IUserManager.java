package com.valbevan.fusionreactor.security;

import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.plugin.security.IUser;
import com.valbevan.fusionreactor.plugin.security.Role;

import java.util.Map;

/**
 * The User Manager is responsible for loading and providing access to {@link IUser} information.
 */
public interface IUserManager {

   /**
    * Topic used to update subscribers with password changes
    */
   public static final String PASSWORD_CHANGE_EVENT_TOPIC = "passwordChange";

   /**
    * Determine whether the given user and password credentials are valid.
    *
    * @param userName The username for validation
    * @param password The password to validate
    * @return true if the given credentials are valid.
    */
   public boolean validateCredentials( String userName, String password );

   /**
    * Validate the user and return them {@link IUser}. Null if the details are invalid.
    *
    * @param username The username for validation
    * @param password The password to validate
    * @return {@link IUser} or null
    * @throws PrivilegeException if the details cannot be validated
    */
   public IUser validateCredential( String username, String password ) throws PrivilegeException;

   /**
    * Return an array of the configured user names.
    *
    * @return an array of user names.
    */
   public String[] getAllUsernames();

   /**
    * Generate the authentication cookie string for a user. This string is not encrypted: it holds the username followed by a hash which only the server
    * can generate, so the server can validate the cookie and retrieve the user without any additional state.
    *
    * @param user the user for whom information we are generating cookies.
    * @return the cookie string
    */
   public String generateAuthenticationCookie( IUser user );

   /**
    * Generate the authentication cookie string for a user. This string is not encrypted: it holds the username followed by a hash which only the server
    * can generate, so the server can validate the cookie and retrieve the user without any additional state.
    *
    * @param username the username for the user for whom information we are generating cookies.
    * @return the cookie string
    */
   public String generateAuthenticationCookie( String username );

   /**
    * Extract the user from the cookie string.
    *
    * @see #generateAuthenticationCookie(String)
    */
   public IUser extractUserFromCookieString( String cookie );

   /**
    * Extract the user from the request.
    *
    * Two modes of authentication are supported:
    * - (isCloud = true) EDS 2: where authentication has been performed by a Cloud tunnelling component which adds a special header. This method validates that header and generates a
    *   CloudUser from it.
    * - (isCloud = false) Local: Where authentication was performed locally. In this case the authorization cookie is looked up in the request headers.
    *
    * @param requestHeader request header map.
    * @param isCloudTunnelledRequest isCloudTunnelledRequest whether the cloud is tunnelling the request.
    * @return IUser object extracted from the request.
    */
   public IUser extractUserFromRequest( Map requestHeader, boolean isCloudTunnelledRequest );

   /**
    * Extract the locally authenticated user from the authorization cookie of the request.
    *
    * @param requestHeader request header map.
    * @return the {@link IUser} the cookie names, or null when there is no valid cookie.
    */
   public IUser extractUserFromCookies( Map requestHeader );

   /**
    * Returns an {@link IUser} object for the given username.
    *
    * @param user The username of the {@link IUser}
    * @return the {@link IUser} object or null if not found
    */
   public IUser getUser( String user );

   /**
    * Returns an {@link IUser} object for the given {@link Role}.
    *
    * @param role The role
    * @return an {@link IUser} object for the given user or null if not found
    */
   public IUser getUserForRole( Role role );

   /**
    * Update and persist the user configuration for this UserManager.
    *
    * @return true if the save was a success
    * @throws ConfigurationInvalidException if the configuration is invalid
    */
   boolean save() throws ConfigurationInvalidException;

   /**
    * Update the user password if it is valid.
    *
    * @param userName The username
    * @param password The old password
    * @param newPassword The new password
    * @return true if the password was saved
    * @throws PrivilegeException
    * @throws ConfigurationInvalidException if the configuration is invalid
    */
   boolean updateUserPassword( String userName, String password, String newPassword ) throws PrivilegeException, ConfigurationInvalidException;

   /**
    * Return the name of the cookie used to store the authorization details.
    *
    * @return the name of the cookie
    */
   String getCookieName();

   /**
    * Update the users home url
    *
    * @param newUser the user to update
    * @param newHome the new url
    * @return true if the user update was a success
    * @throws com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException if the configuration is invalid
    * @throws com.valbevan.fusionreactor.security.InsufficientPrivilegeException
    */
   boolean updateUserHomeUrl( IUser newUser, String newHome ) throws InsufficientPrivilegeException, ConfigurationInvalidException;

   /**
    * Disable a user.
    *
    * @param userName the user to disable
    * @return true if the users was disabled
    * @throws ConfigurationInvalidException
    * @throws PrivilegeException if this is not permitted
    */
   boolean disableUser( String userName ) throws ConfigurationInvalidException, PrivilegeException;

   /**
    * Has the admin account been disabled?
    *
    * @return true if the admin account has been disabled
    */
   boolean isAdminDisabled();
}
