package com.valbevan.apm.guard.api;

import com.valbevan.apm.transit.txn.BaseTransaction;

/**
 * Contains symbolic strings indicating the disposition of a
 * transaction from the aspect of the guard gate.
 */
public enum ETransactionGuardStatus {

	/**
	 * Each constant carries a display label, a long description and a short log token, in that
	 * constructor order.
	 */
	GD_REJECTED_BOUNCED("[Rejected]", "This transaction was immediately rejected and did not run.", "REJECTED"), //$NON-NLS-1$ //$NON-NLS-2$
	GD_REJECTED_QUEUED("[Queue/Expired]", "This transaction was queued until it timed out, and did not run.", "EXPIRED"), //$NON-NLS-1$ //$NON-NLS-2$
	GD_ACCEPTED_NOTIFY("[Notify]", "This is for notification only. No special action was taken on the transaction.", "NOTIFY"), //$NON-NLS-1$ //$NON-NLS-2$
	GD_ENQUEUED("[Queued]", "This transaction has been queued.", "QUEUED"), //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * This long text is a format string expecting a duration in milliseconds and a phrase, filled
	 * in only by getLongTextString.
	 */
	GD_TIMEDOUT_ABORTED_RULE("[Timeout/Aborted]", "This transaction has been running for approximately %dms, and %s.", "ABORT"), //$NON-NLS-1$ //$NON-NLS-2$
	GD_APIKILL("[API/Aborted]", "This transaction has been killed as a result of a Crash Protection API call.", "FRAPIKILLED"), //$NON-NLS-1$ //$NON-NLS-2$
	GD_MANUAL_KILL("[Manual Abort]", "This transaction has been killed manually.", "MANUALLYKILLED"), //$NON-NLS-1$ //$NON-NLS-2$
	GD_MANUAL_KILL_ATTEMPTED("[Manual Abort Failed]", "This transaction would not abort after a manual or API kill was attempted.", "MANUALKILLFAILED"), //$NON-NLS-1$ //$NON-NLS-2$
	GD_CANCELLED("[Cancelled]", "This transaction has been manually removed from a queue.", "CANCELLED"), //$NON-NLS-1$ //$NON-NLS-2$
	GD_ACCEPTED("[Accepted]", "This transaction was accepted or has not yet been processed by a Crash Protection rule.", "UNPROCESSED"), //$NON-NLS-1$ //$NON-NLS-2$
	GD_ERROR("[Crash Protection Error]", "This transaction could not be gated due to an error while processing the configured rules.", "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Appended to the timeout text only while the aborted transaction has not yet finished.
	 */
	private final static String NATIVE_WARNING = "Note that if the transaction is currently waiting within a native " + //$NON-NLS-1$
			"system call (such as file access or socket activity) then it will not be possible to kill it."; //$NON-NLS-1$
	
	private String shortText;
	
	private String longText;
	
	private String logShort;
	
	private ETransactionGuardStatus(String shortText, String longText, String logShort) {
		this.shortText = shortText;
		this.longText = longText;
		this.logShort = logShort;
	}

	/**
	 * Short literal description.
	 */
	public String getShortText() {
		return shortText;
	}
	
	@Override
	public String toString() {
		return getShortText();
	}

	/**
	 * Verbose description formatted with caller-provided information.
	 */
	public String getLongTextString(BaseTransaction txn) {
		// Only the timeout status has format placeholders; every other status returns its long
		// text unchanged.
		if (this.ordinal() == GD_TIMEDOUT_ABORTED_RULE.ordinal()) {
			// Example: a 5000ms unfinished transaction gives "running for approximately 5000ms,
			// and has not yet aborted - " followed by the native call warning.
			return String.format(longText,
								 txn.getDuration(),
								 (!txn.isFinished() 
										 ? "has not yet aborted - " + NATIVE_WARNING //$NON-NLS-1$
										 : "has been aborted")); //$NON-NLS-1$
		}
		return longText;
	}

	/**
	 * Retrieve the transaction's status
	 * @param txn	The transaction to retrieve status on
	 * @return	The appropriate symbol
	 */
	public static ETransactionGuardStatus getTransactionStatus(BaseTransaction txn) {
		// A missing property or a path lookup failure both fall back to GD_ACCEPTED, so callers
		// never receive null.
		ETransactionGuardStatus status = null;
		try {
			// The cast assumes whatever is stored at this path is a status constant; any other
			// type throws ClassCastException here.
			status = (ETransactionGuardStatus) txn.getProperty("/_Guard/Status"); //$NON-NLS-1$
		} catch (BaseTransaction.PathException e) {
			e.printStackTrace();
		}
		if (status == null) {
			status = GD_ACCEPTED;
		}
		return status;
	}

	/**
	 * Short uppercase token such as "EXPIRED" or "ABORT", kept separate from the bracketed display
	 * label.
	 */
	public String asLogShort() {
		return logShort;
	}
}
