/*
 * Wraps each KafkaProducer send in a Kafka/Producer transaction. doSend opens the transaction,
 * runs the send through $fr$doSend, attaches the transaction and the producer's metadata to the
 * returned future through KafkaFuture's mixin, and closes the transaction before returning. A
 * failure while setting up tracking falls back to a plain send, while an exception from the send
 * itself is recorded on the transaction and rethrown.
 */
package java.mixins.fusionreactor.api.kafka;

import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.ITransactionFactory;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.DynamicFieldGetter;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.mixins.fusionreactor.api.ExceptionUtils;
import java.util.concurrent.Future;

@ClassMatcher(
        value = "org/apache/kafka/clients/producer/KafkaProducer",
        interfaceType = KafkaProducer.IKafkaProducer.class,
        systemKey = "fr.mixin.kafka")
public class KafkaProducer<K, V>
{
    @DynamicFieldGetter("metadata")
    private Object $fr$getMetadata()
    {
        return null;
    }

    @MethodReplacer(
            mappings = {
                    @Mapping(oldName = "java/mixins/fusionreactor/api/kafka/KafkaProducer$Proxy$1",
                                 newName = "org/apache/kafka/clients/producer/RecordMetadata"),
                    @Mapping(oldName = "java/mixins/fusionreactor/api/kafka/KafkaProducer$Proxy$2",
                                 newName = "org/apache/kafka/clients/producer/ProducerRecord"),
                    @Mapping(oldName = "java/mixins/fusionreactor/api/kafka/KafkaProducer$Proxy$3",
                                 newName = "org/apache/kafka/clients/producer/Callback")})
    public Future<Proxy$1> doSend(
            final Proxy$2<K, V> record, final Proxy$3 callback
    )
    {
        ITransactionFactory transactionFactory = Management.getTransactionFactory();
        // Without a factory there is nothing to record against, so the send runs untracked.
        if (transactionFactory == null)
        {
            return $fr$doSend(record, callback);
        }

        ITransaction transaction = null;
        try
        {
            transaction = transactionFactory.createTransaction("Kafka", "Producer", true);
            // The same internal property and value that BasicFuture.$fr$openCallback sets on its
            // callback transaction.
            transaction.setInternalProperty("__txn_hc_ignore", "Ignore me.");
            // A record on topic orders with key 42 is described as "Topic: orders, Key: 42"; a
            // null key prints as "Key: null".
            transaction.setDescription("Topic: " + record.topic() + ", Key: " + record.key());
        }
        catch (final Throwable t)
        {
            // If creating or describing the transaction fails, the record is still sent, and a
            // transaction that did get created is closed rather than left open.
            Future<Proxy$1> future = $fr$doSend(record, callback);
            if (transaction != null)
            {
                transaction.close();
            }
            return future;
        }

        Future<Proxy$1> future;
        try
        {
            future = $fr$doSend(record, callback);
        }
        catch (final Exception e)
        {
            // Catches Exception only; the exception is recorded before close so the closed
            // transaction carries it.
            transaction.setTrappedThrowable(e);
            transaction.close();
            // Rethrows, so the return after it is never reached.
            ExceptionUtils.throwException(e);
            return null;
        }

        try
        {
            // Without the KafkaFuture mixin neither the transaction nor the metadata reaches the
            // future's result, but the transaction is still closed below.
            if (future instanceof KafkaFuture.IKafkaFuture)
            {
                KafkaFuture.IKafkaFuture iKafkaFuture = (KafkaFuture.IKafkaFuture) future;
                iKafkaFuture.$fr$setTxn(transaction);
                Object metadata = $fr$getMetadata();
                if (metadata instanceof KafkaMetadata.IKafkaMeta)
                {
                    iKafkaFuture.$fr$setMeta((KafkaMetadata.IKafkaMeta) metadata);
                }
            }

            // Skipped if the future steps above throw, since the catch swallows the failure.
            transaction.setInternalProperty("__txn_pivot_second", record.topic());
        }
        catch (final Throwable ignored)
        {
        }
        finally
        {
            // Runs whether or not the attachment steps failed, so the transaction ends when doSend
            // returns, while the future's result keeps its reference.
            transaction.close();
        }

        return future;
    }

    public Future<Proxy$1> $fr$doSend(final Proxy$2 record, final Proxy$3 callback)
    {
        return null;
    }

    // Stand-ins for RecordMetadata, ProducerRecord and Callback, remapped by name through the mappings above
    public class Proxy$1
    {
    }

    public class Proxy$2<K, V>
    {
        public String topic()
        {
            return null;
        }

        public Long timestamp()
        {
            return null;
        }

        public Object key()
        {
            return null;
        }

        public Integer partition()
        {
            return null;
        }
    }

    public class Proxy$3
    {

    }

    public interface IKafkaProducer
    {
    }
}
