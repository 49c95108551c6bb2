package java.mixins.fusionreactor.api.kafka;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldGetter;

/**
 * Exposes the record count of a producer batch, so the sender can share a response's latency
 * across the records it acknowledged. ProducerBatch is the batch class from Kafka 0.11 on,
 * RecordBatch the one before; both keep the count in an int field named recordCount.
 */
@ClassMatcher(
        value = {"org/apache/kafka/clients/producer/internals/ProducerBatch",
                 "org/apache/kafka/clients/producer/internals/RecordBatch"},
        interfaceType = ProducerBatchRecord.IProducerRecordCount.class,
        systemKey = "fr.mixin.kafka")
public abstract class ProducerBatchRecord
{
    @FieldGetter("recordCount")
    abstract int $fr$recordCount();

    public interface IProducerRecordCount
    {
        int $fr$recordCount();
    }
}
