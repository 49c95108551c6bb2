/*
 * Keeps only hit counts whose hit has the database data source type. Unlike
 * DataSourceTypePredicate, the type is fixed here and needs no constructor argument.
 */
package com.valbevan.fusionreactor.plugins.metrics.impl.predicate;

import com.valbevan.fusionreactor.plugins.metrics.api.EDataSourceType;
import com.valbevan.fusionreactor.plugins.metrics.api.HitCount;
import com.valbevan.fusionreactor.plugins.metrics.api.IHitCountPredicate;

public class DatabasePredicate implements IHitCountPredicate {

    @Override
    public boolean allowed(final HitCount hitCount) {
        return hitCount.getHit().getDataSourceType() == EDataSourceType.database;
    }
}
