/*
 * Traces KafkaConsumer poll calls as "Kafka" transactions with the "Consumer" sub flavour. The
 * advice relies on mixin interfaces added to the consumer and to the returned records, so the
 * class is only matched when mixins are enabled. At start and again at finish the group id,
 * coordinator node and subscribed topics are copied onto the transaction. At finish the
 * per-partition record counts are summarised in the description, and one short synthetic
 * transaction is recorded per received record. Errors during this are logged at FINEST and never
 * reach the poll caller.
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
import java.mixins.fusionreactor.api.kafka.KafakaMetaData;
import java.mixins.fusionreactor.api.kafka.KafkaConsumer;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

public class KafkaBundleActivator extends AbstractPointCut {

  @Override
  public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
    if ("org/apache/kafka/clients/consumer/KafkaConsumer".equals(className)) {
      // Seeing the consumer class is what starts the Kafka plugin, and this happens even when
      // mixins are disabled and the class is then not matched.
      KafkaPluginStarter.start();
      return MixinUtils.MIXIN_ENABLED;
    }
    return false;
  }

  @Override
  public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc,
                         String signature, String[] exceptions) {
    // Every poll overload is matched by name.
    return name.equals("poll");
  }

  @Override
  public IAdvice getAdvice(Object[] args) {
    return new TransactionAdvice(args) {

      @Override
      public void start(Object[] args) {
        try {
          // The transaction is read only after super.start; if none exists, the rest of start is
          // skipped.
          super.start(args);
          BaseTransaction transaction = getTransaction();
          if (transaction == null) {
            return;
          }

          transaction.setSubFlavour("Consumer");
          transaction.setInternalProperty("__txn_hc_ignore", "Ignore me.");

          Object target = PointCutUtil.getTarget(args);
          if (target instanceof KafkaConsumer.IKafkaConsumer) {
            KafkaConsumer.IKafkaConsumer consumer = (KafkaConsumer.IKafkaConsumer) target;
            // This sets the description to the topic list, which finish later appends to its
            // record summary.
            updateFromTarget(consumer, transaction);
          }
        } catch (Throwable t) {
          FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST, "Error processing Kafka poll.", t);
        }
      }

      @Override
      public String getFlavor(Object[] args) {
        return "Kafka";
      }

      @Override
      public void finish(Object[] args) {
        try {
          BaseTransaction transaction = getTransaction();
          if (transaction == null) {
            return;
          }

          Object target = PointCutUtil.getTarget(args);
          if (target instanceof KafkaConsumer.IKafkaConsumer) {
            KafkaConsumer.IKafkaConsumer consumer = (KafkaConsumer.IKafkaConsumer) target;
            // Consumer details are read again after poll has returned, and the pivot is set to the
            // consumer's assignment.
            updateFromTarget(consumer, transaction);
            transaction.setInternalProperty("__txn_pivot", consumer.$fr$getAssignment());
          }

          Object returnedValue = PointCutUtil.getReturnedValue(args);
          if (returnedValue instanceof ConsumerRecords.IConsumerRecords) {
            ConsumerRecords.IConsumerRecords consumerRecords = (ConsumerRecords.IConsumerRecords) returnedValue;

            // Keys are record groups as the mixin reports them (topic partitions, going by the
            // synthetic descriptions) and values are record counts.
            Map<String, Integer> rMap = consumerRecords.$fr$getRecords();

            StringBuilder stringBuilder = new StringBuilder();
            if (rMap.isEmpty()) {
              // An empty poll gives a description such as "No records received. Topics: [orders]".
              stringBuilder.append("No records received. Topics: ").append(transaction.getDescription());
            } else {
              long startTime = transaction.getStartTime();
              long endTime = System.currentTimeMillis();
              long duration = (endTime - startTime);
              long total = 0;
              for (Integer count : rMap.values()) {
                total += count;
              }

              // Example: a 300 ms poll that returned 3 records gives a mean of 100 ms. If every
              // count is zero the total is 0 and the double division gives NaN (cast to 0) or
              // Infinity (cast to Long.MAX_VALUE).
              long meanDuration = (long) (((double) duration) / ((double) total));
              ITransactionFactory transactionFactory = Management.getTransactionFactory();
              Object dataSource = transaction.getInternalProperty("__txn_data_source");
              for (Map.Entry<String, Integer> entry : rMap.entrySet()) {
                String key = entry.getKey();
                Integer value = entry.getValue();
                stringBuilder.append(key).append(": ").append(value).append(" ");
                // Each record gets its own synthetic transaction that starts at the poll's start
                // time, lasts the mean duration and is closed at once, sharing the parent's data
                // source.
                for (int i = 0; i < value; i++) {
                  ITransaction syntheticTransaction = transactionFactory.createSyntheticTransaction("Kafka", "Consumer", startTime, startTime + meanDuration);
                  syntheticTransaction.setDescription("TopicPartition: " + key);
                  syntheticTransaction.setInternalProperty("__txn_ds_type", "framework");
                  syntheticTransaction.setInternalProperty("__txn_pivot", key);
                  syntheticTransaction.setInternalProperty("__txn_data_source", dataSource);
                  syntheticTransaction.close();
                }
              }
              // With counts a=2 and b=1 the result reads "a: 2 b: 1 , Topics: [..]"; entry order
              // follows the map's iteration order.
              stringBuilder.append(", Topics: ").append(transaction.getDescription());
            }
            transaction.setDescription(stringBuilder.toString());
          }
        } catch (Exception e) {
          FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST, "Error processing Kafka poll.", e);
        } finally {
          // The finally block makes the base finish run even when record handling throws, so the
          // transaction is always completed.
          super.finish(args);
        }
      }

      @Override
      public void error(Object[] args) {
        super.error(args);
      }

    };
  }

  /**
   * A null consumer leaves the transaction untouched. The node name is used both as a property and
   * as the data source, and the topic set itself is kept as the secondary pivot.
   */
  private void updateFromTarget(KafkaConsumer.IKafkaConsumer consumer, BaseTransaction transaction) throws BaseTransaction.PathException {
    if (consumer != null) {
      String groupdId = consumer.$fr$getGroupId();
      transaction.setProperty("groupdid", groupdId);
      String node = consumer.$fr$getCoordinatorNode();
      transaction.setProperty("node", node);
      KafakaMetaData.IKafkaMeta kafakaMetaData = consumer.$fr$getMetaData();
      Set<String> strings = kafakaMetaData.$fr$getTopics();
      // Example: topics {orders, payments} give a description such as "[orders, payments]"; order
      // follows the set's iteration order.
      transaction.setDescription(Arrays.toString(strings.toArray(new String[strings.size()])));
      transaction.setInternalProperty("__txn_data_source", node);
      transaction.setInternalProperty("__txn_pivot_second", strings);
      transaction.setInternalProperty("__txn_ds_type", "framework");
    }
  }

}
