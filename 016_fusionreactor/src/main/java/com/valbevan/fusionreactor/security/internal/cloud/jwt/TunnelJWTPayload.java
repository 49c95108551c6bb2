package com.valbevan.fusionreactor.security.internal.cloud.jwt;

/**
 * Represents the payload of a decoded JWT.
 */
public class TunnelJWTPayload {
  private String email;
  private String cloudRole;

  /**
   * Built only in this package from the decoded "email" and "role" claims, without checks.
   */
  protected TunnelJWTPayload(String email, String cloudRole) {
    this.email = email;
    this.cloudRole = cloudRole;
  }

  /**
   * The user email address.
   *
   * @return the email address of the user.
   */
  public String getEmail() {
    return email;
  }

  /**
   * The user's role in the fr cloud account.
   *
   * @return the user's cloud role.
   */
  public String getCloudRole() {
    return this.cloudRole;
  }
}
