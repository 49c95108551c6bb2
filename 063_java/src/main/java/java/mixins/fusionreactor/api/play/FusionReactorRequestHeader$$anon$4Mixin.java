package java.mixins.fusionreactor.api.play;

import java.mixins.fusionreactor.BridgedMixinAnnotation;

/**
 * Mixin interface for Play's request header play.api.mvc.RequestHeader$$anon$4, added by
 * MixinTransformer.
 */
public interface FusionReactorRequestHeader$$anon$4Mixin
{
    /**
     * @return the request id
     */
    long id();

    /**
     * Bridged to the header's tags(), which returns a Scala immutable Map of route tags.
     *
     * @return the route tags
     */
    @BridgedMixinAnnotation(desc = "()Lscala/collection/immutable/Map;")
    Object tags();
}
