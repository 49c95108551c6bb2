package java.mixins.fusionreactor.api.redisson;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.net.InetSocketAddress;

/**
 * The server address of a Redisson client, for the Redisson pointcuts.
 */
@ClassMatcher(
        value = "org/redisson/client/RedisClient",
        interfaceType = RedisClient.IRedisClient.class,
        systemKey = "fr.mixin.redisson")
public class RedisClient
{
    /**
     * The host of the server, or null before its address is resolved.
     */
    @MixinMethod
    public String $fr$getHost()
    {
        final InetSocketAddress address = getAddr();
        return address == null ? null : address.getHostString();
    }

    /**
     * The port of the server, or -1 before its address is resolved.
     */
    @MixinMethod
    public int $fr$getPort()
    {
        final InetSocketAddress address = getAddr();
        return address == null ? -1 : address.getPort();
    }

    /**
     * Placeholder; calls bind to the client's own getAddr().
     */
    public InetSocketAddress getAddr()
    {
        return null;
    }

    public interface IRedisClient
    {
        String $fr$getHost();

        int $fr$getPort();
    }
}
