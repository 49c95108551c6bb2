/*
 * Replaces the producer Sender's produce-response handler so that each acknowledged record is
 * reported as a synthetic "Kafka"/"Producer" transaction, and then delegates to
 * $fr$handleProduceResponse. Record counts come from batch values implementing
 * ProducerBatchRecord.IProducerRecordCount, and other values count as zero. The request latency is
 * split evenly over the records, and each transaction is tagged with its topic partition and a
 * data source taken from the metadata field.
 */
package java.mixins.fusionreactor.api.kafka;

import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.ITransactionFactory;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.util.Map;

@ClassMatcher(value = "org/apache/kafka/clients/producer/internals/Sender",
        interfaceType = KafkaProducerSender.IKafkaSender.class)
public class KafkaProducerSender
{
    Proxy$5 metadata;
    /**
     * Handle a produce response
     */
    @MethodReplacer(mappings = {@Mapping(newName = "org/apache/kafka/clients/ClientResponse", oldName = "java/mixins/fusionreactor/api/kafka/KafkaProducerSender$Proxy$1"),
            @Mapping(newName = "org/apache/kafka/common/TopicPartition", oldName = "java/mixins/fusionreactor/api/kafka/KafkaProducerSender$Proxy$2"),
            @Mapping(newName = "org/apache/kafka/clients/ClientRequest", oldName = "java/mixins/fusionreactor/api/kafka/KafkaProducerSender$Proxy$4"),
            @Mapping(newName = "org/apache/kafka/clients/Metadata", oldName = "java/mixins/fusionreactor/api/kafka/KafkaProducerSender$Proxy$5")})
    public void handleProduceResponse(Proxy$1 response, Map <Proxy$2, Object> batches, long now)
    {
        try{

            long ammoutOfRecords = 0;

            // This first pass only totals the records. A total of zero skips all reporting, which
            // also keeps the division below from dividing by zero.
            for(Object o: batches.values())
            {
                if(o instanceof ProducerBatchRecord.IProducerRecordCount)
                    ammoutOfRecords += ((ProducerBatchRecord.IProducerRecordCount)o).$fr$recordCount();
            }

            if(ammoutOfRecords != 0)
            {
                long realStop = response.receivedTimeMs();
                long totalElapsed = response.requestLatencyMs();
                // Recovers the request's start time. A response received at 10000 ms with 400 ms
                // of latency gives a start of 9600.
                long realStart = realStop - totalElapsed;


                // Truncated average time per record. For example, 400 ms over 3 records gives 133,
                // so every transaction spans realStart to realStart + 133.
                long meanElapsed = (long)((double)totalElapsed/ammoutOfRecords);

                ITransactionFactory transactionFactory = Management.getTransactionFactory();

                for(Map.Entry<Proxy$2, Object> e: batches.entrySet())
                {
                    Proxy$2 k = e.getKey();
                    Object v = e.getValue();
                    int codeWillVary = 0;
                    if(v instanceof ProducerBatchRecord.IProducerRecordCount)
                        codeWillVary = ((ProducerBatchRecord.IProducerRecordCount)v).$fr$recordCount();

                    // Creates one transaction per record in this batch, all with the same span. A
                    // batch with no record count adds none.
                    for(int i = 0; i < codeWillVary; i++)
                    {
                        ITransaction t = transactionFactory.createSyntheticTransaction("Kafka", "Producer", realStart, realStart + meanElapsed);
                        t.setDescription("TopicPartition: " + k.toString());
                        t.setInternalProperty("__txn_ds_type", "framework");
                        t.setInternalProperty("__txn_pivot", k.toString());
                        // When metadata is null or lacks the added IKafkaMeta methods, the data
                        // source is recorded as Unknown.
                        if(metadata instanceof KafakaMetaData.IKafkaMeta)
                        {
                            t.setInternalProperty("__txn_data_source", ((KafakaMetaData.IKafkaMeta)metadata).$fr$getHostAddress(k));
                        }
                        else
                        {
                            t.setInternalProperty("__txn_data_source", "Unknown");
                        }
                        t.close();
                    }
                }
            }
        }
        catch (Throwable ignored){}
        finally {
            // Runs whether reporting finished or threw. A reporting failure, which the catch
            // swallows, never keeps the response from being handed on.
            $fr$handleProduceResponse(response, batches, now);
        }

    }

    public void $fr$handleProduceResponse(Proxy$1 response, Map <Proxy$2, Object> batches, long now){}

    public interface IKafkaSender {
    }
    // Stand-ins for Kafka types; the @Mapping entries above remap them by class name
    public class Proxy$2{

    }
    public class Proxy$1{
        public long receivedTimeMs(){
            return -1l;
        }

        public long requestLatencyMs(){
            return -1l;
        }

        public Proxy$4 request(){
            return null;
        }
    }
    public class Proxy$4{
        public long sendTimeMs(){
            return -1l;
        }
    }
    public class Proxy$5{}
}
