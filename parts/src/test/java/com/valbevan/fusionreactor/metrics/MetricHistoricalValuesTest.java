package com.valbevan.fusionreactor.metrics;

import static org.junit.Assert.assertEquals;

import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The history lists read back from their JSON and XML forms.
 */
public class MetricHistoricalValuesTest {

    @Test
    public void jsonRoundTripKeepsEachList() throws Exception {
        Map<String, String> values = new HashMap<String, String>();
        String[] keys = { MetricHistoricalValues.INSTANCE_CPU_USAGE_LIST, MetricHistoricalValues.SYSTEM_CPU_USAGE_LIST,
                MetricHistoricalValues.RUNNING_REQUEST_COUNT, MetricHistoricalValues.JDBC_RUNNING_REQUEST_COUNT,
                MetricHistoricalValues.JDBC_RUNNING_REQUEST_MEAN, MetricHistoricalValues.MEMORY_FREE_LIST,
                MetricHistoricalValues.MEMORY_TOTAL_LIST, MetricHistoricalValues.RECENT_FINISHED_REQUEST_MEAN,
                MetricHistoricalValues.RECENT_FINISHED_REQUEST_COUNT, MetricHistoricalValues.JDBC_RECENT_FINISHED_REQUEST_MEAN,
                MetricHistoricalValues.JDBC_RECENT_FINISHED_REQUEST_COUNT, MetricHistoricalValues.RUNNING_REQUEST_MEAN };
        for (int i = 0; i < keys.length; i++) {
            values.put(keys[i], i + "," + (i + 1));
        }
        Map<String, Object> document = new HashMap<String, Object>();
        document.put("graphValues", values);

        MetricHistoricalValues history = new MetricHistoricalValues(SerializeJson.serialize(document).toString(), "json");

        assertEquals(values, history.getAsMap());
    }

    @Test
    public void olderXmlDocumentWithoutLaterElementsStillMaps() throws Exception {
        String xml = "<Metrics><MetricHistoricalValues><MemoryFree>1,2</MemoryFree><MemoryTotal>3,4</MemoryTotal>"
                + "<CPUUsage>5,6</CPUUsage><RecentRequestMeanRuntimeMillis>7,8</RecentRequestMeanRuntimeMillis>"
                + "<JDBCPerformanceAverage>9,10</JDBCPerformanceAverage><CurrentRequestCount>11,12</CurrentRequestCount>"
                + "</MetricHistoricalValues></Metrics>";

        Map<String, String> map = new MetricHistoricalValues(xml, "xml").getAsMap();

        assertEquals("11,12", map.get(MetricHistoricalValues.RUNNING_REQUEST_COUNT));
        assertEquals("-1", map.get(MetricHistoricalValues.RECENT_FINISHED_REQUEST_COUNT));
    }
}
