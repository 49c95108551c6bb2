/*
 * Instruments the Kafka consumer so that each call to its poll method runs inside a transaction of
 * flavour Kafka and sub-flavour Consumer. When the consumer class is loaded, classMatches starts
 * the Kafka plugin and weaves only when mixins are on; matches then selects the poll methods. The
 * advice reads group, coordinator node and topics from the mixed-in consumer at start and again at
 * finish. It then turns the returned records into a description and one short synthetic
 * transaction per record. Failures in these steps are logged, and the poll still runs and its
 * transaction still ends.
 */
package com.valbevan.fusionreactor.agent.pointcuts.kafka;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.transformer.mixin.MixinUtils;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.plugin.KafkaPluginStarter;

import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.ITransactionFactory;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.kafka.ConsumerRecords;
import java.mixins.fusionreactor.api.kafka.KafkaConsumer;
import java.mixins.fusionreactor.api.kafka.KafkaConsumerMetadata;
import java.mixins.fusionreactor.api.kafka.KafkaMetadata;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * The PointCut for tracking transactions.
 */
public class KafkaBundleActivator extends AbstractPointCut {

    public KafkaBundleActivator() {
        super();
    }

    @Override
    public boolean classMatches(final String className, final ClassReader classReader, final Class<?> classBeingRedefined,
                                final ClassLoader loader) {

        // Class names arrive in internal slash form. Seeing the consumer class starts the plugin
        // as a side effect, and the result follows the mixin switch because the advice relies on
        // the mixed-in consumer interfaces; every other class is rejected.
        if ("org/apache/kafka/clients/consumer/KafkaConsumer".equals(className)) {
            KafkaPluginStarter.start();
            return MixinUtils.MIXIN_ENABLED;
        }

        return false;
    }

    @Override
    public boolean matches(final ClassLoader classLoader, final ClassReader classReader, final Class<?> clazz, final String className,
                           final int access, final String name, final String desc,
                           final String signature, final String[] exceptions) {
        // Matching is by name only, so every poll overload is advised, whatever its descriptor or
        // access.
        return name.equals("poll");
    }

