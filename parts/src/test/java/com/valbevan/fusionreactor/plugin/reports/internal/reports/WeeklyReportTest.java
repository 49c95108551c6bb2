package com.valbevan.fusionreactor.plugin.reports.internal.reports;

import static org.junit.Assert.assertEquals;

import com.valbevan.fusionreactor.plugin.reports.DailyData;
import com.valbevan.fusionreactor.plugin.reports.IDataStore;
import com.valbevan.fusionreactor.plugin.reports.IReportConfiguration;
import com.valbevan.fusionreactor.plugin.reports.IReportLogger;
import com.valbevan.fusionreactor.plugin.reports.ITimeProvider;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageHarness;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

/**
 * The weekly report's choice of days: the unsent days of the week that ends on the configured end-of-week day.
 */
public class WeeklyReportTest {

    private static ITimeProvider at(final Calendar time) {
        return PageHarness.proxy(ITimeProvider.class, new PageHarness.Handler() {
            protected Object call(String name, Object[] args) {
                return "getCalendar".equals(name) ? time.clone() : time.getTimeInMillis();
            }
        });
    }

    @Test
    public void aWeekEndingOnTheEndOfWeekDayIsReportedWhole() {
        final IReportConfiguration settings = PageHarness.proxy(IReportConfiguration.class, new PageHarness.Handler() {
            protected Object call(String name, Object[] args) {
                return "getValue".equals(name) && "endofweek".equals(args[0]) ? "Sunday" : null;
            }
        });
        // one unsent day each, Monday 2026-12-07 to Sunday 2026-12-13, oldest first as the store lists them
        final List<DailyData> days = new ArrayList<DailyData>();
        for (int day = 7; day <= 13; day++) {
            Calendar date = Calendar.getInstance();
            date.clear();
            date.set(2026, Calendar.DECEMBER, day);
            days.add(new DailyData(day, 0L, settings, at(date)));
        }
        final IDataStore store = PageHarness.proxy(IDataStore.class, new PageHarness.Handler() {
            protected Object call(String name, Object[] args) {
                if (!"getUnsentPoints".equals(name)) {
                    return null;
                }
                List<DailyData> inRange = new ArrayList<DailyData>();
                for (DailyData day : days) {
                    if (!day.getDate().before(args[2]) && day.getDate().before(args[3])) {
                        inRange.add(day);
                    }
                }
                return inRange;
            }
        });
        Calendar monday = Calendar.getInstance();
        monday.clear();
        monday.set(2026, Calendar.DECEMBER, 14, 9, 0);

        WeeklyReport weekly = new WeeklyReport();
        weekly.bindReportConfiguration(settings);
        weekly.bindDataStore(store);
        weekly.bindTimeProvider(at(monday));
        weekly.bindReportLogger(PageHarness.proxy(IReportLogger.class, new PageHarness.Handler()));

        List<DailyData> points = weekly.loadPointsForEmail();
        assertEquals(7, points.size());
        assertEquals(7L, points.get(0).getId());
        assertEquals(13L, points.get(6).getId());
    }
}
