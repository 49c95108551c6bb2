/*
 * Adds to KafkaConsumer five accessors, exposed through IKafkaConsumer: the metadata object, group
 * id, coordinator node, client id and first assigned partition. Group id and coordinator node are
 * delegated to the coordinator object through ConsumerCoordinator's mixin interface, and the
 * assignment comes from the subscriptions object through KafkaSubscriptionState. The delegating
 * accessors return null when the needed object is absent, lacks the mixin, or throws.
 */
package java.mixins.fusionreactor.api.kafka;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.DynamicFieldGetter;
import java.mixins.fusionreactor.annotations.FieldGetter;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.util.Iterator;
import java.util.Set;

@ClassMatcher(
        value = "org/apache/kafka/clients/consumer/KafkaConsumer",
        interfaceType = KafkaConsumer.IKafkaConsumer.class,
        systemKey = "fr.mixin.kafka")
public abstract class KafkaConsumer
{
    /**
     * Typed as Object, so callers test it with instanceof, as KafkaProducer does with its own
     * metadata and KafkaMetadata.IKafkaMeta.
     */
    @DynamicFieldGetter("metadata")
    public Object $fr$getMetadata()
    {
        return null;
    }

    @MixinMethod(
            mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/kafka/KafkaConsumer$Proxy$1",
                                 newName = "org/apache/kafka/clients/consumer/internals/ConsumerCoordinator")})
    public String $fr$getGroupId()
    {
        try
        {
            Proxy$1 coor = coordinator;

            if (coor == null)
            {
                return null;
            }
            // The cast is taken only when the coordinator carries the ConsumerCoordinator mixin;
            // otherwise the group id is reported as null.
            if ((coor instanceof ConsumerCoordinator.IConsumerCoordinator))
            {
                return ((ConsumerCoordinator.IConsumerCoordinator) coor).$fr$getGroupId();
            }

            return null;
        }
        catch (final Throwable ignored)
        {
            return null;
        }
    }

    /**
     * Same null and instanceof path as $fr$getGroupId, returning the coordinator's host:port or
     * null.
     */
    @MixinMethod(
            mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/kafka/KafkaConsumer$Proxy$1",
                                 newName = "org/apache/kafka/clients/consumer/internals/ConsumerCoordinator")})
    public String $fr$getCoordinatorNode()
    {
        try
        {
            Proxy$1 coor = coordinator;

            if (coor == null)
            {
                return null;
            }
            if ((coor instanceof ConsumerCoordinator.IConsumerCoordinator))
            {
                return ((ConsumerCoordinator.IConsumerCoordinator) coor).$fr$getCoordinatorNode();
            }

            return null;
        }
        catch (final Throwable ignored)
        {
            return null;
        }
    }

    @FieldGetter("clientId")
    abstract String $fr$getClientId();

    @MixinMethod(
            mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/kafka/KafkaConsumer$Proxy$2",
                                 newName = "org/apache/kafka/clients/consumer/internals/SubscriptionState"),
                        @Mapping(oldName = "java/mixins/fusionreactor/api/kafka/KafkaConsumer$Proxy$3",
                                 newName = "org/apache/kafka/common/TopicPartition")})
    public String $fr$getAssignment()
    {
        try
        {
            Proxy$2 subscriptions = this.subscriptions;

            // Also false for a null field, so an absent subscription state yields null without a
            // separate check.
            if (!(subscriptions instanceof KafkaSubscriptionState))
            {
                return null;
            }

            // A null set would throw on isEmpty, which the catch turns into null.
            Set set = ((KafkaSubscriptionState) subscriptions).$fr$getAssignments();

            if (set.isEmpty())
            {
                return null;
            }

            // Only the first assigned partition is reported
            Iterator iterator = set.iterator();

            // Which partition comes first depends on the set's iteration order; an element that is
            // not a TopicPartition fails the cast and gives null.
            Proxy$3 topic = (Proxy$3) iterator.next();

            // A TopicPartition prints as topic-partition, so topic orders, partition 2 gives
            // "orders-2".
            return topic.toString();
        }
        catch (final Throwable ignored)
        {
            return null;
        }
    }

    private Proxy$1 coordinator;

    private Proxy$2 subscriptions;

    // Stand-ins for the Kafka consumer internals, remapped by name through the mappings above
    private class Proxy$1
    {
    }

    private class Proxy$2
    {
    }

    private class Proxy$3
    {
    }

    public interface IKafkaConsumer
    {
        Object $fr$getMetadata();

        String $fr$getGroupId();

        String $fr$getCoordinatorNode();

        String $fr$getClientId();

        String $fr$getAssignment();
    }
}
