package com.valbevan.fusionreactor.security.internal;

import com.valbevan.fusionreactor.config.convention.Encoder;
import com.valbevan.fusionreactor.plugin.security.IUser;
import com.valbevan.fusionreactor.plugin.security.Role;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Represents a simple user of the system. Provides a base implementation of the {@link IUser} interface.
 * @see IUser
 */
public class User implements IUser {

   private String userName;
   private Role role;
   private String password;
   /**
    * Third ":"-separated field of a PBKDF2 password string; stays null while the user has an MD5
    * password.
    */
   private String pbkdf2PasswordHash;
   private String homeUrl;
   /**
    * Decides which check validate uses: MD5 digest comparison, or PBKDF2 validation of the full
    * stored string.
    */
   private boolean isMD5;

   /**
    * Creates an instance using the supplied parameters.
    *
    * @param userName the name of the user.
    * @param role the role given to the user.
    * @param password the password for the user.
    * @param homeUrl the default URL the user should be directed to upon login, may be null
    */
   User( String userName, Role role, String password, String homeUrl ) {
      this.userName = userName;
      this.role = role;
      this.password = password;
      this.homeUrl = homeUrl;
      this.isMD5 = Encoder.isMD5(password);
      if (!this.isMD5) {
          // A non-MD5 password needs at least three ":"-separated parts, otherwise this throws
          // ArrayIndexOutOfBoundsException.
          this.pbkdf2PasswordHash = password.split(":")[2];
      }

   }

   /*
    * (non-Javadoc)
    * @see com.valbevan.fusionreactor.plugin.security.IUser#getUserName()
    */
   @Override
   public String getUserName() {
      return userName;
   }

   void setUserName( String userName ) {
      this.userName = userName;
   }

   public Role getRole() {
      return role;
   }

   void setRole( Role role ) {
      this.role = role;
   }

   public String getPassword() {
      return this.password;
   }

   /**
    * Sets the password for this user.
    *
    * @param password the password that the user will use during login. This password is not stored in plain-text. An encoded format of this string is
    *           kept.
    */
   void setPassword( String password ) {
      if( password.equals( "D4E9C8094CB7F4A938E044D1DD0C1117" ) ) { // the blank-password marker, marks a disabled account
         this.password = password;
         this.isMD5 = true;
      } else {
         // Any other value is taken as plain text and kept only as a new PBKDF2 string, which
         // moves the user off MD5.
         this.password = Encoder.generatePBKDF2Password(password);
         this.pbkdf2PasswordHash = this.password.split(":")[2];
         this.isMD5 = false;
      }

   }

   /**
    * Returns the URL that this user should be directed to upon login.
    *
    * @return the URL that this user should be directed to upon login, or the configured override if there is one. If neither is set, null is returned.
    */
   public String getHomeUrl() {
      // The system-wide override wins over every per-user value.
      return UserManager.HOME_URL_OVERRIDE != null ? UserManager.HOME_URL_OVERRIDE : homeUrl;
   }

   /**
    * Sets the URL that this user should be directed to upon login.
    *
    * @param homeUrl the URL that this user should be directed to upon login.
    */
   @Override
   public void setHomeUrl( String homeUrl ) {
      this.homeUrl = homeUrl;
   }

   boolean validate( String incomingPassword ) {
      if (this.isMD5) {
          // an empty password matches the blank-password marker
          if( "".equals( incomingPassword ) && "D4E9C8094CB7F4A938E044D1DD0C1117".equals( this.password ) ) {
             return true;
          }
          String incomingHash = Encoder.md5( incomingPassword );
          // MessageDigest.isEqual takes the same time wherever the digests differ, so timing does
          // not reveal how much matched.
          return incomingHash != null && this.password != null
                && MessageDigest.isEqual( incomingHash.getBytes( StandardCharsets.UTF_8 ), this.password.getBytes( StandardCharsets.UTF_8 ) );
      } else {
          return Encoder.validatePBKDF2Password(incomingPassword, this.password);
      }

   }

   /*
    * (non-Javadoc)
    * @see com.valbevan.fusionreactor.plugin.security.IUser#isDisabled()
    */
   public boolean isDisabled() {
      // Disabled means no password, an empty one, or the marker that disableUser writes.
      return password == null || password.equals( "" ) || password.equals( "D4E9C8094CB7F4A938E044D1DD0C1117" );
   }

   public String getPasswordHash() {
      // For MD5 this is the whole stored value; for PBKDF2 only the third field, see
      // getFullPassword for the full string.
      return this.isMD5 ? this.password : this.pbkdf2PasswordHash;
   }

   /*
    * (non-Javadoc)
    * @see com.valbevan.fusionreactor.plugin.security.IUser#getFullPassword()
    */
   public String getFullPassword() {
      return this.password;
   }

   /*
    * (non-Javadoc)
    * @see com.valbevan.fusionreactor.plugin.security.IUser#hasMD5Password()
    */
   public boolean hasMD5Password() {
      return this.isMD5;
   }

   /*
    * (non-Javadoc)
    * @see com.valbevan.fusionreactor.plugin.security.IUser#asConfigString()
    */
   public String asConfigString() {
      // Read back by UserManager.buildUsers as name,role,password[,homeUrl]; no field may contain
      // a comma, since the reader splits on it.
      return userName + "," + role.getName() + "," + password + ((homeUrl != null && !homeUrl.equals( "" )) ? ("," + homeUrl) : "");
   }

}
