package com.valbevan.fusionreactor.flex.dao;

/**
 * Raised when the debug data of a request cannot be read.
 */
public class DAOException extends Exception {

  public DAOException(String message) {
    super(message);
  }

  public DAOException(String message, Throwable cause) {
    super(message, cause);
  }
}
