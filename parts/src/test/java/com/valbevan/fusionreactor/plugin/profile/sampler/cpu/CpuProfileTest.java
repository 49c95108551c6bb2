package com.valbevan.fusionreactor.plugin.profile.sampler.cpu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.plugin.profile.sampler.MethodCall;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.filter.IFilterableContext;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.filter.InvertedFilteringImpl;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.hotspot.HotSpotHunter;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.hotspot.MethodContext;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.hotspot.StackContext;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;

/**
 * The CPU sampler's hot spot stacks and thread-name search.
 */
public class CpuProfileTest {

    @Test
    public void aThreadThatDiesKeepsTheCpuTimeItUsed() {
        StackContext stack = new StackContext(1L, "worker", new StackTraceElement[] {
                new StackTraceElement("shop.Cart", "total", "Cart.java", 10) });
        stack.sample(1000000L);
        stack.sample(3000000L);
        // the thread has died: ThreadMXBean reports -1
        stack.sample(-1L);
        MethodContext frame = stack.getFrames().values().iterator().next();
        assertEquals(2000000L, frame.getTotalCpuTime());
        assertEquals(2000000L, frame.getSelfCpuTime());
    }

    @Test
    public void aThreadsLaterSampleIsTakenFromTheStackItHasThen() {
        HotSpotHunter hunter = new HotSpotHunter();
        hunter.update();
        updateAgain(hunter);
        MethodCall again = new MethodCall(CpuProfileTest.class.getName(), "updateAgain", null, false);
        assertTrue(hunter.getMethodsByThreadId(Thread.currentThread().getId()).containsKey(again));
    }

    private static void updateAgain(HotSpotHunter hunter) {
        hunter.update();
    }

    @Test
    public void aMethodTwoThreadsRunHasTheirTimesSummed() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        Thread first = new Thread(() -> awaitQuietly(release)), second = new Thread(() -> awaitQuietly(release));
        first.start();
        second.start();
        while (first.getState() != Thread.State.WAITING || second.getState() != Thread.State.WAITING) {
            Thread.sleep(1);
        }
        HotSpotHunter hunter = new HotSpotHunter();
        hunter.update();
        hunter.update();
        release.countDown();
        MethodCall await = new MethodCall(CpuProfileTest.class.getName(), "awaitQuietly", null, false);
        long sum = 0;
        for (StackContext stack : hunter.getStacks()) {
            MethodContext frame = stack.getFrames().get(await);
            sum += frame == null ? 0 : frame.getTotalTime();
        }
        assertEquals(sum, hunter.getMethods().get(await).getTotalTime());
    }

    private static void awaitQuietly(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException ignored) {
        }
    }

    private static IFilterableContext thread(final String name) {
        return new IFilterableContext() {
            @Override
            public String getCriteria() {
                return name;
            }

            @Override
            public String getDescription() {
                return "Thread Name";
            }
        };
    }

    @Test
    public void aThreadMatchingAnyOfTheSearchedNamesIsKept() {
        InvertedFilteringImpl search = new InvertedFilteringImpl("alpha,omega");
        // the name matches the filter that is evaluated first, not the one evaluated last
        String first = search.getFilters().iterator().next();
        assertFalse(search.isFilterable(thread("pool-" + first + "-1")));
        assertTrue(search.isFilterable(thread("pool-beta-1")));
    }
}
