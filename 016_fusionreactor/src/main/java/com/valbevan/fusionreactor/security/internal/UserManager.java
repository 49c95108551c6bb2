/*
 * Loads users from the configuration entries "user.0", "user.1" and so on into an in-memory map,
 * then answers credential checks, cookie generation and parsing, and user lookups from that map. A
 * local authentication cookie is "username:digest", where the digest is the md5 of the username
 * joined with the configured "secret". Parsing recomputes that digest and compares it. Requests
 * tunnelled through the cloud go to a CloudUserManager instead. Changes to a password, home URL or
 * disabled state alter User objects in the map, then save() writes every entry back through the
 * configuration and rebuilds the map. activate must run first, because it builds the map and
 * creates the CloudUserManager that later calls depend on.
 */
package com.valbevan.fusionreactor.security.internal;

import com.valbevan.fusionreactor.capi.http.IHttpFetcherService;
import com.valbevan.fusionreactor.capi.license.ISessionProvider;
import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.config.convention.Encoder;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.osgi.fwh.IFrameworkLicenseCallback;
import com.valbevan.fusionreactor.osgi.fwh.License;
import com.valbevan.fusionreactor.plugin.security.IUser;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.plugin.security.RoleInvalidException;
import com.valbevan.fusionreactor.plugin.toolkit.osgi.log.LogTools;
import com.valbevan.fusionreactor.security.IUserManager;
import com.valbevan.fusionreactor.security.InsufficientPrivilegeException;
import com.valbevan.fusionreactor.security.PrivilegeException;
import com.valbevan.fusionreactor.security.internal.cloud.CloudUser;
import com.valbevan.fusionreactor.security.internal.cloud.CloudUserManager;
import com.valbevan.fusionreactor.security.internal.cloud.SecurityUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.log.LogService;

