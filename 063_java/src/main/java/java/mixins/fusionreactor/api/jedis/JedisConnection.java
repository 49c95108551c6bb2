package java.mixins.fusionreactor.api.jedis;

import java.mixins.fusionreactor.annotations.BridgedMethod;
import java.mixins.fusionreactor.annotations.ClassMatcher;

/**
 * The host and port of a Jedis connection, for JedisConnectionSendCommand. The connection already
 * has getHost and getPort; the $fr$ methods call them, for the callers written against those
 * names.
 */
@ClassMatcher(value = "redis/clients/jedis/Connection")
public interface JedisConnection
{
    String getHost();

    int getPort();

    @BridgedMethod("getHost")
    String $fr$getHost();

    @BridgedMethod("getPort")
    int $fr$getPort();
}
