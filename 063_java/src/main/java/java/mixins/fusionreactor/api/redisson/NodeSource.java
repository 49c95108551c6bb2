package java.mixins.fusionreactor.api.redisson;

import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.DynamicFieldGetter;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * The node a Redisson command is sent to, for AsyncCommand: its address when the source names one
 * (an address or a client), otherwise it only has a slot and the node is chosen later, so the
 * command's transaction is kept on it.
 */
@ClassMatcher(
        value = "org/redisson/connection/NodeSource",
        interfaceType = NodeSource.INodeSource.class,
        systemKey = "fr.mixin.redisson")
public class NodeSource
{
    /**
     * The transaction of a command whose node was not known when it was sent.
     */
    @FieldMixin
    private ITransaction $fr$transaction;

    @MixinMethod
    public void $fr$setTransaction(final ITransaction transaction)
    {
        this.$fr$transaction = transaction;
    }

    @MixinMethod
    public ITransaction $fr$getTransaction()
    {
        return this.$fr$transaction;
    }

    /**
     * The address the source names (a URI, RedisURI or InetSocketAddress, by Redisson version), or
     * null.
     */
    @DynamicFieldGetter("addr")
    public Object $fr$getAddr()
    {
        return null;
    }

    /**
     * The client the source names, an org.redisson.client.RedisClient, or null.
     */
    @DynamicFieldGetter("redisClient")
    public Object $fr$getRedisClient()
    {
        return null;
    }

    @MixinMethod
    public boolean $fr$isAddressAvailable()
    {
        return $fr$getAddr() != null || $fr$getRedisClient() instanceof RedisClient.IRedisClient;
    }

    /**
     * The address of the node as text, or null if the source names none.
     */
    @MixinMethod
    public String $fr$getAddress()
    {
        final Object address = $fr$getAddr();
        if (address != null)
        {
            return address.toString();
        }
        final Object client = $fr$getRedisClient();
        if (client instanceof RedisClient.IRedisClient)
        {
            final String host = ((RedisClient.IRedisClient) client).$fr$getHost();
            final int port = ((RedisClient.IRedisClient) client).$fr$getPort();
            return host == null || port == -1 ? host : host + ":" + port;
        }
        return null;
    }

    public interface INodeSource
    {
        void $fr$setTransaction(ITransaction transaction);

        ITransaction $fr$getTransaction();

        boolean $fr$isAddressAvailable();

        String $fr$getAddress();
    }
}
