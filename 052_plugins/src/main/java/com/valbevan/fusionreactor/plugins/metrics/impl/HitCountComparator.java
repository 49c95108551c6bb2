package com.valbevan.fusionreactor.plugins.metrics.impl;

import com.valbevan.fusionreactor.plugins.metrics.api.HitCount;
import com.valbevan.fusionreactor.plugins.metrics.api.IHitCountService.EOrdinal;

import java.util.Comparator;

/**
 * Orders {@link HitCount}s by the given ordinals, largest first: the first ordinal decides, the next
 * ones break ties. For example, ordinals (Dur, Count) put the hit count with the most total time
 * first, and of two with the same time, the one with more hits. Averages and rates are taken over
 * the hit count's count (0 when it has none).
 */
public class HitCountComparator implements Comparator<HitCount> {

    private final EOrdinal[] ordinals;

    /**
     * @param ordinals the values to order by, most significant first; null entries are skipped
     */
    public HitCountComparator(EOrdinal... ordinals) {
        this.ordinals = ordinals == null ? new EOrdinal[0] : ordinals.clone();
    }

    @Override
    public int compare(HitCount o1, HitCount o2) {
        for (EOrdinal ordinal : ordinals) {
            if (ordinal == null) {
                continue;
            }
            // Reversed arguments give the descending order.
            int result = Double.compare(valueOf(o2, ordinal), valueOf(o1, ordinal));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    /**
     * @return the figure of the hit count that the ordinal stands for
     */
    static double valueOf(HitCount hitCount, EOrdinal ordinal) {
        switch (ordinal) {
            case Mem:
                return hitCount.getMem();
            case Dur:
                return hitCount.getDur();
            case Count:
                return hitCount.getCount();
            case Errors:
                return hitCount.getErrors();
            case CPU:
                return hitCount.getCPU();
            case AvgMem:
                return average(hitCount.getMem(), hitCount.getCount());
            case AvgCPU:
                return average(hitCount.getCPU(), hitCount.getCount());
            case AvgDur:
                return average(hitCount.getDur(), hitCount.getCount());
            case Time:
                return hitCount.getLastSeen();
            case ErrorRate:
                return average(hitCount.getErrors(), hitCount.getCount());
            case ErrorDur:
                // the errors aggregate holds the durations of the failing transactions
                return hitCount.getErrorsAggregate().getSum();
        }
        return 0;
    }

    private static double average(double total, long count) {
        return count == 0 ? 0 : total / count;
    }
}
