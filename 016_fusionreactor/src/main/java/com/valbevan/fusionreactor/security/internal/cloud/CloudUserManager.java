package com.valbevan.fusionreactor.security.internal.cloud;

import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.security.internal.cloud.jwt.TunnelJWT;
import com.valbevan.fusionreactor.security.internal.cloud.jwt.TunnelJWTPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.jodah.expiringmap.ExpirationPolicy;
import net.jodah.expiringmap.ExpiringMap;

import org.osgi.service.log.LogService;

/**
 * Responsible for creating CloudUser's from JWT's in authorization headers, and configuring the "default home URL".
 */
public class CloudUserManager {

  /**
   * Appended to the email address to form the config key that holds that user's home URL.
   */
  protected static final String USER_CONFIG_SUFFIX = ".cloud_user";
  /**
   * Cache bound, set by the fr.cloud_users.cache.max system property and 100 by default.
   */
  private static final int MAX_CACHED_USERS = Integer.getInteger("fr.cloud_users.cache.max", 100);

  private final IConfiguration config;
  private final LogService logger;
  protected final ExpiringMap<String, CloudUser> cloudUsers;

  public CloudUserManager(IConfiguration config, LogService logger) {
    // Entries expire one hour after their last read, so active sessions skip parsing the token
    // again.
    this.cloudUsers = ExpiringMap.builder()
        .maxSize(MAX_CACHED_USERS)
        .expiration(1, TimeUnit.HOURS)
        .expirationPolicy(ExpirationPolicy.ACCESSED)
        .build();
    this.config = config;
    this.logger = logger;
  }

  /**
   * Returns null when the header is missing, the token fails to parse, or its claims give no user.
   */
  public CloudUser retrieveTunnelledCloudUser(Map requestHeaders) {
    String authHeader = (String) requestHeaders.get("Authorization");
    if (authHeader == null) {
      logger.log(LogService.LOG_ERROR, "tunnelled request has no auth header");
      return null;
    }
    // Keyed by the full header, so a new token yields a new user object.
    CloudUser cachedCloudUser = cloudUsers.get(authHeader);
    if (cachedCloudUser != null) {
      return cachedCloudUser;
    }
    TunnelJWTPayload payload;
    try {
      payload = TunnelJWT.fromAuthHeader(authHeader);
    } catch (Throwable t) {
      logger.log(LogService.LOG_ERROR, "failed to retrieve payload from JWT", t);
      return null;
    }
    CloudUser newCloudUser = CloudUser.create(config, payload.getEmail(), payload.getCloudRole());
    // Failures are not cached, so every retry parses the token again.
    if (newCloudUser != null) {
      cloudUsers.put(authHeader, newCloudUser);
    } else {
      logger.log(LogService.LOG_ERROR, "failed to create cloud user");
    }
    return newCloudUser;
  }

  /**
   * Persists only the home URL, under the email-based key. Always returns true; failures surface
   * as exceptions.
   */
  public synchronized boolean save(CloudUser user) throws ConfigurationInvalidException {
    Map<String, String> userConf = new HashMap<>(1);
    userConf.put(user.getUserName() + USER_CONFIG_SUFFIX, user.getHomeUrl());
    config.applyChanges(userConf);
    return true;
  }

  public void clearCache() {
    cloudUsers.clear();
  }
}
