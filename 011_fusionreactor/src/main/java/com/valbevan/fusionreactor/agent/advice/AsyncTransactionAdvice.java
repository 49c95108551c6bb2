package com.valbevan.fusionreactor.agent.advice;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;

public class AsyncTransactionAdvice extends TransactionAdvice {

    protected BaseTransaction relation;

    public AsyncTransactionAdvice(Object[] args) {
        super(args);
    }

    /**
     * This is used to set a transaction that this current transaction is related to. The
     * relation relationship means that the current transaction will take over the values
     * selected by the setter flags.
     * <p>
     * If the current transaction already has a parent, the parent is used as the relation
     * instead of the given transaction.
     *
     * <pre>
     *      baseTransaction.setAsyncRelation(getTransactionFromSomeWhere());
     * </pre>
     * Then the baseTransaction would have the transaction name of the relation if
     * setTransName() returns true.
     *
     * @param relation the transaction to relate this transaction to.
     */
    public void setAsyncRelation(BaseTransaction relation) {
        // Nothing happens when either the current transaction or the given relation is null.
        if (getTransaction() != null && relation != null) {
            if (getTransaction().getParent() == null) {
                this.relation = relation;
                // Links are added both ways so each transaction refers to the other.
                getTransaction()._addLink(this.relation);
                this.relation._addLink(getTransaction());
            } else {
                // When a parent exists no links are added; the parent only becomes the source of
                // the copied values below.
                this.relation = getTransaction().getParent();
            }
            // This guard only applies when one of the branches above has set a relation.
            if (getTransaction() != null && this.relation != null) {
                if (setTransName()) {
                    AgentImplementationHook.getTransit().getTransactionNamingService().setTransactionName(getTransaction(),
                            this.relation.getTransactionName());
                }
                if (setAppName()) {
                    AgentImplementationHook.getTransit().getApplicationNamingService().setApplicationName(getTransaction(),
                            this.relation.getApplicationName());
                }
                if (setDesc()) {
                    getTransaction().setPropertyUnsafe("description", this.relation.getDescription());
                }
                // Runs after setDesc, so if both flags are true the relation's transaction name is
                // the description that stays.
                if (setDescTransName()) {
                    getTransaction().setPropertyUnsafe("description", this.relation.getTransactionName().getName());
                }
            }
        }
    }

    public BaseTransaction getRelation() {
        return relation;
    }

    /**
     * Override this if the description should be taken from the relation.
     *
     * @return true if the description should be copied from the relation.
     */
    public boolean setDesc() {
        return false;
    }

    /**
     * Override this if the description should be the relation's transaction name.
     *
     * @return true if the relation's transaction name should be used as description.
     */
    public boolean setDescTransName() {
        return false;
    }

    /**
     * Override this if the transaction name should be taken from the relation.
     *
     * @return true if the transaction name should be copied from the relation.
     */
    public boolean setTransName() {
        return false;
    }

    /**
     * Override this if the application name should be taken from the relation.
     *
     * @return true if the application name should be copied from the relation.
     */
    public boolean setAppName() {
        return false;
    }

}
