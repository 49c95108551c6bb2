package com.valbevan.fusionreactor.install;

/**
 * Checked exception for instance-manager permission failures; every constructor only forwards to
 * the matching Exception constructor.
 */
public class InstanceManagerPermissionsException extends Exception {

  private static final long serialVersionUID = 7247079299272178472L;

  /**
   * Parameterless constructor.
   */
  public InstanceManagerPermissionsException() {
    super();
  }

  /**
   * Constructor with a message parameter.
   *
   * @param message String
   */
  public InstanceManagerPermissionsException(String message) {
    super(message);
  }

  /**
   * Constructor with a message and throwable parameters.
   *
   * @param message String
   * @param cause Throwable
   */
  public InstanceManagerPermissionsException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Constructor with a throwable parameter.
   *
   * @param cause Throwable
   */
  public InstanceManagerPermissionsException(Throwable cause) {
    super(cause);
  }
}
