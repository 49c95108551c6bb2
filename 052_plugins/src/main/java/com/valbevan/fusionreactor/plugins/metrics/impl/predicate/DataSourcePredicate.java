/*
 * Keeps only hit counts whose hit names the data source fixed at construction, compared with
 * equals.
 */
package com.valbevan.fusionreactor.plugins.metrics.impl.predicate;

import com.valbevan.fusionreactor.plugins.metrics.api.HitCount;
import com.valbevan.fusionreactor.plugins.metrics.api.IHitCountPredicate;

public class DataSourcePredicate implements IHitCountPredicate {

    private final String dataSource;

    public DataSourcePredicate(final String dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public boolean allowed(HitCount hitCount) {
        // A hit whose data source is null makes this call throw a NullPointerException instead of
        // returning false.
        return hitCount.getHit().getDataSource().equals(dataSource);
    }
}
