package com.valbevan.fusionreactor.plugin.observability.metric.internal.prometheus.collectors.datapack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.valbevan.apm.metro.api.Metro;
import com.valbevan.apm.metro.api.NumericSeries;
import com.valbevan.apm.metro.api.metrics.NumericMetric;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.txn.ApplicationName;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.prometheus.PrometheusCollectorComponent;

import io.prometheus.client.Collector.MetricFamilySamples;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.service.log.LogService;

/**
 * The Prometheus datapack collectors turn what the agent tracked since the last collection into
 * samples.
 */
public class DatapackCollectorsTest {

    private LogService savedLog;

    @Before
    public void quietLog() {
        savedLog = PrometheusCollectorComponent.collectorLogService;
        PrometheusCollectorComponent.collectorLogService = (LogService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { LogService.class }, (proxy, method, args) -> null);
    }

    @After
    public void restoreLog() {
        PrometheusCollectorComponent.collectorLogService = savedLog;
    }

    private static BaseTransaction request(String app) throws Exception {
        BaseTransaction request = new BaseTransaction("WebRequest", true, true);
        request.setApplicationName(new ApplicationName(app));
        request.setDescription("GET /cart");
        return request;
    }

    private static double value(List<MetricFamilySamples> families, String name, String labelName, String labelValue) {
        for (MetricFamilySamples family : families) {
            for (MetricFamilySamples.Sample sample : family.samples) {
                int label = sample.labelNames.indexOf(labelName);
                if (sample.name.equals(name) && label >= 0 && sample.labelValues.get(label).equals(labelValue)) {
                    return sample.value;
                }
            }
        }
        return Double.NaN;
    }

    @Test
    public void anAppStoredBeforeItsFirstTransactionDoesNotEmptyTheCollection() throws Exception {
        DatapackAppCollector collector = new DatapackAppCollector();
        collector.appLimit = 100;
        BaseTransaction request = request("shop");
        request.close();
        collector.hasClosed(request);
        // a second app's entry exists, its first transaction not yet processed
        collector.getDatapackApp("blog");

        List<MetricFamilySamples> samples = collector.collect();
        assertEquals(1.0d, value(samples, "app_up", "app_name", "shop"), 0.0d);
        assertEquals(1.0d, value(samples, "app_up", "app_name", "blog"), 0.0d);
        assertEquals(1.0d, value(samples, "app_throughput_cnt", "app_name", "shop"), 0.0d);
    }

    @Test
    public void theMostFrequentStatusCodesAreKept() throws Exception {
        WebRequestStatusCodeCollector collector = new WebRequestStatusCodeCollector();
        // 200 five times, and twenty other codes once each: one more code than the default limit of 20
        for (int i = 0; i < 25; i++) {
            BaseTransaction request = request("shop");
            request.setProperty("StatusCode", i < 5 ? 200 : 300 + i);
            request.close();
            collector.lifecycleStateWillChange(request, ETransactionStatus.OPEN, ETransactionStatus.FINISHED);
        }
        List<MetricFamilySamples> samples = collector.collect();
        assertEquals(5.0d, value(samples, "app_WebRequest_cnt", "status", "200"), 0.0d);
    }

    @Test
    public void aScrapeAndAJsonExportBothGetTheNewMinute() throws Exception {
        NumericSeries series = new NumericSeries("/test/tracker/orders", "orders", "orders", "orders", "");
        series.enableNumericAggregators();
        series.post(new NumericMetric(7, System.currentTimeMillis() - 120000L));
        GlobalMetricsTrackerComponent tracker = new GlobalMetricsTrackerComponent();
        for (String name : new String[] { "log", "metro" }) {
            Field field = GlobalMetricsTrackerComponent.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(tracker, name.equals("log") ? PrometheusCollectorComponent.collectorLogService : Metro.instance());
        }
        tracker.addTrackedCustomSeries(false, series.getId());

        assertEquals(1, ((List<?>) tracker.toJsonMap(null).get("metrics")).size());
        assertFalse(tracker.collect().isEmpty());
    }
}
