/*
 * Adds a transaction field and a metadata field to Kafka's ProduceRequestResult, and replaces both
 * done methods so that completing a produce request finishes the attached transaction. Each
 * replacement first calls the matching $fr$done. If a transaction was attached, it then records
 * the error, the partition pivot and the data source on that transaction and closes it. The
 * three-argument form also opens a "Kafka"/"Callback" transaction around its call and links it to
 * the attached one.
 */
package java.mixins.fusionreactor.api.kafka;

import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.mixins.fusionreactor.api.ExceptionUtils;

@ClassMatcher(value = "org/apache/kafka/clients/producer/internals/ProduceRequestResult",
        interfaceType = ProduceRequestResult.IProduceRequestResult.class)
public class ProduceRequestResult
{
    @FieldMixin
    private ITransaction $fr$txn;

    @FieldMixin
    private KafakaMetaData.IKafkaMeta $fr$kafkaMeta;

    @MixinMethod
    public ITransaction $fr$getTxn() {
        return $fr$txn;
    }
    @MixinMethod
    public void $fr$setTxn(ITransaction o) { this.$fr$txn = o; }

    @MixinMethod
    public void $fr$setMeta(KafakaMetaData.IKafkaMeta meta){ $fr$kafkaMeta = meta; };

    @MixinMethod
    public KafakaMetaData.IKafkaMeta $fr$getkafkaMeta(){ return $fr$kafkaMeta; }

    private volatile RuntimeException error;

    private final Proxy$1 topicPartition = null;

    @MethodReplacer(mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/kafka/ProduceRequestResult$Proxy$1", newName = "org/apache/kafka/common/TopicPartition")})
    public void done(){
        // Delegates first. Nothing is recorded unless a transaction was attached through
        // $fr$setTxn.
        $fr$done();

        ITransaction t = $fr$getTxn();
        if(t == null)
        {
            return;
        }
        t.setTrappedThrowable(this.error);
        t.setInternalProperty("__txn_pivot", topicPartition.toString());
        t.setInternalProperty("__txn_ds_type", "framework");
        t.setInternalProperty("__txn_hc_ignore", "Ignore me.");
        // Appends the partition number, so a description D on partition 3 becomes "D, Partition:
        // 3".
        t.setDescription(t.getDescription() + ", Partition: " + topicPartition.partition());

        KafakaMetaData.IKafkaMeta meta = $fr$getkafkaMeta();
        // Without metadata the data source falls back to "Unknown", as it does for the Producer
        // transactions.
        if(meta != null)
        {
            String ds = meta.$fr$getHostAddress(topicPartition);
            t.setInternalProperty("__txn_data_source", ds);
        }
        else
        {
            t.setInternalProperty("__txn_data_source", "Unknown");
        }

        t.close();

    }

    private void $fr$done(){}

    @MethodReplacer(mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/kafka/ProduceRequestResult$Proxy$1", newName = "org/apache/kafka/common/TopicPartition")})
    public void done(Proxy$1 topicPartition, long baseOffset, RuntimeException error){

        // Starts now with an end of 0. The callback is closed explicitly on each return path
        // below.
        ITransaction t = Management.getTransactionFactory().createSyntheticTransaction("Kafka", "Callback", System.currentTimeMillis(), 0);
        t.setDescription("Callback: " + topicPartition.toString());
        t.setInternalProperty("__txn_hc_ignore", "Ignore me.");
        try {
            $fr$done(topicPartition, baseOffset, error);
        }
        catch (Exception e){
            t.setTrappedThrowable(e);
            t.close();
            // Rethrows, so the return after it is not reached.
            ExceptionUtils.throwException(e);
            return;
        }

        ITransaction t2 = $fr$getTxn();

        // Without an attached transaction, the callback still closes and stands alone.
        if(t2 == null){
            t.close();
            return;
        }

        // Uses the error argument rather than the error field, because this form receives the
        // outcome directly.
        t2.setTrappedThrowable(error);
        t2.setInternalProperty("__txn_pivot", topicPartition.toString());
        t2.setInternalProperty("__txn_ds_type", "framework");
        t2.setDescription(t2.getDescription() + ", Partition: " + topicPartition.partition());

        KafakaMetaData.IKafkaMeta meta = $fr$getkafkaMeta();
        if(meta != null)
        {
            String ds = meta.$fr$getHostAddress(topicPartition);
            t2.setInternalProperty("__txn_data_source", ds);
        }
        else
        {
            t2.setInternalProperty("__txn_data_source", "Unknown");
        }

        t.close();

        t2.link(t);
    }

    public void $fr$done(Proxy$1 topicPartition, long baseOffset, RuntimeException e){}

    public interface IProduceRequestResult {
        void $fr$setTxn(ITransaction txn);
        long $fr$getTxn();

        void $fr$setMeta(KafakaMetaData.IKafkaMeta meta);
    }

    // Stand-in for Kafka's TopicPartition; the @Mapping entries above remap it by class name
    public class Proxy$1
    {
        public int partition()
        {
            return 0;
        }
    }
}
