package java.mixins.fusionreactor.api.play;

/**
 * Mixin interface for scala.util.Right, added by MixinTransformer. Right already has the method,
 * so nothing is generated.
 */
public interface FusionReactorRightMixin
{
    /**
     * @return the right value
     */
    Object b();
}
