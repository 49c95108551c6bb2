/*
 * Adds to Kafka's ConsumerMetadata a $fr$getTopics accessor, exposed through
 * IFRKafkaConsumerMetadata, that reports the subscribed topic names. It reads the subscription
 * field through a dynamic getter and hands off to KafkaSubscriptionState, answering null when that
 * hand-off is unavailable or fails.
 */
package java.mixins.fusionreactor.api.kafka;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.DynamicFieldGetter;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.util.Set;

@ClassMatcher(
        value = "org/apache/kafka/clients/consumer/internals/ConsumerMetadata",
        interfaceType = KafkaConsumerMetadata.IFRKafkaConsumerMetadata.class,
        systemKey = "fr.mixin.kafka")
public class KafkaConsumerMetadata
{
    @MixinMethod(
            mappings = {
                    @Mapping(oldName = "java/mixins/fusionreactor/api/kafka/KafkaConsumerMetadata$Proxy$SubscriptionState",
                             newName = "org/apache/kafka/clients/consumer/internals/SubscriptionState")})
    public Set<String> $fr$getTopics()
    {
        try
        {
            Object subscription = this.$fr$getSubscription();
            // Covers both a null field and a subscription object without the
            // KafkaSubscriptionState mixin; either case returns null.
            if (!(subscription instanceof KafkaSubscriptionState))
            {
                return null;
            }
            return ((KafkaSubscriptionState) subscription).$fr$getSubscription();
        }
        catch (final Throwable ignored)
        {
            return null;
        }
    }

    @DynamicFieldGetter("subscription")
    public Object $fr$getSubscription()
    {
        return null;
    }

    public interface IFRKafkaConsumerMetadata
    {
        Set<String> $fr$getTopics();
    }
}
