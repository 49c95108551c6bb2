package java.mixins.fusionreactor.api.redisson;

import java.mixins.fusionreactor.annotations.BridgedMethod;
import java.mixins.fusionreactor.annotations.ClassMatcher;

/**
 * The name of a Redisson command, for the Redisson pointcuts.
 */
@ClassMatcher(value = "org/redisson/client/protocol/RedisCommand", systemKey = "fr.mixin.redisson")
public interface RedisCommand
{
    /**
     * The command's name, for example "GET".
     */
    @BridgedMethod("getName")
    String $fr$getName();
}
