package com.valbevan.apm.metro.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.apm.metro.api.metrics.NumericMetric;

import java.util.List;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

/**
 * The metric store: series register themselves, keep their newest values, and aggregate what is
 * posted to them, in total and per minute.
 */
public class MetroTest {

    private static final String PREFIX = "/test/metrotest/";

    @After
    public void deleteTestSeries() {
        Metro.instance().deleteSeries(Pattern.compile(Pattern.quote(PREFIX) + ".*"));
    }

    @Test
    public void seriesRegisterKeepTheNewestValuesAndAggregate() {
        NumericSeries cpu = new NumericSeries(PREFIX + "cpu", "CPU", "CPU", "cpu use", "%", 3);
        NumericSeries mem = new NumericSeries(PREFIX + "mem", "Memory", "Mem", "memory use", "MB");
        assertSame(cpu, Metro.instance().getSeries(PREFIX + "cpu"));
        List<Series<?>> found = Metro.instance().getSeries(Pattern.compile(Pattern.quote(PREFIX) + ".*"));
        assertEquals(2, found.size());
        assertSame("sorted by id", cpu, found.get(0));
        assertSame(mem, found.get(1));

        long t = 1000000L;
        for (int i = 1; i <= 5; i++) {
            cpu.post(new NumericMetric(i * 10, t + i));
        }
        List<Metric<? extends Number>> kept = cpu.getDiscreteValues();
        assertEquals("only the newest three are kept", 3, kept.size());
        assertEquals(30, kept.get(0).getValue().intValue());
        assertEquals(50, cpu.getLatestDiscreteValue().getValue().intValue());
        assertEquals(2, cpu.getDiscreteValues(t + 4).size());

        AggregatePackage total = cpu.getMetrics();
        assertEquals("every value posted counts", 5, total.getCount());
        assertEquals(10.0, total.getMin(), 0);
        assertEquals(50.0, total.getMax(), 0);
        assertEquals(30.0, total.getMean(), 1e-9);
        assertEquals(t + 5, total.getLastUpdate());
        AggregatePackage current = cpu.getCurrentAggregate();
        assertEquals(3, current.getCount());
        assertEquals(40.0, current.getMean(), 1e-9);
        assertEquals(50.0, cpu.getScaleMaximum().doubleValue(), 0);

        AggregatePackage before = new AggregatePackage(total);
        cpu.post(new NumericMetric(70, t + 6));
        AggregatePackage delta = AggregatePackage.delta(cpu.getMetrics(), before);
        assertEquals(1, delta.getCount());
        assertEquals(70.0, delta.getSum(), 0);

        assertEquals(3, cpu.clear().size());
        assertEquals(0, cpu.getMetrics().getCount());
        assertNull(cpu.getLatestDiscreteValue());

        // a series posted again under the same id replaces the earlier one
        NumericSeries again = new NumericSeries(PREFIX + "cpu", "CPU", "CPU", "cpu use", "%");
        assertSame(again, Metro.instance().getSeries(PREFIX + "cpu"));
        assertTrue(Metro.instance().deleteSeries(PREFIX + "cpu"));
        assertFalse(Metro.instance().deleteSeries(PREFIX + "cpu"));
        assertNull(Metro.instance().getSeries(PREFIX + "cpu"));
    }

    @Test
    public void minuteAggregatorRollsAtThePeriodBoundary() {
        NumericSeries requests = new NumericSeries(PREFIX + "requests", "Requests", "Req", "requests", "");
        requests.enableNumericAggregators();
        SeriesAggregator minute = requests.getAggregator(Series.AGGREGATOR_1M);
        long minuteStart = 60000L * 1000;
        requests.post(new NumericMetric(1, minuteStart + 1000));
        requests.post(new NumericMetric(3, minuteStart + 59999));
        requests.post(new NumericMetric(10, minuteStart + 60000));

        // both minutes lie in the past, so both are finished data points
        List<SeriesAggregator.DataPoint> points = minute.getDataPoints();
        assertEquals(2, points.size());
        assertEquals(minuteStart, points.get(0).getTimestamp());
        AggregatePackage first = points.get(0).getPoint();
        assertEquals("the value at 59.999 s belongs to the first minute", 2, first.getCount());
        assertEquals(2.0, first.getMean(), 1e-9);
        assertEquals(60000L, first.getTimeAccuracy());
        assertEquals(minuteStart + 60000, points.get(1).getTimestamp());
        assertEquals(1, points.get(1).getPoint().getCount());
        assertEquals(10.0, points.get(1).getPoint().getMax(), 0);
        assertSame(points.get(1), minute.getNewestDataPoint());
        assertEquals(3, requests.getMetrics().getCount());
    }
}
