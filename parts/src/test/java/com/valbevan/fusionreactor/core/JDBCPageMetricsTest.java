package com.valbevan.fusionreactor.core;

import static org.junit.Assert.assertEquals;

import com.valbevan.fusionreactor.core.CoreTestSupport.RunningRequest;
import com.valbevan.fusionreactor.core.CoreTestSupport.WebCore;

import java.util.Properties;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A request's JDBC totals at the summary-only level, where no query is stored: a prepared
 * statement's updates report its cumulative result-set time, which is counted once.
 */
public class JDBCPageMetricsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private WebCore core;
    private RunningRequest app;

    @Before
    public void summaryOnly() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("jdbc.store.level", "1");
        core = new WebCore(folder.newFolder("instance"), "pw", settings);
    }

    @After
    public void stopCore() throws Exception {
        if (app != null) {
            app.stop();
        }
        CoreTestSupport.clearRequestTracking();
        core.close();
    }

    private static JDBCMetricHolder prepared(long id, long rsTotalElapsedTime) {
        return new JDBCMetricHolder("select * from ITEMS where ID = ?", 1000L, 1010L, 10L, 0, true, false, true,
                false, 1, -1L, rsTotalElapsedTime, new Vector(), "db", id);
    }

    @Test
    public void preparedStatementUpdateAddsOnlyTheNewTime() throws Exception {
        app = CoreTestSupport.startRequest(true);
        app.request.jdbcHandleMetric(prepared(7L, 40L), false, 0, false);
        app.request.jdbcHandleMetric(prepared(7L, 65L), true, 0, false);

        JDBCPageMetrics metrics = app.request.getJdbcPageMetrics();
        assertEquals(JDBCPageMetrics.LEVEL_METRICS_ONLY, metrics.getStoreLevel());

        assertEquals(65L, metrics.getJdbcTotalTime());
        assertEquals(65L, metrics.getJdbcAverageTotalTime());
    }
}
