/*
 * A checked exception thrown by Role.getByName when a name matches no role.
 */
package com.valbevan.fusionreactor.plugin.security;

public class RoleInvalidException extends Exception {

  public RoleInvalidException(String msg) {
    super(msg);
  }
}
