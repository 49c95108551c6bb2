/*
 * Keeps the console users, keyed by login, and loads them from the "user." entries of a
 * Configuration. It authenticates either by username and password or by a cookie holding
 * login:digest, where the digest is the MD5 of the login joined with FusionReactor.secret.
 * generateAuthenticationCookie and extractUserFromCookies must therefore build the digest
 * identically. reload parses entries into User objects, and updateConfiguration writes the current
 * users back as entries, which User.persist relies on. One instance is shared through getInstance.
 */
package com.valbevan.fusionreactor.core.security;

import com.valbevan.fusionreactor.config.Configuration;
import com.valbevan.fusionreactor.config.ConfigurationInvalidException;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.filter.FusionReactorCoreFilter;
import com.valbevan.fusionreactor.logging.LogHandler;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.plugin.security.RoleInvalidException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

public class UserManager {

    /**
     * While false, debug discards its messages.
     */
    private static boolean debug = false;

    /**
     * Separates login, role name, hash and homepage in each entry. A value containing a comma
     * would split into extra fields on reload.
     */
    public static String FIELD_SEPARATER = ",";

    private static UserManager singleton = null;

    private HashMap users = new HashMap();

    /**
     * Only the first call creates and loads the instance; later calls return it and ignore their
     * configuration argument.
     */
    public synchronized static UserManager getInstance(Configuration configuration) throws ConfigurationInvalidException {
        if( UserManager.singleton == null ) {
            UserManager.singleton = new UserManager();
            UserManager.singleton.reload( configuration );
        }
        return UserManager.singleton;
    }

    /**
     * Removes every existing "user." key first so deleted users do not linger.
     */
    public void updateConfiguration(Configuration configuration) {
        String keys[] = configuration.keys();
        for( int i = 0; i < keys.length; ++i ) {
            String key = keys[i];
            if( key.startsWith( "user." ) ) {
                configuration.removeKey( key );
            }
        }
        int i = 0;
        // Entries are numbered user.0 upward in HashMap iteration order, so a user's index can
        // change between saves. A line reads like "ops,<role name>,<hash>", with ",<homepage>"
        // appended only when a homepage is set.
        for( Iterator ui = this.users.values().iterator(); ui.hasNext(); ++i ) {
            User user = (User) ui.next();
            String userConfigLine = new StringBuffer().append( user.getLogin() ).append( FIELD_SEPARATER ).append( user.getRole().getName() ).append( FIELD_SEPARATER ).append( user.getPasswordHash() ).toString();
            if( user.getPreferredHomepage() != null ) {
                userConfigLine = new StringBuffer().append( userConfigLine ).append( FIELD_SEPARATER ).append( user.getPreferredHomepage() ).toString();
            }
            configuration.setValue( new StringBuffer().append( "user." ).append( i ).toString(), userConfigLine );
        }

    }

    public synchronized void reload(Configuration configuration) throws ConfigurationInvalidException {
        log( "Reloading configuration" );
        // Clears before the version check, so a rejected configuration leaves no users loaded.
        this.users.clear();
        if( configuration.getVersion() < 3 ) {
            throw new ConfigurationInvalidException( "The configuration supplied was not version 3 or greater." );
        }
        Iterator configKeys = configuration.getKeyIterator();
        Vector userStrings = new Vector();
        while( configKeys.hasNext() ) {
            String curKey = (String) configKeys.next();
            if( curKey.startsWith( "user." ) ) {
                userStrings.add( configuration.getStringValue( curKey ) );
            }
        }
        for( int i = 0; i < userStrings.size(); ++i ) {
            String curString = (String) userStrings.elementAt( i );
            // A line with fewer than three fields throws ArrayIndexOutOfBoundsException. Only
            // exactly four fields yield a homepage; five or more leave it null. A repeated login
            // replaces the earlier user.
            String elements[] = curString.split( FIELD_SEPARATER );
            String username = elements[0];
            String rolename = elements[1];
            String password = elements[2];
            String homepage = null;
            if( elements.length == 4 ) {
                homepage = elements[3];
            }
            Role role;
            try {
                // An unknown role name aborts the reload, and users already added stay in the map.
                role = Role.getByName( rolename );
            } catch (RoleInvalidException e) {
                throw new ConfigurationInvalidException( e );
            }
            User user = new User( username, password, role, homepage );
            this.users.put( username, user );
            log( new StringBuffer().append( "Loaded user: " ).append( user.toString() ).toString() );
        }
        log( "Reload complete." );
    }

