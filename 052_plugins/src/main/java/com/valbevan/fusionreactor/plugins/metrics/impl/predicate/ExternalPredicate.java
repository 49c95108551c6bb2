/*
 * Keeps only hit counts whose hit has the external data source type, a fixed-type counterpart to
 * DataSourceTypePredicate that takes no constructor argument.
 */
package com.valbevan.fusionreactor.plugins.metrics.impl.predicate;

import com.valbevan.fusionreactor.plugins.metrics.api.EDataSourceType;
import com.valbevan.fusionreactor.plugins.metrics.api.HitCount;
import com.valbevan.fusionreactor.plugins.metrics.api.IHitCountPredicate;

public class ExternalPredicate implements IHitCountPredicate {

    @Override
    public boolean allowed(final HitCount hitCount) {
        return hitCount.getHit().getDataSourceType() == EDataSourceType.external;
    }
}
