package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;

/**
 * A PointCut that naively transforms a <code>method</code> into a
 * transaction using the default {@link TransactionAdvice} behaviour.
 */
public abstract class TransactionPointCut extends AbstractPointCut {

    /**
     * Uses TransactionAdvice unchanged, with no overrides.
     */
    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new TransactionAdvice(args) {
        };
    }
}