    /**
     * A null username is checked against the Administrator account. Otherwise an unknown user or a
     * wrong password returns null, and a match returns the User.
     */
    public User validateCredential(String username, String password) {
        debug( new StringBuffer().append( "Validating credential " ).append( username ).toString() );
        if( username == null ) {
            debug( "Attempting to validate against Administrator" );
            User user = (User) this.users.get( "Administrator" );
            if( user.matchesPassword( password ) ) {
                debug( "Validated against Administrator password" );
                return user;
            }
            debug( "Password match failure." );
            return null;
        }
        User user = (User) this.users.get( username );
        if( user == null ) {
            debug( new StringBuffer().append( "User " ).append( username ).append( " not found." ).toString() );
            return null;
        }
        if( !user.matchesPassword( password ) ) {
            debug( "Password match failure." );
            return null;
        }
        debug( new StringBuffer().append( "User " ).append( username ).append( " validated." ).toString() );
        return user;
    }

    /**
     * Returns a sorted array built from the keys; changing it does not affect the map.
     */
    public String[] getAllUsernames() {
        String userNames[] = (String[]) this.users.keySet().toArray( new String[0] );
        Arrays.sort( userNames );
        return userNames;
    }

    public static String generateAuthenticationCookie(User user) {
        return generateAuthenticationCookie( user.getLogin() );
    }

    /**
     * For example, "ops" yields "ops:" followed by the MD5 of "ops" joined with the secret.
     */
    public static String generateAuthenticationCookie(String user) {
        return new StringBuffer().append( user ).append( ":" ).append( FusionReactor.md5( new StringBuffer().append( user ).append( FusionReactor.secret ).toString() ) ).toString();
    }

    /**
     * Goes to the core filter log with a "UserManager: " prefix, and only when the debug flag is
     * set.
     */
    static synchronized void debug(String message) {
        if( !debug )
            return;
        FusionReactorCoreFilter.log( new StringBuffer().append( "UserManager: " ).append( message ).toString() );
    }

    /**
     * Always logs at INFO level to the "reactor" log.
     */
    static synchronized void log(String message) {
        LogHandler.log( "reactor", Level.INFO, new StringBuffer().append( "UserManager: " ).append( message ).toString() );
    }

    /**
     * Returns null when the cookie is absent or holds "UNAUTH", when its digest does not match, or
     * when the digest matches but no such user is loaded.
     */
    public User extractUserFromCookies(Properties headers) {
        String cookie = findCookie( headers );
        if( cookie == null ) {
            debug( new StringBuffer().append( "Auth cookie: " ).append( FusionReactor.getCookieName() ).append( " not found." ).toString() );
            return null;
        }
        if( !cookie.equals( "UNAUTH" ) ) {
            User user;
            String username;
            String digest;
            // Only the first two parts are used, so a value "a:b:c" is checked as login a with
            // digest b.
            String els[] = cookie.split( ":" );
            // A cookie holding only a digest belongs to the Administrator
            if( els.length < 2 ) {
                username = "Administrator";
                digest = els[0];
            } else {
                username = els[0];
                digest = els[1];
            }
            // Recomputes the digest exactly as generateAuthenticationCookie does; the comparison
            // is case-sensitive.
            if( digest.equals( FusionReactor.md5( new StringBuffer().append( username ).append( FusionReactor.secret ).toString() ) ) ) {
                user = (User) this.users.get( username );
                if( user == null ) {
                    debug( new StringBuffer().append( "User " ).append( username ).append( " digest compare okay, but user doesn't exist." ).toString() );
                    return null;
                } else {
                    return user;
                }
            } else {
                debug( new StringBuffer().append( "User " ).append( username ).append( " digest compare failed." ).toString() );
                return null;
            }
        } else {
            return null;
        }
    }

    public User getUser(String username) {
        return (User) this.users.get( username );
    }

    /**
     * Returns the first user with that role name in HashMap order. When several users share the
     * role, which one is returned is not fixed.
     */
    public synchronized User getUserForRole(String role) {
        User curUser;
        for( Iterator i = this.users.values().iterator(); i.hasNext(); ) {
            curUser = (User) i.next();
            if( curUser.getRole().getName().equals( role ) )
                return curUser;
        }

        return null;
    }

    /**
     * Tries three spellings of the Cookie header, splits on ";" and trims each part. The name is
     * the text before the first "=", and the value is everything after it. For example, "a=1;
     * <name>=ops:abc=" returns "ops:abc=".
     */
    private static String findCookie(Properties headers) {
        String cookies = headers.getProperty( "Cookie" );
        if( cookies == null )
            cookies = headers.getProperty( "COOKIE" );
        if( cookies == null )
            cookies = headers.getProperty( "cookie" );
        if( cookies != null ) {
            String cookie[] = cookies.split( ";" );
            for( int i = 0; i < cookie.length; ++i ) {
                String current = cookie[i].trim();
                String name = current.split( "=" )[0];
                if( name.equals( FusionReactor.getCookieName() ) ) {
                    return current.split( "=", 2 )[1];
                }
            }

        }
        return null;
    }
}
