package com.valbevan.fusionreactor.security.internal.cloud;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.security.IUser;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.security.internal.UserManager;

/**
 * A user whose identity and role come from a token. It has no local password, and only its home
 * URL is ever persisted.
 */
public class CloudUser implements IUser {
  private final String emailAddress;
  private final Role onPremRole;
  private String homeUrl;

  /**
   * Returns null for an unknown role name or an empty email. The home URL is read from the config
   * key email + ".cloud_user".
   */
  public static CloudUser create(IConfiguration config, String emailAddress, String rawCloudRole) {
    CloudRole cloudRole = CloudRole.fromString(rawCloudRole);
    if (cloudRole == null || emailAddress == null || emailAddress.isEmpty()) {
      return null;
    }
    return new CloudUser(
        emailAddress,
        cloudRole.getLocalRole(),
        config.getStringValue(emailAddress + CloudUserManager.USER_CONFIG_SUFFIX)
    );
  }

  // set everything to null/default
  private CloudUser() {
    this.emailAddress = null;
    this.onPremRole = null;
  }

  // explicitly private
  private CloudUser(String emailAddress, Role onPremRole, String homeUrl) {
    this.emailAddress = emailAddress;
    this.onPremRole = onPremRole;
    this.homeUrl = homeUrl;
  }

  public String getDisplayInfo() {
    return getUserName() + " - " + getRole().getFriendlyName();
  }

  @Override
  public String getUserName() {
    return this.emailAddress;
  }

  /**
   * A global override, when set, wins over this user's own home URL.
   */
  public String getHomeUrl() {
    return UserManager.HOME_URL_OVERRIDE != null
        ? UserManager.HOME_URL_OVERRIDE
        : this.homeUrl;
  }

  /**
   * Changes only this instance. CloudUserManager.save writes it to config.
   */
  @Override
  public void setHomeUrl(String homeUrl) {
    this.homeUrl = homeUrl;
  }

  public Role getRole() {
    return this.onPremRole;
  }

  // CLOUD USERS WILL NEVER BE DISABLED
  public boolean isDisabled() {
    return false;
  }

  /**
   * No local credentials exist, so the password methods return null or false.
   */
  public String getPasswordHash() {
    return null;
  }

  public boolean hasMD5Password() {
    return false;
  }

  public String getFullPassword() {
    return null;
  }
}
