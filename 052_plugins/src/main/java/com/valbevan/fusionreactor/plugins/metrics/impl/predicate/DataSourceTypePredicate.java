/*
 * Keeps only hit counts whose hit has the data source type fixed at construction, so one class
 * serves any type value.
 */
package com.valbevan.fusionreactor.plugins.metrics.impl.predicate;

import com.valbevan.fusionreactor.plugins.metrics.api.EDataSourceType;
import com.valbevan.fusionreactor.plugins.metrics.api.HitCount;
import com.valbevan.fusionreactor.plugins.metrics.api.IHitCountPredicate;

public class DataSourceTypePredicate implements IHitCountPredicate {

    private final EDataSourceType type;

    public DataSourceTypePredicate(final EDataSourceType type) {
        this.type = type;
    }

    @Override
    public boolean allowed(HitCount hitCount) {
        // This is an identity comparison, so a null type passes only hits whose type is also null.
        return hitCount.getHit().getDataSourceType() == type;
    }
}
