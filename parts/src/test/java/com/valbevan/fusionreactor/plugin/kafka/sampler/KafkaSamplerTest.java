package com.valbevan.fusionreactor.plugin.kafka.sampler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.metro.api.Metro;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.impl.MetroService;
import com.valbevan.fusionreactor.plugin.caps.IUxTocContributor;
import com.valbevan.fusionreactor.plugin.probi.ISampler;
import com.valbevan.fusionreactor.plugin.probi.impl.ProbiEngine;
import com.valbevan.fusionreactor.plugin.toolkit.jmx.JMXService;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageHarness;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.utils.AppInfoParser;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

/**
 * The Kafka sampler, as the framework runs it once the plugin is licensed: the probe engine samples it, it finds the
 * Kafka consumers of the JVM by their JMX beans, posts their metrics (averaged over the consumers) into Metro series
 * and contributes the Kafka Consumer Metrics page, which graphs those series.
 */
public class KafkaSamplerTest {

    private static final String SERIES = "/com/valbevan/fusionreactor/kafka/consumer/group/assigned-partitions";

    /** A consumer of a broker that never answers: its metrics exist in JMX without a broker. */
    private static KafkaConsumer<String, String> consumer(int port, String clientId, int partitions) {
        Properties properties = new Properties();
        properties.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, "127.0.0.1:" + port);
        properties.put(ConsumerConfig.GROUP_ID_CONFIG, "orders");
        properties.put(ConsumerConfig.CLIENT_ID_CONFIG, clientId);
        KafkaConsumer<String, String> consumer = new KafkaConsumer<String, String>(properties, new StringDeserializer(),
            new StringDeserializer());
        List<TopicPartition> assigned = new ArrayList<TopicPartition>();
        for (int i = 0; i < partitions; i++) {
            assigned.add(new TopicPartition("orders", i));
        }
        consumer.assign(assigned);
        return consumer;
    }

    /** Felix SCR calls the bind and activate methods of a component; so does this. */
    private static void call(Object component, String name, Class<?> type, Object argument) throws Exception {
        Method method = component.getClass().getDeclaredMethod(name, type);
        method.setAccessible(true);
        method.invoke(component, argument);
    }

    @Test
    public void connectionCountSeriesIsNamedAfterItsMetric() throws Exception {
        Method create = KafkaSampler.class.getDeclaredMethod("createSeriesForKafkaRates");
        create.setAccessible(true);
        create.invoke(new KafkaSampler());
        try {
            assertEquals("Kafka Consumer Connection connection-count",
                Metro.instance().getSeries("/com/valbevan/fusionreactor/kafka/consumer/connection/connection-count").getName());
        } finally {
            Metro.instance().deleteSeries(Pattern.compile(Pattern.quote("/com/valbevan/fusionreactor/kafka/") + ".*"));
        }
    }

    @Test
    public void consumerMetricsAreSampledIntoSeriesAndShownOnThePage() throws Exception {
        final List<Object> registered = new ArrayList<Object>();
        final BundleContext bundleContext = PageHarness.proxy(BundleContext.class, new PageHarness.Handler() {
            protected Object call(String name, Object[] args) {
                if ("registerService".equals(name)) {
                    registered.add(args[1]);
                }
                return null;
            }
        });
        ComponentContext context = PageHarness.proxy(ComponentContext.class, new PageHarness.Handler() {
            protected Object call(String name, Object[] args) {
                return "getBundleContext".equals(name) ? bundleContext : null;
            }
        });
        MetroService metro = new MetroService();
        KafkaSampler sampler = new KafkaSampler();
        sampler.bindLogService(PageHarness.proxy(LogService.class, new PageHarness.Handler()));
        sampler.bindIjmxService(new JMXService());
        sampler.bindIMetroService(metro);
        sampler.activate(context);
        ProbiEngine engine = new ProbiEngine();
        call(engine, "bindMetroService", com.valbevan.apm.metro.api.osgi.IMetroService.class, metro);
        call(engine, "bindSampler", ISampler.class, sampler);

        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        KafkaConsumer<String, String> a = consumer(silent.getLocalPort(), "fr-sampler-a", 2);
        KafkaConsumer<String, String> b = consumer(silent.getLocalPort(), "fr-sampler-b", 4);
        call(engine, "activate", ComponentContext.class, null);
        try {
            Series<?> partitions = null;
            long deadline = System.currentTimeMillis() + 30000L;
            while ((partitions == null || partitions.getLatestDiscreteValue() == null) && System.currentTimeMillis() < deadline) {
                partitions = Metro.instance().getSeries(SERIES);
                Thread.sleep(50L);
            }
            assertNotNull("sampled within the deadline", partitions.getLatestDiscreteValue());
            assertEquals("two consumers of 2 and 4 partitions average 3", 3.0,
                ((Number) partitions.getLatestDiscreteValue().getValue()).doubleValue(), 0);
            assertEquals(0.0, ((Number) Metro.instance().getSeries("/com/valbevan/fusionreactor/kafka/consumer/fetch/fetch-rate")
                .getLatestDiscreteValue().getValue()).doubleValue(), 0);

            // the page the sampler contributed once it found Kafka
            assertEquals("a menu entry and a page", 2, registered.size());
            assertSame(registered.get(0), registered.get(1));
            PageHarness page = new PageHarness((PageContributorImpl) (IUxTocContributor) registered.get(0));
            String json = page.get("observer", null, "flavor", "Group").body.replace("\\/", "/");
            assertTrue(json, json.contains(SERIES));
            assertTrue(json, json.contains("Kafka Consumer Metrics - Group"));
            assertTrue(json, json.contains("fr-sampler-a Version") && json.contains(AppInfoParser.getVersion()));
            assertTrue(json, json.contains("fr-sampler-b Last Heartbeat Seconds Ago"));
        } finally {
            call(engine, "deactivate", ComponentContext.class, null);
            sampler.deactivate(context);
            a.close();
            b.close();
            silent.close();
            Metro.instance().deleteSeries(Pattern.compile(Pattern.quote("/com/valbevan/fusionreactor/kafka/") + ".*"));
        }
    }
}
