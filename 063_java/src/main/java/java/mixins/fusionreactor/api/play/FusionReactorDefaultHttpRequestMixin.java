package java.mixins.fusionreactor.api.play;

import java.mixins.fusionreactor.BridgedMixinAnnotation;

/**
 * Mixin interface for Netty 3's org.jboss.netty.handler.codec.http.DefaultHttpRequest, added by
 * MixinTransformer.
 */
public interface FusionReactorDefaultHttpRequestMixin
{
    /**
     * @return the request URI
     */
    String getUri();

    /**
     * Bridged to the request's getMethod(), which returns Netty's HttpMethod.
     *
     * @return the HTTP method
     */
    @BridgedMixinAnnotation(desc = "()Lorg/jboss/netty/handler/codec/http/HttpMethod;")
    Object getMethod();
}
