package java.mixins.fusionreactor.api.kafka;

import java.mixins.fusionreactor.annotations.BridgedMethod;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldGetter;
import java.util.Set;

/**
 * Exposes the subscribed topics and the assigned partitions of a Kafka consumer's
 * SubscriptionState. The mixin is an interface, so the consumer class implements it directly.
 */
@ClassMatcher(
        value = "org/apache/kafka/clients/consumer/internals/SubscriptionState",
        systemKey = "fr.mixin.kafka")
public interface KafkaSubscriptionState
{
    /**
     * @return the subscribed topic names, read from the subscription field
     */
    @FieldGetter("subscription")
    Set<String> $fr$getSubscription();

    /**
     * @return the assigned TopicPartitions, from assignedPartitions()
     */
    @BridgedMethod("assignedPartitions")
    Set $fr$getAssignments();
}
