package com.valbevan.fusionreactor.plugins.metrics.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.transit.txn.ApplicationName;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugins.metrics.api.EDataSourceType;
import com.valbevan.fusionreactor.plugins.metrics.api.Hit;
import com.valbevan.fusionreactor.plugins.metrics.api.HitCount;
import com.valbevan.fusionreactor.plugins.metrics.api.IHitCountLog;
import com.valbevan.fusionreactor.plugins.metrics.api.IHitCountService.EGroup;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Hit counts by application: closed transactions are counted per application and transaction
 * name (web) or per data source (external calls), in time series of one-minute buckets.
 */
public class HitCountServiceTest {

    private static final long HOUR = 3600000L;

    private static HitCountService service() {
        final Map<String, String> conf = new HashMap<String, String>();
        conf.put("fr.hc.max.app.limit", "3");
        conf.put("fr.hc.max.ds.limit", "10");
        conf.put("fr.hc.max.ex.limit", "10");
        conf.put("fr.hc.max.fw.limit", "10");
        conf.put("transaction.name", "unnamed");
        IConfiguration configuration = (IConfiguration) Proxy.newProxyInstance(HitCountServiceTest.class.getClassLoader(),
                new Class<?>[] { IConfiguration.class }, (proxy, method, args) -> method.getName().equals("getIntValue")
                        ? Integer.valueOf(conf.get((String) args[0])) : conf.get((String) args[0]));
        IHitCountLog log = (IHitCountLog) Proxy.newProxyInstance(HitCountServiceTest.class.getClassLoader(),
                new Class<?>[] { IHitCountLog.class }, (proxy, method, args) -> null);
        return new HitCountService(configuration, log);
    }

    private static BaseTransaction closed(String flavor, String app, String name, String description) {
        BaseTransaction txn = new BaseTransaction(flavor, true, true);
        txn.setApplicationName(new ApplicationName(app));
        if (name != null) {
            txn.setTransactionName(new TransactionName(name));
        }
        txn.setDescription(description);
        txn.close();
        return txn;
    }

    @Test
    public void webRequestsAreCountedPerApplication() {
        HitCountService service = service();
        service.hasClosed(closed("WebRequest", "shop", "Cart", "/cart?id=1"));
        service.hasClosed(closed("WebRequest", "shop", "Cart", "/cart?id=2"));
        // still carrying the default name: named by its description
        service.hasClosed(closed("WebRequest", "shop", "unnamed", "/pay"));
        service.hasClosed(closed("WebRequest", "blog", "Post", "/post"));
        BaseTransaction external = closed("HttpClient", "shop", null, "GET http://api/x");
        external.setInternalProperty("__txn_data_source", "api");
        service.hasClosed(external);
        // not counted: an untracked flavor, and a transaction marked to be ignored
        service.hasClosed(closed("Other", "shop", "Cart", "/x"));
        BaseTransaction ignored = closed("WebRequest", "shop", "Cart", "/cart");
        ignored.setInternalProperty("__txn_hc_ignore", Boolean.TRUE);
        service.hasClosed(ignored);

        Map<String, List<HitCount>> apps = service.getAppHitCounts(HOUR);
        assertEquals(2, apps.size());
        Map<String, Long> shop = new HashMap<String, Long>();
        for (HitCount count : apps.get("shop")) {
            assertEquals(EDataSourceType.web, count.getHit().getDataSourceType());
            shop.put(count.getHit().getTarget(), count.getCount());
        }
        assertEquals(Long.valueOf(2), shop.get("Cart"));
        assertEquals(Long.valueOf(1), shop.get("/pay"));
        assertEquals(2, shop.size());
        assertEquals(1L, apps.get("blog").get(0).getCount());

        Map<String, List<HitCount>> externals = service.getExternalHitCounts(HOUR);
        assertEquals(1L, externals.get("HttpClient:api").get(0).getCount());
        assertEquals(3, service.getSize(EDataSourceType.web));

        // the web bucket is full (3): a new hit is dropped, known hits are still counted
        service.hasClosed(closed("WebRequest", "blog", "Archive", "/archive"));
        service.hasClosed(closed("WebRequest", "blog", "Post", "/post"));
        assertEquals(3, service.getSize(EDataSourceType.web));
        assertEquals(2L, service.getAppHitCounts(HOUR).get("blog").get(0).getCount());

        service.deleteByApplicationName("shop");
        assertNull(service.getAppHitCounts(HOUR).get("shop"));
        assertEquals(1, service.getSize(EDataSourceType.external));
    }

    @Test
    public void appStatsForATimeFrameAddUpSeriesOfOneTarget() {
        HitCountService service = service();
        for (String method : new String[] {"GET", "POST", "POST"}) {
            BaseTransaction txn = new BaseTransaction("WebRequest", true, true);
            txn.setApplicationName(new ApplicationName("shop"));
            txn.setSubFlavour(method);
            txn.setTransactionName(new TransactionName("Cart"));
            txn.close();
            service.hasClosed(txn);
        }
        assertEquals(3L, service.compileAppStats("shop", null, EGroup.Target, HOUR).get("Cart").getCount());
        assertEquals(3L, service.compileAppStats("shop", null, EGroup.Target).get("Cart").getCount());
    }

    @Test
    public void seriesAnswersForItsTimeFrameOnly() {
        Hit hit = new Hit("shop", "Web", null, "Cart", EDataSourceType.web);
        HitCountSeries series = new HitCountSeries((short) 60, 60000L, hit);
        series.post(closed("WebRequest", "shop", "Cart", "/cart"));
        series.post(closed("WebRequest", "shop", "Cart", "/cart"));
        long now = System.currentTimeMillis();

        long counted = 0;
        for (HitCount bucket : series.getHitCounts(5 * 60000L, now, null)) {
            counted += bucket.getCount();
        }
        assertEquals(2L, counted);
        assertTrue("nothing seen in the hour before two hours from now",
                series.getHitCounts(HOUR, now + 2 * HOUR, null).isEmpty());
        assertEquals("a negative time frame gives the total", 2L, series.getHitCounts(-1, now + 2 * HOUR, null).get(0).getCount());
        assertTrue(series.getHitCounts(HOUR, now, count -> false).isEmpty());
    }
}
