package java.mixins.fusionreactor.api.play;

/**
 * Mixin interface for the request header that Play's Netty server builds,
 * play.core.server.netty.PlayDefaultUpstreamHandler$$anon$1, added by MixinTransformer. The header
 * already has the method, so nothing is generated.
 */
public interface FusionReactorPlayDefaultUpstreamHandler$$anon$1
{
    /**
     * @return the request id
     */
    long id();
}