    @Override
    public IAdvice getAdvice(final Object[] args) {

        // Each call builds a fresh advice around that call's argument array, and its start and
        // finish share the transaction held by TransactionAdvice.
        final TransactionAdvice advice = new TransactionAdvice(args) {

            @Override
            public void start(final Object[] args) {
                try {
                    // The base class creates the transaction first; when it yields none, the rest
                    // is skipped instead of failing.
                    super.start(args);
                    BaseTransaction transaction = getTransaction();
                    if (transaction == null) return;
                    transaction.setSubFlavour("Consumer");

                    transaction.setInternalProperty("__txn_hc_ignore", "Ignore me.");

                    // The target is used only when it carries the mixed-in consumer interface;
                    // otherwise the transaction keeps its default name and properties.
                    Object target = PointCutUtil.getTarget(args);
                    if (target instanceof KafkaConsumer.IKafkaConsumer) {
                        updateFromTarget(((KafkaConsumer.IKafkaConsumer) target), transaction);
                    }

                } catch (Throwable t) {
                    // Throwable is caught, so any error here is logged at FINEST and the poll
                    // itself still runs.
                    FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST, "Error processing Kafka poll.", t);
                }
            }

            @Override
            public String getFlavor(final Object[] args) {
                return "Kafka";
            }

            @Override
            public void finish(final Object[] args) {
                try {
                    // Consumer state is read again after poll returns, so values that changed
                    // during the call replace those set at start. This has to happen before the
                    // description is read below, because updateFromTarget writes the topic list
                    // there.
                    BaseTransaction transaction = getTransaction();
                    if (transaction == null) return;
                    Object target = PointCutUtil.getTarget(args);
                    if (target instanceof KafkaConsumer.IKafkaConsumer) {
                        updateFromTarget(((KafkaConsumer.IKafkaConsumer) target), transaction);
                        transaction.setInternalProperty("__txn_pivot", ((KafkaConsumer.IKafkaConsumer) target).$fr$getAssignment());
                    }
                    Object object = PointCutUtil.getReturnedValue(args);
                    if (object instanceof ConsumerRecords.IConsumerRecords) {
                        // Maps each topic-partition key to the number of records returned for it.
                        Map<String, Integer> map = ((ConsumerRecords.IConsumerRecords) object).$fr$getRecords();
                        StringBuilder stringBuilder = new StringBuilder();
                        if (map.isEmpty()) {
                            // Example: with topics [orders] and nothing returned, the description
                            // becomes 'No records received. Topics: [orders]'.
                            stringBuilder.append("No records received. Topics: ").append(transaction.getDescription());
                        } else {
                            long startTime = transaction.getStartTime();
                            long endTime = System.currentTimeMillis();
                            long delta = endTime - startTime;
                            long count = 0;
                            for (Integer i : map.values()) {
                                count += i;
                            }
                            // Worked example: a 300 ms poll returning {orders-0=2, orders-1=1}
                            // gives count 3 and avgDelta 100. Three synthetic transactions each
                            // span startTime to startTime+100, and all of them start at the same
                            // instant rather than one after another.
                            long avgDelta = (long) (((double) delta) / count);

                            // create the synthetic transactions
                            // copy over the data source host to record where this poll came from
                            ITransactionFactory transactionFactory = Management.getTransactionFactory();
                            Object dataSource = transaction.getInternalProperty("__txn_data_source");

                            for (Map.Entry<String, Integer> entry : map.entrySet()) {
                                String lkey = entry.getKey();
                                Integer lval = entry.getValue();
                                stringBuilder.append(lkey).append(": ").append(lval).append(" ");
                                for (int i = 0; i < lval; i++) {
                                    // generate the synthetic transactions
                                    ITransaction synthTran = null;
                                    try {
                                        // Each synthetic transaction is pivoted on its own
                                        // topic-partition key and gets the poll's data source,
                                        // which is the coordinator node set by updateFromTarget.
                                        synthTran = transactionFactory.createSyntheticTransaction("Kafka", "Consumer", startTime, startTime + avgDelta);
                                        synthTran.setDescription("TopicPartition: " + lkey);

                                        synthTran.setInternalProperty("__txn_ds_type", "framework");
                                        synthTran.setInternalProperty("__txn_pivot", lkey);
                                        synthTran.setInternalProperty("__txn_data_source", dataSource);
                                    } catch (Throwable t) {
                                        // A failure while building one synthetic transaction is
                                        // only debug-logged and the loop moves on; the finally
                                        // still closes any transaction that was created.
                                        PointCutUtil.debugLogException(t);
                                    } finally {
                                        if (synthTran != null) {
                                            synthTran.close();
                                        }
                                    }
                                }
                            }
                            // With the example above, the description becomes 'orders-0: 2
                            // orders-1: 1 , Topics: [orders]', with entries in the map's iteration
                            // order. The space before the comma comes from the trailing space
                            // after each count.
                            stringBuilder.append(", Topics: ").append(transaction.getDescription());
                        }
                        transaction.setDescription(stringBuilder.toString());
                    }
                } catch (Exception e) {
                    FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST, "Error processing Kafka poll.", e);
                } finally {
                    // Ending the base transaction is in finally, so it happens even when building
                    // the description or the synthetic transactions throws.
                    super.finish(args);
                }
            }

            @Override
            public void error(final Object[] args) {
                // Error handling adds nothing beyond the base advice.
                super.error(args);
            }

        };

        return advice;
    }

    /**
     * Writes consumer details onto a transaction; a null target leaves it untouched. It is called
     * from both start and finish, so later values overwrite earlier ones.
     */
    private void updateFromTarget(final KafkaConsumer.IKafkaConsumer target, final BaseTransaction transaction) throws BaseTransaction.PathException {
        if (target != null) {
            // update the transaction names with information about the poll
            String groupdId = target.$fr$getGroupId();
            transaction.setProperty("groupdid", groupdId);

            String node = target.$fr$getCoordinatorNode();
            transaction.setProperty("node", node);

            Object meta = target.$fr$getMetadata();
            Set<String> strings = null;
            // Stays '[Unknown]' when the metadata is of neither mixed-in kind or its topic set is
            // null.
            String txnDesc = "[Unknown]";
            if (meta instanceof KafkaConsumerMetadata.IFRKafkaConsumerMetadata) {
                strings = ((KafkaConsumerMetadata.IFRKafkaConsumerMetadata) meta).$fr$getTopics();
            } else if (meta instanceof KafkaMetadata.IKafkaMeta) {
                strings = ((KafkaMetadata.IKafkaMeta) meta).$fr$getTopics();
            }
            if (strings != null) {
                // A set {a, b} becomes '[a, b]', in the set's iteration order.
                txnDesc = Arrays.toString(strings.toArray(new String[0]));
            }
            transaction.setDescription(txnDesc);
            // The coordinator node doubles as the data source, and finish copies it onto every
            // synthetic transaction.
            transaction.setInternalProperty("__txn_data_source", node);
            // The secondary pivot holds the topic set object itself, or the '[Unknown]' string
            // when there is none.
            if (strings == null) {
                transaction.setInternalProperty("__txn_pivot_second", txnDesc);
            } else {
                transaction.setInternalProperty("__txn_pivot_second", strings);
            }
            transaction.setInternalProperty("__txn_ds_type", "framework");
        }
    }
}
