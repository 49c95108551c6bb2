/*
 * Adds to Kafka's FutureRecordMetadata accessors that pass a transaction and a metadata handle
 * down to the future's result field and read back a long and the partition. KafkaProducer.doSend
 * calls $fr$setTxn and $fr$setMeta on the future right after the send. The setters do nothing and
 * the getters return -1 when the result lacks the ProduceRequestResult mixin interface or a call
 * throws.
 */
package java.mixins.fusionreactor.api.kafka;

import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;

@ClassMatcher(
        value = "org/apache/kafka/clients/producer/internals/FutureRecordMetadata",
        interfaceType = KafkaFuture.IKafkaFuture.class,
        systemKey = "fr.mixin.kafka")
public class KafkaFuture
{
    @MixinMethod(
            mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/kafka/KafkaFuture$Proxy$1",
                                 newName = "org/apache/kafka/clients/producer/internals/ProduceRequestResult")})
    public void $fr$setTxn(final ITransaction txn)
    {
        try
        {
            // The transaction is kept on the result object, not on this future; a null result or
            // one without the mixin drops it silently.
            if (result instanceof ProduceRequestResult.IProduceRequestResult)
            {
                ((ProduceRequestResult.IProduceRequestResult) result).$fr$setTxn(txn);
            }
        }
        catch (final Throwable ignored)
        {
        }
    }

    @MixinMethod(
            mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/kafka/KafkaFuture$Proxy$1",
                                 newName = "org/apache/kafka/clients/producer/internals/ProduceRequestResult")})
    public void $fr$setMeta(KafkaMetadata.IKafkaMeta meta)
    {
        try
        {
            // Forwarded the same way as the transaction, and dropped silently under the same
            // conditions.
            if (result instanceof ProduceRequestResult.IProduceRequestResult)
            {
                ((ProduceRequestResult.IProduceRequestResult) result).$fr$setMeta(meta);
            }
        }
        catch (final Throwable ignored)
        {
        }
    }

    @MixinMethod(
            mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/kafka/KafkaFuture$Proxy$1",
                                 newName = "org/apache/kafka/clients/producer/internals/ProduceRequestResult")})
    public long $fr$getTxn()
    {
        try
        {
            if (!(result instanceof ProduceRequestResult.IProduceRequestResult))
            {
                return -1;
            }
            // Returns whatever long the result reports; -1 marks both a result without the mixin
            // and a failed call, so callers cannot tell these apart.
            return ((ProduceRequestResult.IProduceRequestResult) result).$fr$getTxn();
        }
        catch (final Throwable ignored)
        {
            return -1;
        }
    }

    @MixinMethod(
            mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/kafka/KafkaFuture$Proxy$1",
                                 newName = "org/apache/kafka/clients/producer/internals/ProduceRequestResult"),
                        @Mapping(oldName = "java/mixins/fusionreactor/api/kafka/KafkaFuture$Proxy$2",
                                 newName = "org/apache/kafka/common/TopicPartition")})
    public int $fr$getPartition()
    {
        try
        {
            // A null result or null topicPartition throws NullPointerException, which the catch
            // turns into -1; a result on partition 3 gives 3.
            return result.topicPartition().partition();
        }
        catch (final Throwable ignored)
        {
            return -1;
        }
    }

    /**
     * Per the mappings its type is ProduceRequestResult; every accessor here reads it and none
     * assigns it.
     */
    private Proxy$1 result;

    // Stand-ins for ProduceRequestResult and TopicPartition, remapped by name through the mappings above
    public class Proxy$1
    {
        Proxy$2 topicPartition()
        {
            return null;
        }
    }

    public class Proxy$2
    {
        public int partition()
        {
            return 0;
        }
    }

    public interface IKafkaFuture
    {
        void $fr$setTxn(final ITransaction txn);
        long $fr$getTxn();
        int $fr$getPartition();
        void $fr$setMeta(KafkaMetadata.IKafkaMeta meta);
    }
}
