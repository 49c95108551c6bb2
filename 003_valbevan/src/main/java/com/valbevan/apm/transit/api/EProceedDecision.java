/*
 * Three gating outcomes whose toString gives a display word; for example, DELAYED_TRANSIENT shows
 * as "Queued".
 */
package com.valbevan.apm.transit.api;

public enum EProceedDecision {
  PROCEED( "Proceed" ), REJECTED( "Rejected" ), DELAYED_TRANSIENT( "Queued" );

  private String userFriendly;

  EProceedDecision( String userFriendly ) {
    this.userFriendly = userFriendly;
  }

  public String toString() {
    return userFriendly;
  }
}
