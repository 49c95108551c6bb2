/*
 * Transaction lifecycle states, each with a display label and a finished flag. REJECTED,
 * TIMED_OUT_FINISHED, FINISHED, SOFT_KILLED, KILLED and CASCADE_FORCED_FINISHED count as finished.
 * NASCENT (shown as "Waiting"), OPEN, OPENING, KILL_PENDING and KILL_FAILED do not.
 */
package com.valbevan.apm.transit.api;

public enum ETransactionStatus {
  NASCENT( "Waiting", false ),
  OPEN( "Open", false ),
  OPENING( "Opening", false ),
  REJECTED( "Rejected", true ),

  TIMED_OUT_FINISHED( "Timed Out", true ),
  FINISHED( "Finished", true ),

  KILL_PENDING( "Kill Pending", false ),
  KILL_FAILED( "Kill Failed", false ),

  SOFT_KILLED( "Soft Killed", true ),
  KILLED( "Killed", true ),

  CASCADE_FORCED_FINISHED( "Cascade Closed", true );

  private final String userFriendlyStatus;
  private final boolean isFinished;

  ETransactionStatus( String userFriendlyStatus, boolean isFinished ) {
    this.userFriendlyStatus = userFriendlyStatus;
    this.isFinished = isFinished;
  }

  public boolean isFinished() {
    return isFinished;
  }

  public String toString() {
    return userFriendlyStatus;
  }
}
