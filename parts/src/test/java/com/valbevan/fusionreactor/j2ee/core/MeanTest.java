package com.valbevan.fusionreactor.j2ee.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Merging means into each other from several threads.
 */
public class MeanTest {

    private static Thread merge(final Mean into, final Mean from, final int times) {
        Thread thread = new Thread() {
            public void run() {
                for (int i = 0; i < times; i++) {
                    into.add(from);
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    @Test
    public void mergingTwoMeansIntoEachOtherAtOnceFinishes() throws Exception {
        Mean a = new Mean(0L, 0L);
        Mean b = new Mean(0L, 0L);
        Thread aIntoB = merge(b, a, 200000);
        Thread bIntoA = merge(a, b, 200000);
        aIntoB.join(20000);
        bIntoA.join(20000);
        assertFalse("merging a into b and b into a at once must not deadlock", aIntoB.isAlive() || bIntoA.isAlive());
        assertEquals(0L, a.getN() + b.getN());
    }
}