/**
 * The component starts as soon as its mandatory references are bound and takes no
 * configuration-admin configuration of its own; user data comes through the IConfiguration
 * reference.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service
public class UserManager implements IUserManager, IFrameworkLicenseCallback {

   @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
   private IConfiguration configuration;

   @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
   private EventAdmin eventAdmin;

   /**
    * With a static policy, replacing this service deactivates and then reactivates the whole
    * component.
    */
   @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.STATIC)
   protected ISessionProvider sessionProvider;

   @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
   protected volatile IHttpFetcherService httpService;

   private LogService logger;

   protected ComponentContext context;

   private static final String LOG_PREFIX = "UserManager";

   /**
    * Keyed by the configuration entry name such as "user.0", not by username, so save() writes
    * each user back under the key it was read from, while name lookups scan the values.
    */
   private final Map<String, User> users = new ConcurrentHashMap<String, User>();

   private CloudUserManager cloudUserManager;

   /**
    * An optional home url override, taken from the "frhomepage" system property. When set, it replaces the home url of every user.
    */
   public static String HOME_URL_OVERRIDE;

   static {
      // For example, -Dfrhomepage=metrics yields "?p=metrics", which User.getHomeUrl then returns
      // for every user; an empty property counts as unset.
      final String homePage = System.getProperty( "frhomepage" );
      if( homePage != null && !homePage.isEmpty() ) {
         HOME_URL_OVERRIDE = "?p=" + homePage;
      } else {
         HOME_URL_OVERRIDE = null;
      }
   }

   protected void activate( ComponentContext context ) {
      // The logger is set before the CloudUserManager is built because that constructor receives
      // it.
      this.logger = LogTools.getLog( context.getBundleContext(), LOG_PREFIX );
      this.context = context;
      this.buildUsers();
      this.cloudUserManager = new CloudUserManager( this.configuration, this.logger );
   }

   protected void deactivate( ComponentContext context ) {
      // Guards the case where activate did not get as far as creating the cloud manager.
      if( cloudUserManager != null ) {
         cloudUserManager.clearCache();
      }
   }

   private void buildUsers() {
      // Clearing first means users removed from the configuration disappear when save() reloads
      // through this method.
      users.clear();
      int id = 0;
      // Reads consecutive indexes and stops at the first missing one, so a gap such as a missing
      // "user.1" hides "user.2" and every later entry.
      String user = configuration.getStringValue( "user." + id );
      while( user != null ) {

         // Each entry has the form "name,role,password[,homeUrl]", which is what
         // User.asConfigString writes; an entry with fewer than three fields throws here.
         String[] elements = user.split( "," );
         String username = elements[0];
         String rolename = elements[1];
         String password = elements[2];

         String homeUrl = null;
         // Only exactly four fields set a home URL; five or more leave it null.
         if( elements.length == 4 ) {
            homeUrl = elements[3];
         }

         try {
            // An unknown role name skips only this user; the loop still moves on to the next
            // index.
            users.put( "user." + id, new User( username, Role.getByName( rolename ), password, homeUrl ) );
         } catch( RoleInvalidException e ) {
            e.printStackTrace();
         }

         user = configuration.getStringValue( "user." + ++id );
      }
   }

   /*
    * (non-Javadoc)
    * @see com.valbevan.fusionreactor.security.IUserManager#validateCredentials(java.lang.String, java.lang.String)
    */
   @Override
   public boolean validateCredentials( String userName, String password ) {
      // Both an unknown user and a wrong password give false, so callers cannot tell the two
      // apart.
      User user = _getUser( userName );
      if( user == null ) {
         return false;
      }
      return user.validate( password );
   }

   /*
    * (non-Javadoc)
    * @see com.valbevan.fusionreactor.security.IUserManager#validateCredential(java.lang.String, java.lang.String)
    */
   @Override
   public IUser validateCredential( String userName, String password ) {
      User user = _getUser( userName );

      if( user == null ) {
         return null;
      }

      if( user.validate( password ) ) {
         return user;
      } else {
         return null;
      }
   }

   /*
    * (non-Javadoc)
    * @see com.valbevan.fusionreactor.security.IUserManager#getAllUsernames()
    */
   @Override
   public String[] getAllUsernames() {
      List<String> userNames = new ArrayList<String>();
      for( User user : users.values() ) {
         userNames.add( user.getUserName() );
      }
      return userNames.toArray( new String[users.size()] );
   }

   /*
    * (non-Javadoc)
    * @see com.valbevan.fusionreactor.security.IUserManager#generateAuthenticationCookie(com.valbevan.fusionreactor.plugin.security.IUser)
    */
   @Override
   public String generateAuthenticationCookie( IUser user ) {
      return generateAuthenticationCookie( user.getUserName() );
   }

   /*
    * (non-Javadoc)
    * @see com.valbevan.fusionreactor.security.IUserManager#generateAuthenticationCookie(java.lang.String)
    */
   @Override
   public String generateAuthenticationCookie( String user ) {
      // For user "admin" the result is "admin:" followed by md5("admin" + secret). Nothing else is
      // stored, so changing "secret" invalidates every cookie already issued.
      return user + ":" + Encoder.md5( user + configuration.getStringValue( "secret" ) );
   }

   /*
    * (non-Javadoc)
    * @see com.valbevan.fusionreactor.security.IUserManager#extractUserFromCookieString(java.lang.String)
    */
   @Override
   public IUser extractUserFromCookieString( String cookie ) {
      if( cookie == null ) {
         return null;
      }

      // The literal "UNAUTH" is treated the same as having no cookie.
      if( cookie.equals( "UNAUTH" ) ) {
         return null;
      }

      // Exactly one ":" is required, so a username that contains ":" never parses back to a user.
      String[] els = cookie.split( ":" );
      if( els.length != 2 ) {
         return null;
      }

      String username = els[0];
      String digest = els[1];

      // MessageDigest.isEqual does not return early at the first differing byte. A correct digest
      // for a username that is no longer configured still yields null from _getUser.
      String expected = Encoder.md5( username + configuration.getStringValue( "secret" ) );
      if( expected != null && MessageDigest.isEqual( digest.getBytes( StandardCharsets.UTF_8 ), expected.getBytes( StandardCharsets.UTF_8 ) ) ) {
         return _getUser( username );
      } else {
         return null;
      }
   }

   /*
    * (non-Javadoc)
    * @see com.valbevan.fusionreactor.security.IUserManager#extractUserFromRequest(java.util.Map, boolean)
    */
   @Override
   public IUser extractUserFromRequest( Map headers, boolean isCloudTunnelRequest ) {
      if( isCloudTunnelRequest ) {
         return cloudUserManager.retrieveTunnelledCloudUser( headers );
      } else {
         // The cookie name depends on the configured "name", so renaming it leaves existing
         // cookies unmatched.
         String cookie = SecurityUtil.findCookie( headers, this.getCookieName() );
         return extractUserFromCookieString( cookie );
      }
   }

   /*
    * (non-Javadoc)
    * @see com.valbevan.fusionreactor.security.IUserManager#extractUserFromCookies(java.util.Map)
    */
   @Override
   public IUser extractUserFromCookies( Map headers ) {
      return extractUserFromRequest( headers, false );
   }

   /*
    * (non-Javadoc)
    * @see com.valbevan.fusionreactor.security.IUserManager#getUser(java.lang.String)
    */
   @Override
   public IUser getUser( String username ) {
      return _getUser( username );
   }

   /*
    * (non-Javadoc)
    * @see com.valbevan.fusionreactor.security.IUserManager#getUserForRole(com.valbevan.fusionreactor.plugin.security.Role)
    */
   @Override
   public IUser getUserForRole( Role role ) {
      // Returns the first match in ConcurrentHashMap iteration order, which is not configuration
      // order, so with several users in one role the choice is not fixed.
      for( User user : users.values() ) {
         if( user.getRole().equals( role ) ) {
            return user;
         }
      }
      return null;
   }

   /*
    * (non-Javadoc)
    * @see com.valbevan.fusionreactor.security.IUserManager#save()
    */
   @Override
   public synchronized boolean save() throws ConfigurationInvalidException {
      Map<String, String> usersForSave = new HashMap<String, String>();
      // Alongside the user entries, the saved map holds an entry keyed by this class name whose
      // value is the md5 of that name.
      usersForSave.put( this.getClass().getName(), Encoder.md5( this.getClass().getName() ) );
      synchronized( users ) {
         for( Map.Entry<String, User> entry : users.entrySet() ) {
            usersForSave.put( entry.getKey(), entry.getValue().asConfigString() );
         }
      }

      configuration.applyChanges( usersForSave );
      // Rebuilding replaces every User object, so User references held from before the save are no
      // longer the ones in the map.
      this.buildUsers();
      return true;
   }

   /*
    * (non-Javadoc)
    * @see com.valbevan.fusionreactor.security.IUserManager#updateUserPassword(java.lang.String, java.lang.String, java.lang.String)
    */
   @Override
   public boolean updateUserPassword( String userName, String password, String newPassword ) throws PrivilegeException, ConfigurationInvalidException {

      User user = _getUser( userName );

      if( user == null ) {
         throw new PrivilegeException( "No user found for username: " + userName );
      }

      if( !user.validate( password ) ) {
         throw new InsufficientPrivilegeException( "Password mismatch" );
      }

      // The old password is verified first. setPassword stores a PBKDF2 encoding, so a user saved
      // in MD5 form moves to the PBKDF2 format here.
      user.setPassword( newPassword );
      boolean save = this.save();

      // Notify subscribers of the password change
      eventAdmin.postEvent( new Event( PASSWORD_CHANGE_EVENT_TOPIC, new HashMap<String, Object>() ) );

      // The event is posted only after save returns and carries no properties; if save throws, no
      // event is sent.
      return save;
   }

   /*
    * (non-Javadoc)
    * @see com.valbevan.fusionreactor.security.IUserManager#updateUserHomeUrl(com.valbevan.fusionreactor.plugin.security.IUser, java.lang.String)
    */
   @Override
   public boolean updateUserHomeUrl( IUser user, String newHome ) throws ConfigurationInvalidException {
      if( user == null ) {
         return false;
      }

      user.setHomeUrl( newHome );

      // Cloud users are persisted by the CloudUserManager. Any other IUser triggers a full save,
      // which only writes objects held in the local map.
      return ((user instanceof CloudUser) ? this.cloudUserManager.save( (CloudUser) user ) : this.save());
   }

   /**
    * Disable a user.
    *
    * @param userName the user to disable
    * @return true if the users was disabled
    * @throws ConfigurationInvalidException
    * @throws PrivilegeException if this is not permitted
    */
   @Override
   public boolean disableUser( String userName ) throws ConfigurationInvalidException, PrivilegeException {
      // An unknown name gives null here, and the role check then throws a NullPointerException.
      User user = _getUser( userName );
      if( user.getRole().equals( Role.Administrator ) ) {
         throw new PrivilegeException( "Cannot disable Administrator account." );
      }
      // Uses the same marker value that User.isDisabled and User.validate recognise; setPassword
      // stores it unencoded and marks it MD5.
      user.setPassword( "D4E9C8094CB7F4A938E044D1DD0C1117" );
      return this.save();
   }

   /*
    * (non-Javadoc)
    * @see com.valbevan.fusionreactor.security.IUserManager#getCookieName()
    */
   @Override
   public String getCookieName() {
      return "FusionReactorAuthorization." + configuration.getStringValue( "name" ).toLowerCase();
   }

   @Override
   public boolean isAdminDisabled() {
      // Looks up by the literal username "Administrator" rather than by role, and throws if no
      // user has that name.
      User user = _getUser( "Administrator" );
      return user.isDisabled();
   }

   /**
    * Linear, case-sensitive scan; if names repeat, whichever the map yields first wins.
    */
   private User _getUser( String userName ) {
      for( User user : users.values() ) {
         if( user.getUserName().equals( userName ) ) {
            return user;
         }
      }
      return null;
   }

   /**
    * Clear the cloud user cache so user data is refreshed upon the next user request.
    */
   @Override
   public void licenseChanged( License oldLicense, License newLicense ) {
      // The cloud cache is cleared when a license appears, disappears or changes key. It is left
      // alone when both licenses are null or their keys are equal.
      if( oldLicense == null && newLicense == null ) {
         return;
      }

      if( oldLicense != null && newLicense != null ) {
         if( oldLicense.getLicenseKey().equals( newLicense.getLicenseKey() ) ) {
            return; // License hasn't changed - nothing to do.
         }
      }

      this.cloudUserManager.clearCache();
   }

   protected void bindConfiguration( IConfiguration configuration ) {
      this.configuration = configuration;
   }

   protected void unbindConfiguration( IConfiguration configuration ) {
      // Clears only when the departing service is the one currently held, so an unbind arriving
      // after a replacement bind keeps the new service.
      if( this.configuration == configuration ) {
         this.configuration = null;
      }
   }

   protected void bindEventAdmin( EventAdmin eventAdmin ) {
      this.eventAdmin = eventAdmin;
   }

   protected void unbindEventAdmin( EventAdmin admin ) {
      if( this.eventAdmin == admin ) {
         this.eventAdmin = null;
      }
   }

   protected void bindSessionProvider( ISessionProvider sessionProvider ) {
      this.sessionProvider = sessionProvider;
   }

   protected void unbindSessionProvider( ISessionProvider provider ) {
      if( this.sessionProvider == provider ) {
         this.sessionProvider = null;
      }
   }

   protected void bindHttpService( IHttpFetcherService httpService ) {
      this.httpService = httpService;
   }

   protected void unbindHttpService( IHttpFetcherService service ) {
      if( this.httpService == service ) {
         this.httpService = null;
      }
   }
}
