package com.valbevan.fusionreactor.gcs.client.impl.ir.livedata.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.valbevan.apm.metro.api.Metro;
import com.valbevan.apm.metro.api.NumericSeries;
import com.valbevan.apm.metro.api.metrics.NumericMetric;
import com.valbevan.apm.metro.impl.MetroService;
import com.valbevan.fusionreactor.gcs.signal.api.ex.ImmediateCommandExcecutionException;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

/**
 * The live series data the cloud asks for: the current value of the chosen Metro series, or its values since a time.
 * The responder is the "MetroLDR" live data responder, joined with the real Metro service as SCR joins it.
 */
public class MetroLiveDataResponderTest {

    private static final String SERIES = "/test/livedata/heap";

    @After
    public void dropSeries() {
        Metro.instance().deleteSeries(Pattern.compile(Pattern.quote(SERIES)));
    }

    @Test
    public void theChosenSeriesCurrentValueAndItsValuesSinceATime() throws Exception {
        NumericSeries heap = new NumericSeries(SERIES, "Heap", "Heap", "heap used", "MB");
        heap.enableNumericAggregators();
        long now = System.currentTimeMillis();
        heap.post(new NumericMetric(40, now - 60000L));
        heap.post(new NumericMetric(42, now - 1000L));
        MetroService metro = new MetroService();
        Method activate = MetroService.class.getDeclaredMethod("activate");
        activate.setAccessible(true);
        activate.invoke(metro);
        MetroLiveDataResponder responder = new MetroLiveDataResponder();
        responder.bindMetro(metro);

        Map<String, String> options = new HashMap<String, String>();
        options.put("series", SERIES);
        Map<String, Object> live = responder.getLiveData(options);
        assertEquals(Collections.singleton(SERIES), live.keySet());
        Map<?, ?> current = (Map<?, ?>) live.get(SERIES);
        assertEquals("MB", current.get("unit"));
        assertEquals(42f, ((Number) current.get("value")).floatValue(), 0f);

        options.put("from", String.valueOf(now - 5000L));
        List<?> values = (List<?>) ((Map<?, ?>) responder.getLiveData(options).get(SERIES)).get("values");
        assertEquals(1, values.size());
        assertEquals(now - 1000L, ((Number) ((Map<?, ?>) values.get(0)).get("t")).longValue());

        options.put("from", "an hour ago");
        try {
            responder.getLiveData(options);
            fail("a time that is no number was taken");
        } catch (ImmediateCommandExcecutionException expected) {
            assertEquals(1303L, expected.getError().getCode());
        }
    }
}
