package java.mixins.fusionreactor.api.play;

/**
 * Mixin interface for scala.Tuple2, added by MixinTransformer. Tuple2 already has the method, so
 * nothing is generated.
 */
public interface FusionReactorTuple2Mixin
{
    /**
     * @return the first element
     */
    Object _1();
}
