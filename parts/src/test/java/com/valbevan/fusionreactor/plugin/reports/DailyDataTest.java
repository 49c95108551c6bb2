package com.valbevan.fusionreactor.plugin.reports;

import static org.junit.Assert.assertEquals;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageHarness;

import java.util.Calendar;
import java.util.HashMap;

import org.junit.Test;

/**
 * A day of report figures, fed with the running totals of the program's series.
 */
public class DailyDataTest {

    @Test
    public void anUpdatableCopyCountsOnlyWhatCameAfterTheCopy() {
        IReportConfiguration settings = PageHarness.proxy(IReportConfiguration.class, new PageHarness.Handler());
        ITimeProvider clock = PageHarness.proxy(ITimeProvider.class, new PageHarness.Handler() {
            protected Object call(String name, Object[] args) {
                return "getCalendar".equals(name) ? Calendar.getInstance() : System.currentTimeMillis();
            }
        });
        DailyData day = new DailyData(1L, 0L, settings, clock);
        day.update(new HashMap<String, AggregatePackage>(), new HashMap<String, AggregatePackage>(), null, null, 100L, null, null, null);
        assertEquals(100L, day.getSessions());

        DailyData copy = new DailyData(day, settings);
        // the running total of sessions has grown by 30 since
        copy.update(new HashMap<String, AggregatePackage>(), new HashMap<String, AggregatePackage>(), null, null, 130L, null, null, null);
        assertEquals(130L, copy.getSessions());
    }
}
