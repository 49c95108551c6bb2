package com.valbevan.fusionreactor.plugins.metrics.api;

/**
 * A filter over {@link HitCount}s: only those it allows are taken into a result.
 */
public interface IHitCountPredicate {

    /**
     * @param hitCount the hit count to test
     * @return true if the hit count is to be included
     */
    public boolean allowed(HitCount hitCount);
}
