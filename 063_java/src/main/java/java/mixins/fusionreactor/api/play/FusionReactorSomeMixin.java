package java.mixins.fusionreactor.api.play;

/**
 * Mixin interface for scala.Some, added by MixinTransformer. Some already has the method, so
 * nothing is generated.
 */
public interface FusionReactorSomeMixin
{
    /**
     * @return the value held
     */
    Object x();
}
