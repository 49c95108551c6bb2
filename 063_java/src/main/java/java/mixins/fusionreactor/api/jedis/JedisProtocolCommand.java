package java.mixins.fusionreactor.api.jedis;

import java.mixins.fusionreactor.annotations.ClassMatcher;

/**
 * A Jedis command, for JedisConnectionSendCommand. The commands are enum constants, so name() is
 * already there and the mixin only adds the interface.
 */
@ClassMatcher(
        value = "redis/clients/jedis/Protocol$Command",
        implementz = "redis/clients/jedis/commands/ProtocolCommand",
        packageRestraint = "redis/clients/jedis/")
public interface JedisProtocolCommand
{
    String name();
}
