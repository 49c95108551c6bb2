package java.mixins.fusionreactor.api.redisson;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.DynamicFieldGetter;

/**
 * Exposes the client of a Redisson connection, for RedisConnectionPointCut.
 */
@ClassMatcher(
        value = "org/redisson/client/RedisConnection",
        interfaceType = RedisConnection.IFRRedisConnection.class,
        systemKey = "fr.mixin.redisson")
public class RedisConnection
{
    /**
     * The connection's client, an org.redisson.client.RedisClient (see the RedisClient mixin).
     */
    @DynamicFieldGetter("redisClient")
    public Object $fr$redisClient()
    {
        return null;
    }

    public interface IFRRedisConnection
    {
        Object $fr$redisClient();
    }
}
