/*
 * Lists the outcomes a guard can record for a transaction. Each constant carries a bracketed short
 * label, which toString returns, a longer explanation and a log token. getTransactionStatus reads
 * the status stored on a transaction under the "/_Guard/Status" property path. getLongTextString
 * builds the timeout-abort text from the transaction's duration and finished state.
 */
package com.valbevan.apm.guard.api;

import com.valbevan.apm.transit.txn.BaseTransaction;

public enum ETransactionGuardStatus {
  GD_REJECTED_BOUNCED("[Rejected]", "This transaction was immediately rejected and did not run.", "REJECTED"), GD_REJECTED_QUEUED(
      "[Queue/Expired]",
      "This transaction was queued until it timed out, and did not run.",
      "EXPIRED"
  ), GD_ACCEPTED_NOTIFY(
      "[Notify]",
      "This is for notification only. No special action was taken on the transaction.",
      "NOTIFY"
  ), GD_ENQUEUED("[Queued]", "This transaction has been queued.", "QUEUED"), GD_TIMEDOUT_ABORTED_RULE(
      "[Timeout/Aborted]",
      "This transaction has been running for approximately %dms, and %s.",
      "ABORT"
  ), GD_APIKILL(
      "[API/Aborted]",
      "This transaction has been killed as a result of a Guard API call.",
      "FRAPIKILLED"
  ), GD_MANUAL_KILL(
      "[Manual Abort]",
      "This transaction has been killed manually.",
      "MANUALLYKILLED"
  ), GD_MANUAL_KILL_ATTEMPTED(
      "[Manual Abort Failed]",
      "This transaction would not abort after a manual or API kill was attempted.",
      "MANUALKILLFAILED"
  ), GD_CANCELLED(
      "[Cancelled]",
      "This transaction has been manually removed from a queue.",
      "CANCELLED"
  ), GD_ACCEPTED(
      "[Accepted]",
      "This transaction was accepted or has not yet been processed by a Guard rule.",
      "UNPROCESSED"
  ), GD_ERROR(
      "[Guard Error]",
      "This transaction could not be gated due to an error while processing the configured rules.",
      "ERROR"
  );

  /**
   * Appended only to the timeout-abort text, and only while the transaction has not finished.
   */
  private static final String NATIVE_WARNING =
      "Note that if the transaction is currently waiting within a native system call (such as file access or socket "
          + "activity) then " +
          "it will not be possible to kill it.";

  private String shortText;
  private String longText;
  private String logShort;

  ETransactionGuardStatus( String shortText, String longText, String logShort ) {
    this.shortText = shortText;
    this.longText = longText;
    this.logShort = logShort;
  }

  public String getShortText() {
    return shortText;
  }

  /**
   * Returns the bracketed label, so concatenation or logging shows e.g. "[Queued]" rather than the
   * constant name.
   */
  public String toString() {
    return getShortText();
  }

  public String getLongTextString( BaseTransaction txn ) {
    // Only the GD_TIMEDOUT_ABORTED_RULE text has placeholders, %d then %s. For a duration of 1500
    // on an unfinished transaction it reads "...approximately 1500ms, and has not yet aborted - "
    // followed by the native warning. Every other constant returns its text unchanged, and txn is
    // not touched.
    if ( ordinal() == ETransactionGuardStatus.GD_TIMEDOUT_ABORTED_RULE.ordinal() ) {
      return String.format(
          longText,
          txn.getDuration(),
          !txn.isFinished() ? "has not yet aborted - " + NATIVE_WARNING : "has been aborted"
      );
    } else {
      return longText;
    }
  }

  public static ETransactionGuardStatus getTransactionStatus( BaseTransaction txn ) {
    ETransactionGuardStatus status = null;

    try {
      // The cast succeeds only when the stored value is an ETransactionGuardStatus or null.
      status = (ETransactionGuardStatus) txn.getProperty( "/_Guard/Status" );
    } catch ( BaseTransaction.PathException e ) {
      e.printStackTrace();
    }

    // An absent property and a caught PathException both leave status null, so this method never
    // returns null and falls back to GD_ACCEPTED.
    if ( status == null ) {
      status = GD_ACCEPTED;
    }

    return status;

  }

  /**
   * The token can differ from the constant name; for example GD_TIMEDOUT_ABORTED_RULE logs as
   * "ABORT".
   */
  public String asLogShort() {
    return logShort;
  }

}
