package com.valbevan.apm.transit.api.guard;

/**
 * A list of string constants used consistently over all
 * transit development.
 */
public abstract class GuardConstants {
    
    /*--------------------------------------------------------------
     * 
     * 
     * Transaction Subject Constants
     * 
     * 
     *--------------------------------------------------------------*/
    /**
     * A transaction guard subject for a whole collection of transactions.
     */
    public final static String GD_TRANSACTION_SUBJECT__CTXT_TRANSACTION_LIST = "TransactionList" ;

    /**
     * A transaction guard subject for a single instance of a transaction.
     */
    public final static String GD_TRANSACTION_SUBJECT = "Transaction" ;

    
    /*--------------------------------------------------------------
     * 
     * 
     * Transaction Action Constants
     * 
     * 
     *--------------------------------------------------------------*/
    /**
     * A transaction list guard action that mails the guard output.
     */
    public final static String GD_TRANSACTION_ACTION__LISTMAILER = "TransactionListMailAction" ;
    

    /*--------------------------------------------------------------
     * 
     * 
     * Transaction Filter Constants
     * 
     * 
     *--------------------------------------------------------------*/
    /**
     * A general transaction filter.
     */
    public final static String GD_TRANSACTION_FILTER__GENERAL = "TransactionFilter" ;
    /**
     * A transaction filter for time based operations.
     */
    public final static String GD_TRANSACTION_FILTER__DURATION = "TransactionTimeFilter" ;
    
    
    /*--------------------------------------------------------------
     * 
     * 
     * Transaction Marking Constants
     * 
     * 
     *--------------------------------------------------------------*/
    /**
     * A transaction action that aborts the transaction.
     */
    public final static String GD_TRANSACTION_ACTION__ABORT = "TransactionAbortAction" ;
    /**
     * A transaction property that marks the transaction as a candidate
     * for aborting.
     */
    public final static String GD_TRANSACTION_ACTION__ABORT__ABORT_CANDIDATE = "/_Transit/AbortCandidate" ;
    
    /*--------------------------------------------------------------
     * 
     * 
     * Transaction Property Constants
     * 
     * 
     *--------------------------------------------------------------*/
    /**
     * A special transaction property that indicates whether
     * this transaction was processed by the Transit Guard mechanism
     */
    public final static String GD_TXN_PROPERTY__GUARD_ALREADY_PROCESSED = "/_Guard/AlreadyProcessed" ;
    /**
     * The status of the guard
     */
    public final static String GD_TXN_PROPERTY__GUARD_STATUS = "/_Guard/Status" ;
    /**
     * The text that is logged for final summary of this transaction
     */
    public final static String GD_TXN_PROPERTY__GUARD_RULE_STATUS_TEXT = "/_Guard/RuleStatus" ;
    /**
     * The text that is logged for a private summary of this transaction
     */
    public final static String GD_TXN_PROPERTY__GUARD_RULE_STATUS_TEXT_PRIVATE = "/_Guard/RuleStatus/Private" ;
    /**
     * A transaction property holding a timeout set via the guard API.
     */
    public final static String GD_TXN_PROPERTY__GUARD_API_SET_TIMEOUT = "/_Guard/APITimout" ;
    
    /**
     * A guard protection string property.
     */
    public final static String GD_ACTION_STRING = "/_Guard/Protection/String" ;
}
