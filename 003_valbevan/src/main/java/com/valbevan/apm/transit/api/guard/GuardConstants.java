package com.valbevan.apm.transit.api.guard;

/**
 * <p>
 * Defines types used to communicate between various parts of the system, such as the transaction
 * object's encapsulated iformation and event parts.</p>
 *
 */
@SuppressWarnings("PublicField")
public abstract class GuardConstants {

	/**
	 * List of collected transactions.
	 */
	public static final String GD_TRANSACTION_SUBJECT__CTXT_TRANSACTION_LIST = "TransactionList";
	/**
	 * Serialised form of collected transactions.
	 */
	public static final String GD_TRANSACTION_SUBJECT = "Transaction";
	/**
	 * Mail the list of collected transactions.
	 */
	public static final String GD_TRANSACTION_ACTION__LISTMAILER = "TransactionListMailAction";

	/**
	 * General transaction filter.
	 */
	public static final String GD_TRANSACTION_FILTER__GENERAL = "TransactionFilter";
	/**
	 * Check the length of the transaction time peroid.
	 */
	public static final String GD_TRANSACTION_FILTER__DURATION = "TransactionTimeFilter";
	/**
	 * Immediate abort, great for when other rules confirm the need to break the chain.
	 */
	public static final String GD_TRANSACTION_ACTION__ABORT = "TransactionAbortAction";
	/**
	 * Indicate abort required to the aborting stage in the Guard rule set.
	 */
	public static final String GD_TRANSACTION_ACTION__ABORT__ABORT_CANDIDATE = "/_Transit/AbortCandidate";
	/**
	 * Processed flag.
	 */
	public static final String GD_TXN_PROPERTY__GUARD_ALREADY_PROCESSED = "/_Guard/AlreadyProcessed";
	/**
	 * Status field for aborting transactions.
	 */
	public static final String GD_TXN_PROPERTY__GUARD_STATUS = "/_Guard/Status";
	/**
	 * Name (accessible from the site) for a rule that says why the transaction was aborted.
	 */
	public static final String GD_TXN_PROPERTY__GUARD_RULE_STATUS_TEXT = "/_Guard/RuleStatus";
	/**
	 * Name (only accessible from Guard) for a rule that contains specific information about the
	 * rule (e.g., what triggered it).
	 */
	public static final String GD_TXN_PROPERTY__GUARD_RULE_STATUS_TEXT_PRIVATE = "/_Guard/RuleStatus/Private";
	/**
	 * Token to inhibit extending Transits time allowance.
	 */
	public static final String GD_TXN_PROPERTY__GUARD_API_SET_TIMEOUT = "/_Guard/APITimout";
	/**
	 * When set, it contains a string to place in the transaction list and maybe run as a script.
	 */
	public static final String GD_ACTION_STRING = "/_Guard/Protection/String";
}
