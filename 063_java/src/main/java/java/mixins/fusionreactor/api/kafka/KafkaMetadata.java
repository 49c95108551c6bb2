/*
 * Adds to Kafka's Metadata two accessors, exposed through IKafkaMeta: the set of topic names and
 * the leader broker of a partition as host:port. KafkaProducer hands this object to each send's
 * future through KafkaFuture.$fr$setMeta. Both swallow failures, the topic set as null and the
 * address as the string "unknown".
 */
package java.mixins.fusionreactor.api.kafka;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.util.Set;

@ClassMatcher(
        value = "org/apache/kafka/clients/Metadata",
        interfaceType = KafkaMetadata.IKafkaMeta.class,
        systemKey = "fr.mixin.kafka")
public class KafkaMetadata
{
    @MixinMethod
    public Set<String> $fr$getTopics()
    {
        try
        {
            // Calls topics() on this object; any throwable from it becomes null.
            return topics();
        }
        catch (final Throwable ignored)
        {
            return null;
        }
    }

    private Set<String> topics()
    {
        return null;
    }

    @MixinMethod(
            mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/kafka/KafkaMetadata$Proxy$1",
                                 newName = "org/apache/kafka/common/TopicPartition"),
                        @Mapping(oldName = "java/mixins/fusionreactor/api/kafka/KafkaMetadata$Proxy$3",
                                 newName = "org/apache/kafka/common/Node"),
                        @Mapping(oldName = "java/mixins/fusionreactor/api/kafka/KafkaMetadata$Proxy$2",
                                 newName = "org/apache/kafka/common/Cluster")})
    public String $fr$getHostAddress(final Object topicPartition)
    {
        try
        {

            // Null and non-partition arguments fail this test, so they get "unknown" instead of a
            // cast failure; taking Object spares callers any Kafka type.
            if (!(topicPartition instanceof Proxy$1))
            {
                return "unknown";
            }

            // fetch() supplies the cluster and leaderFor the partition's leader node; a null
            // cluster throws into the catch, and a partition with no known leader gives a null
            // node.
            Proxy$3 node = fetch().leaderFor((Proxy$1) topicPartition);
            if (node == null)
            {
                return "unknown";
            }
            // A leader at host broker1, port 9092 gives "broker1:9092".
            return node.host() + ":" + node.port();
        }
        catch (final Throwable ignored)
        {
            return "unknown";
        }
    }

    public Proxy$2 fetch()
    {
        return null;
    }

    // Stand-ins for TopicPartition, Cluster and Node, remapped by name through the mappings above
    public class Proxy$1
    {
    }

    public class Proxy$2
    {
        public Proxy$3 leaderFor(final Proxy$1 topicPartition)
        {
            return null;
        }
    }

    public class Proxy$3
    {
        public String host()
        {
            return null;
        }

        public int port()
        {
            return 0;
        }
    }

    public interface IKafkaMeta
    {
        Set<String> $fr$getTopics();
        String $fr$getHostAddress(Object topicPartition);
    }
}
