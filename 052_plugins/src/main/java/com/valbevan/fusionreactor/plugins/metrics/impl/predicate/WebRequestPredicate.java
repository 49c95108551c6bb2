/*
 * Keeps only hit counts whose hit has the web data source type, with the type fixed in the class
 * rather than passed in.
 */
package com.valbevan.fusionreactor.plugins.metrics.impl.predicate;

import com.valbevan.fusionreactor.plugins.metrics.api.EDataSourceType;
import com.valbevan.fusionreactor.plugins.metrics.api.HitCount;
import com.valbevan.fusionreactor.plugins.metrics.api.IHitCountPredicate;

public class WebRequestPredicate implements IHitCountPredicate {

    @Override
    public boolean allowed(final HitCount hitCount) {
        return hitCount.getHit().getDataSourceType() == EDataSourceType.web;
    }
}
