/*
 * Holds the users read from the configuration keys "user.0", "user.1", and so on, in a map keyed
 * by those config keys. It authenticates by comparing MD5 hashes and signs cookies as name plus
 * md5(name + secret). activate builds the map, and this needs the configuration reference to be
 * bound first. Every update changes a User in place, then calls save, which writes all users back
 * through applyChanges and rebuilds the map from configuration.
 */
package com.valbevan.fusionreactor.security.internal;

import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.config.convention.Encoder;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.plugin.security.RoleInvalidException;
import com.valbevan.fusionreactor.security.IUser;
import com.valbevan.fusionreactor.security.IUserManager;
import com.valbevan.fusionreactor.security.InsufficientPrivilegeException;
import com.valbevan.fusionreactor.security.PrivilegeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;

/**
 * The component ignores its own Config Admin configuration; the user data comes only from the
 * bound IConfiguration service.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service
public class UserManager implements IUserManager {
    /**
     * This mandatory reference is set through bindConfiguration, so it is present before activate
     * runs buildUsers.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;
    protected ComponentContext context;
    /**
     * The keys are config keys such as "user.0", not user names, so lookups by name must scan the
     * values.
     */
    private final Map<String, User> users = new ConcurrentHashMap<String, User>();

    /**
     * @param context
     */
    protected void activate(ComponentContext context) {
        this.context = context;
        // buildUsers reads configuration, so it must run after the reference is bound.
        buildUsers();
    }

    /**
     * @param context
     */
    protected void deactivate(ComponentContext context) {
    }

    private void buildUsers() {
        // Clearing first means a rebuild after save replaces every entry with what the
        // configuration now holds.
        users.clear();

        // The keys are read in order from 0 up to the first missing index, so a gap stops loading:
        // with user.0, user.1 and user.3, only two users load.
        int id = 0;
        String user = configuration.getStringValue("user." + id);
        while (user != null) {

            // The format is "name,role,hash[,homeUrl]". An entry with fewer than three fields
            // throws an index exception. A home URL containing a comma gives more than four
            // fields, so homeUrl stays null.
            String[] elements = user.split(",");
            String username = elements[0];
            String rolename = elements[1];
            String password = elements[2];
            String homeUrl = null;
            if (elements.length == 4)
                homeUrl = elements[3];
            try {
                // The stored hash goes straight to the constructor and is not rehashed. An unknown
                // role name skips only this entry, and id still advances.
                users.put("user." + id, new User(username, Role.getByName(rolename), password, homeUrl));
            } catch (RoleInvalidException e) {
                e.printStackTrace();
            }
            id++;
            user = configuration.getStringValue("user." + id);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.valbevan.fusionreactor.security.IUserManager#validateCredentials(java .lang.String, java.lang.String)
     */
    @Override
    public boolean validateCredentials(String userName, String password) {
        User user = _getUser(userName);
        if (user == null)
            return false;

        // Only the MD5 of the supplied password is compared with the stored value.
        return user.validate(Encoder.md5(password));
    }

    /*
     * (non-Javadoc)
     *
     * @see com.valbevan.fusionreactor.security.IUserManager#validateCredential(java .lang.String, java.lang.String)
     */
    @Override
    public IUser validateCredential(String userName, String password) {
        User user = _getUser(userName);
        if (user == null)
            return null;
        if (user.validate(Encoder.md5(password)))
            return user;
        else
            return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.valbevan.fusionreactor.security.IUserManager#getAllUsernames()
     */
    @Override
    public String[] getAllUsernames() {
        List<String> userNames = new ArrayList<String>();
        for (User user : users.values()) {
            userNames.add(user.getUserName());
        }
        // The order follows the map's iteration order, not the key index.
        return userNames.toArray(new String[users.size()]);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.valbevan.fusionreactor.security.IUserManager#generateAuthenticationCookie
     * (com.valbevan.fusionreactor.security.IUser)
     */
    @Override
    public String generateAuthenticationCookie(IUser user) {
        return generateAuthenticationCookie(user.getUserName());
    }

    /*
     * (non-Javadoc)
     *
     * @see com.valbevan.fusionreactor.security.IUserManager#generateAuthenticationCookie (java.lang.String)
     */
    @Override
    public String generateAuthenticationCookie(String user) {
        // For user "admin" this gives "admin:" + md5("admin" + secret). The secret is read on
        // every call, so changing it makes every issued cookie fail.
        return user + ":" + Encoder.md5(user + configuration.getStringValue("secret"));
    }

    /*
     * (non-Javadoc)
     *
     * @see com.valbevan.fusionreactor.security.IUserManager#extractUserFromCookieString (java.lang.String)
     */
    @Override
    public IUser extractUserFromCookieString(String cookie) {
        if (cookie == null)
            return null;
        // The value "UNAUTH" counts as logged out.
        if (cookie.equals("UNAUTH"))
            return null;
        String[] els = cookie.split(":");
        // The cookie "admin:" splits to a single element and is rejected. A user name containing
        // ':' also fails this check.
        if (els.length != 2)
            return null;

        String username = els[0];
        String digest = els[1];

        if (digest.equals(Encoder.md5(username + configuration.getStringValue("secret")))) {
            // A valid signature can still return null if that user no longer exists.
            return _getUser(username);
        } else
            return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.valbevan.fusionreactor.security.IUserManager#extractUserFromCookies (java .util.Map)
     */
    @SuppressWarnings("rawtypes")
    @Override
    public IUser extractUserFromCookies(Map headers) {
        String cookie = _findCookie(headers);

        // A missing cookie reaches the null check in extractUserFromCookieString.
        return extractUserFromCookieString(cookie);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.valbevan.fusionreactor.security.IUserManager#getUser(java.lang.String )
     */
    @Override
    public IUser getUser(String username) {
        return _getUser(username);
    }

    @Override
    public IUser getUserForRole(String role) {

        for (User user : users.values()) {
            try {
                // Role.getByName runs once per user. If the role name is invalid, each iteration
                // prints a stack trace and the method ends by returning null.
                if (!user.getRole().equals(Role.getByName(role)))
                    continue;
                // The first user in map order whose role matches is returned.
                return user;
            } catch (RoleInvalidException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public synchronized boolean save() throws ConfigurationInvalidException {
        Map<String, String> usersForSave = new HashMap<>();
        // Beside the user entries, a key holding this class name is written, with the MD5 of that
        // name as its value.
        usersForSave.put(getClass().getName(), Encoder.md5(getClass().getName()));
        synchronized (users) {
            for (Map.Entry<String, User> entry : users.entrySet()) {
                // The map keys are written as they are, so each user keeps its "user.N" index.
                usersForSave.put(entry.getKey(), entry.getValue().asConfigString());
            }
        }
        // If applyChanges throws, the in-memory User keeps the change the caller already made, and
        // no rebuild happens.
        configuration.applyChanges(usersForSave);
        // Rebuild users after saving
        this.buildUsers();
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.valbevan.fusionreactor.security.IUserManager#updateUserPassword(java.lang. String, java.lang.String, java.lang.String)
     */
    @Override
    public boolean updateUserPassword(String userName, String password,
                                      String newPassword) throws PrivilegeException, ConfigurationInvalidException {
        User user = _getUser(userName);
        if (user == null) {
            throw new PrivilegeException("No user found for username: " + userName);
        } else if (_validateCredential(user, password)) {
            // setPassword hashes newPassword unless it equals the marker constant, which it stores
            // as given.
            user.setPassword(newPassword);
        } else {
            throw new InsufficientPrivilegeException("Password mismatch");
        }

        return save();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.valbevan.fusionreactor.security.IUserManager#updateUserHomeUrl(java .lang.String, java.lang.String)
     */
    @Override
    public boolean updateUserHomeUrl(String userName, String newHome)
            throws InsufficientPrivilegeException, ConfigurationInvalidException {
        User user = _getUser(userName);
        if (user == null) {
            // An unknown user returns false without saving.
            return false;
        } else {
            user.setHomeUrl(newHome);
        }

        return save();
    }

    @Override
    public boolean disableUser(String userName) throws ConfigurationInvalidException, PrivilegeException {
        User user = _getUser(userName);
        // Only the Administrator role is protected; other roles get the marker password.
        if (user.getRole().equals(Role.Administrator)) {
            throw new PrivilegeException("Cannot disable Administrator account.");
        }

        // Set password to the MD5 of empty, which marks the user as disabled
        user.setPassword("D4E9C8094CB7F4A938E044D1DD0C1117");
        // Persisting the marker makes User.isDisabled report true after the rebuild.
        return this.save();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.valbevan.fusionreactor.security.IUserManager#getCookieName()
     */
    @Override
    public String getCookieName() {
        // A configured name of "Local" gives "FusionReactorAuthorization.local".
        return "FusionReactorAuthorization." + configuration.getStringValue("name").toLowerCase();
    }

    /**
     * @see IUserManager#isAdminDisabled()
     */
    @Override
    public boolean isAdminDisabled() {
        // This looks up the literal name "Administrator", not the Administrator role.
        User user = _getUser("Administrator");
        return user.isDisabled();
    }

    private User _getUser(String userName) {
        for (User user : users.values()) {
            // The comparison is case-sensitive; if names are duplicated, the first in map order
            // wins.
            if (user.getUserName().equals(userName)) {
                return user;
            }
        }
        return null;
    }

    private boolean _validateCredential(User user, String password) {
        String incomingHash = Encoder.md5(password);
        // If input password as empty then set it as MD5 of empty
        if (password.equals("")) {
            // An empty password is compared with the fixed marker constant rather than with its
            // computed hash, so it matches a user whose stored value is that marker.
            incomingHash = "D4E9C8094CB7F4A938E044D1DD0C1117";
        }
        return user.validate(incomingHash);
    }

    @SuppressWarnings("rawtypes")
    private String _findCookie(Map headers) {
        // Only the casings "Cookie", "COOKIE" and "cookie" are tried, in that order.
        String cookies = (String) headers.get("Cookie");
        String current;
        String name;
        String value;

        if (cookies == null) {
            cookies = (String) headers.get("COOKIE");
        }
        if (cookies == null) {
            cookies = (String) headers.get("cookie");
        }
        if (cookies != null) {
            String[] cookie = cookies.split(";");
            for (String aCookie : cookie) {
                current = aCookie.trim();
                // The name is the text before the first '='. For "a=1;
                // FusionReactorAuthorization.x=bob:abc" the second pair matches, and its value
                // "bob:abc" is returned.
                name = current.split("=")[0];
                if (name.equals(getCookieName())) {
                    // The limit of 2 keeps any '=' inside the value. A matching name with no '='
                    // after it throws ArrayIndexOutOfBoundsException here.
                    value = current.split("=", 2)[1];
                    return value;
                }
            }
        }
        return null;
    }

    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration(IConfiguration configuration) {
        // The field is cleared only when the same instance is unbound, so a late unbind of an old
        // service does not wipe a newer binding.
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }
}
