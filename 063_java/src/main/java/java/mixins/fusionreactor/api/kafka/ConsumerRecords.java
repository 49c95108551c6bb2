/*
 * Adds to Kafka's ConsumerRecords a per-partition count of the records it holds, keyed by each
 * partition's string form and exposed through IConsumerRecords. It walks partitions() and asks
 * records(partition) for the size of each list.
 */
package java.mixins.fusionreactor.api.kafka;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@ClassMatcher(
        value = "org/apache/kafka/clients/consumer/ConsumerRecords",
        interfaceType = ConsumerRecords.IConsumerRecords.class,
        systemKey = "fr.mixin.kafka")
public class ConsumerRecords<K, V>
{
    @MixinMethod(mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/kafka/ConsumerRecords$Proxy$1",
                                      newName = "org/apache/kafka/common/TopicPartition"),
                             @Mapping(oldName = "java/mixins/fusionreactor/api/kafka/ConsumerRecords$Proxy$2",
                                      newName = "org/apache/kafka/clients/consumer/ConsumerRecord")})
    public Map<String, Integer> $fr$getRecords()
    {
        // Created before the try so the catch can hand back whatever was collected; both paths
        // return this map, so the result is never null.
        HashMap<String, Integer> map = new HashMap<>();
        try
        {
            // A null set makes the loop throw, and the catch then returns the empty map.
            Set<Proxy$1> partitions = this.partitions();
            for (Proxy$1 partition : partitions)
            {
                List<Proxy$2<K, V>> records = this.records(partition);

                // Partitions printing as orders-0 with 3 records and orders-1 with 5 give
                // {orders-0=3, orders-1=5}; if a later partition fails, the entries already added
                // stay in the returned map.
                map.put(partition.toString(), records.size());
            }

            return map;
        }

        catch (final Throwable ignored)
        {
            return map;
        }
    }

    public List<Proxy$2<K, V>> records(final Proxy$1 partition)
    {
        return null;
    }

    public Set<Proxy$1> partitions()
    {
        return null;
    }

    // Stand-ins for the Kafka TopicPartition and ConsumerRecord types, remapped by name
    private class Proxy$1
    {
    }

    private class Proxy$2<K, V>
    {
    }

    public interface IConsumerRecords
    {
        Map<String, Integer> $fr$getRecords();
    }
}
