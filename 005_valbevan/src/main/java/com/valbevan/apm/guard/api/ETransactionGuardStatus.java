package com.valbevan.apm.guard.api;

import com.valbevan.apm.transit.txn.BaseTransaction;

/**
 * Keys for different types of transaction status that correspond to different Guard
 * outcomes.
 */
public enum ETransactionGuardStatus {
	// @formatter:off
	
	GD_REJECTED_BOUNCED("[Rejected]", 
					"This transaction was immediately rejected and did not run.",
					"REJECTED"),
	/**
	 * The first argument is the short bracketed label used as the display text, the second is the
	 * long description and the third is the upper-case token returned by asLogShort.
	 */
	GD_REJECTED_QUEUED("[Queue/Expired]", 
						"This transaction was queued until it timed out, and did not run.",
						"EXPIRED"),
	GD_ACCEPTED_NOTIFY("[Notify]",
						"This is for notification only. No special action was taken on the transaction.",
						"NOTIFY"),
	GD_ENQUEUED("[Queued]", 
			"This transaction has been queued.",
			"QUEUED"),
	/**
	 * Only this constant's long text carries format specifiers, so getLongTextString fills in a %d
	 * duration and a %s phrase for it and for no other constant.
	 */
	GD_TIMEDOUT_ABORTED_RULE("[Timeout/Aborted]",
							"This transaction has been running for approximately %dms, and %s.", 
							"ABORT"),
	GD_APIKILL("[API/Aborted]", 
			"This transaction has been killed as a result of a Guard API call.",
			"FRAPIKILLED"),
	GD_MANUAL_KILL("[Manual Abort]", 
	 				"This transaction has been killed manually.",
	 				"MANUALLYKILLED"),
	GD_MANUAL_KILL_ATTEMPTED("[Manual Abort Failed]",
							"This transaction would not abort after a manual or API kill was attempted.",
							"MANUALKILLFAILED"),
	GD_CANCELLED("[Cancelled]",
				"This transaction has been manually removed from a queue.",
				"CANCELLED"),
	GD_ACCEPTED("[Accepted]", 
				"This transaction was accepted or has not yet been processed by a Guard rule.",
				"UNPROCESSED");

	

	// @formatter:on
	
	private static final String NATIVE_WARNING = 
			"Note that if the transaction is currently waiting within a native system call (such as file access or socket activity) then it will not be possible to kill it.";

	private String shortText;

	private String longText;
	
	private String logShort;

	ETransactionGuardStatus(String shortText, String longText, String logShort) {
		this.shortText = shortText;
		this.longText = longText;
		this.logShort = logShort;
	}

	/**
	 * Get the short text description of this status.
	 * 
	 * @return the short text
	 */
	public String getShortText() {
		return shortText;
	}
	
	@Override
	public String toString() {
		return getShortText();
	}
	
	/**
	 * Get the long text description of this status. The returned {@code String}
	 * may be configured to show dynamic content based on the state of the 
	 * transaction passed.
	 * 
	 * @param txn the transaction's state that initiated this set of status information,
	 * not null.
	 * @return the long text description
	 */
	public String getLongTextString(BaseTransaction txn) {
		// A transaction that has not finished yet is reported as not aborted and gets the
		// native-call warning appended. The %d specifier needs getDuration to give an integral
		// value.
		if (ordinal() == GD_TIMEDOUT_ABORTED_RULE.ordinal()) {
			return String.format(longText, 
								txn.getDuration(),
								(txn.isFinished() ? "has been aborted" : "has not yet aborted - " + NATIVE_WARNING));
		}
		else {
			return longText;
		}
	}
	
	/**
	 * This method will retrieve the current Guard status stored on the transaction.
	 * If no status is currently found, a "fall-back" default status will be returned. 
	 * 
	 * @param txn the transaction to query, not null.
	 * @return the current transaction status, not null.
	 */
	public static ETransactionGuardStatus getTransactionStatus(BaseTransaction txn) {
		ETransactionGuardStatus status = null;
		
		try {
			// This cast throws ClassCastException if something other than an
			// ETransactionGuardStatus is stored at this path.
			status = (ETransactionGuardStatus) txn.getProperty("/_Guard/Status");
		} catch (BaseTransaction.PathException impossible) {
			impossible.printStackTrace();
		}
		
		// If the property is absent or the path lookup failed, GD_ACCEPTED is returned, so callers
		// never receive null.
		if (status == null) {
			status = GD_ACCEPTED;
		}
		return status;
	}

	/**
	 * @return the logShort
	 */
	public String asLogShort() {
		return logShort;
	}
}
