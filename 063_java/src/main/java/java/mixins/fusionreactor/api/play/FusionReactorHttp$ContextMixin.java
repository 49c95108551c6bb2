package java.mixins.fusionreactor.api.play;

/**
 * Mixin interface for Play's Java request context play.mvc.Http$Context, added by
 * MixinTransformer. The context already has the method, so nothing is generated.
 */
public interface FusionReactorHttp$ContextMixin
{
    /**
     * @return the id of the request the context belongs to
     */
    Long id();
}
