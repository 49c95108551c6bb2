package java.mixins.fusionreactor.api.vertx;

import java.net.URI;

/**
 * Mixin interface for Vert.x 2's org.vertx.java.core.http.HttpServerRequest, added by
 * MixinTransformer. The request already has these methods, so nothing is generated.
 */
public interface FusionReactorVertxHttpRequestMixin
{
    /**
     * @return the HTTP method
     */
    String method();

    /**
     * @return the absolute request URI
     */
    URI absoluteURI();
}
