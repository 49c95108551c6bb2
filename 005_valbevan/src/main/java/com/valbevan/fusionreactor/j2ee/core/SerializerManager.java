package com.valbevan.fusionreactor.j2ee.core;

/**
 * SerializerManager encodes and decodes the mode in which FusionReactor serialises to the proxy.
 */
public class SerializerManager {

  /** The FusionReactor is not sending data to the proxy. */
  public static final int SM_OFF = 0;
  /** The FusionReactor is only sending requests but no responses to the proxy. */
  public static final int SM_REQUEST = 1;
  /** The FusionReactor is sending both responses and requests to the proxy. */
  public static final int SM_ALL = 2;

  public SerializerManager() {
  }

  /** Given a string representation of a mode, return the corresponding static field value.
   *  e.g.
   *    "OFF"     ->  SM_OFF
   *    "REQUEST" ->  SM_REQUEST
   *    "ALL"     ->  SM_ALL
   *  @param  mode  The string representation of the mode in which FR is serialising to the proxy.
   *  @return The mode from the fields in this class from the input {@code mode}.
   */
  public static int encodeSerializerMode(String mode) {
    // A null mode throws NullPointerException; matching ignores case, so "all" and "All" both give
    // SM_ALL.
    if (mode.equalsIgnoreCase("OFF")) {
      return SM_OFF;
    }
    if (mode.equalsIgnoreCase("REQUEST")) {
      return SM_REQUEST;
    }
    if (mode.equalsIgnoreCase("ALL")) {
      return SM_ALL;
    }
    // Any unrecognised text falls back to SM_OFF rather than failing, so a misspelt mode silently
    // turns sending off.
    return SM_OFF;
  }

  /** Given an integer mode, return the corresponding string representation of the mode field.
   *  e.g.
   *    SM_OFF      ->  "not active."
   *    SM_REQUEST  ->  "active for requests only.";
   *    SM_ALL      ->  "active for both requests and responses."
   * @param  sm_mode The integer value of the mode in which FR is serialising to the proxy.
   * @return The mode from the fields in this class from {@code sm_mode}
   * */
  public static String decodeSerializerMode(int sm_mode) {
    switch(sm_mode) {
      case SM_OFF: return "not active.";
      case SM_REQUEST: return "active for requests only.";
      case SM_ALL: return "active for both requests and responses.";
      // Integers outside 0..2 give "unknown" instead of an exception.
      default: return "unknown";
    }
  }
}
