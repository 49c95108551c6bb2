package java.mixins.fusionreactor.api.play;

import java.mixins.fusionreactor.BridgedMixinAnnotation;

/**
 * Mixin interface for scala.collection.immutable.HashMap, added by MixinTransformer.
 */
public interface FusionReactorHashMapMixin
{
    /**
     * @return the number of entries
     */
    int size();

    /**
     * Bridged to the map's get(Object), which returns a scala.Option: a scala.Some holding the
     * value, or None.
     *
     * @param key the key
     * @return the Option for the key
     */
    @BridgedMixinAnnotation(desc = "(Ljava/lang/Object;)Lscala/Option;")
    Object get(Object key);
}
