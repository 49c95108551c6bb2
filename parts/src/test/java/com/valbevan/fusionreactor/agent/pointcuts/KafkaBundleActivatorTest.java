package com.valbevan.fusionreactor.agent.pointcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;

import java.lang.instrument.ClassFileTransformer;
import java.mixins.fusionreactor.api.kafka.ConsumerCoordinator;
import java.mixins.fusionreactor.api.kafka.ConsumerRecords;
import java.mixins.fusionreactor.api.kafka.KafkaConsumer;
import java.mixins.fusionreactor.api.kafka.KafkaConsumerMetadata;
import java.mixins.fusionreactor.api.kafka.KafkaMetadata;
import java.mixins.fusionreactor.api.kafka.KafkaSubscriptionState;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.Test;

/**
 * Kafka clients 3 woven by the agent's mixin and pointcut transformers: a consumer poll inside a running transaction
 * is a Kafka Consumer sub-transaction naming its topics. No broker runs here (the bootstrap address is a loopback
 * port that answers nothing), so the poll ends empty.
 */
public class KafkaBundleActivatorTest {

    @Test
    public void pollIsRecordedInTheAgentJvm() throws Exception {
        WovenLibrary.runWithAgentApi(Hooks.class);
    }

    /**
     * Runs in the child JVM only.
     */
    public static class Hooks {

        @Test
        @SuppressWarnings("unchecked")
        public void pollInsideATransactionIsAKafkaConsumerChildWithItsTopics() throws Exception {
            WovenLibrary.installAgent();
            try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                ClassLoader loader = new WovenLibrary.WeavingLoader(getClass().getClassLoader(), new ClassFileTransformer[] {
                    WovenLibrary.mixinTransformer(KafkaConsumer.class, ConsumerRecords.class, ConsumerCoordinator.class,
                        KafkaConsumerMetadata.class, KafkaMetadata.class, KafkaSubscriptionState.class),
                    WovenLibrary.pointCutTransformer()}, "org.apache.kafka.", Poll.class.getName());
                Callable<Integer> poll = (Callable<Integer>) loader.loadClass(Poll.class.getName()).getConstructor(String.class)
                    .newInstance("127.0.0.1:" + silent.getLocalPort());

                BaseTransaction request = new TrackedTransaction("WebRequest", true, true);
                int records = poll.call();
                request.close();

                assertEquals(0, records);
                List<BaseTransaction> polls = request.getChildren("Kafka");
                assertEquals(1, polls.size());
                BaseTransaction consumer = polls.get(0);
                assertSame(request, consumer.getParent());
                assertTrue(consumer.isFinished());
                assertEquals("Consumer", consumer.getSubFlavour());
                assertEquals("No records received. Topics: [orders]", consumer.getDescription());
            } finally {
                WovenLibrary.uninstallAgent();
            }
        }
    }

    /**
     * The application's consumer, loaded with the woven library.
     */
    public static class Poll implements Callable<Integer> {
        private final String bootstrap;

        public Poll(String bootstrap) {
            this.bootstrap = bootstrap;
        }

        @Override
        public Integer call() {
            // Kafka loads the configured classes through the context loader
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            Properties config = new Properties();
            config.setProperty("bootstrap.servers", bootstrap);
            config.setProperty("group.id", "shop");
            config.setProperty("key.deserializer", StringDeserializer.class.getName());
            config.setProperty("value.deserializer", StringDeserializer.class.getName());
            org.apache.kafka.clients.consumer.KafkaConsumer<String, String> consumer =
                new org.apache.kafka.clients.consumer.KafkaConsumer<String, String>(config);
            try {
                consumer.subscribe(Collections.singletonList("orders"));
                return consumer.poll(Duration.ofMillis(300)).count();
            } finally {
                consumer.close(Duration.ZERO);
            }
        }
    }
}
