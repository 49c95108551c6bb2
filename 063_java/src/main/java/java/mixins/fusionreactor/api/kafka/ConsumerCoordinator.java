/*
 * Adds two read-only accessors to Kafka's AbstractCoordinator and exposes them through
 * IConsumerCoordinator: the group id, read from the groupId field, and the coordinator broker as
 * host:port. KafkaConsumer reaches both by casting its own coordinator field to that interface.
 */
package java.mixins.fusionreactor.api.kafka;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldGetter;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;

@ClassMatcher(
        value = "org/apache/kafka/clients/consumer/internals/AbstractCoordinator",
        interfaceType = ConsumerCoordinator.IConsumerCoordinator.class,
        systemKey = "fr.mixin.kafka")
public abstract class ConsumerCoordinator
{
    @FieldGetter("groupId")
    abstract String $fr$getGroupId();

    @MixinMethod(
            mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/kafka/ConsumerCoordinator$Proxy$1",
                                 newName = "org/apache/kafka/common/Node")})
    String $fr$getCoordinatorNode()
    {
        try
        {
            // Read once into a local so the null check and the host and port calls all see the
            // same object.
            final Proxy$1 coordinator = this.coordinator;

            if (coordinator == null)
            {
                return null;
            }

            // A node with host broker1 and port 9092 gives "broker1:9092"; a null field gives
            // null, and any failure is also swallowed into null.
            return coordinator.host() + ":" + coordinator.port();
        }
        catch (final Throwable ignored)
        {
            return null;
        }
    }

    Proxy$1 coordinator;

    // Stand-in for the Kafka Node type, remapped by name through the mapping above
    private class Proxy$1
    {
        String host()
        {
            return null;
        }

        int port()
        {
            return -1;
        }
    }

    public interface IConsumerCoordinator
    {
        String $fr$getGroupId();

        String $fr$getCoordinatorNode();
    }
}
