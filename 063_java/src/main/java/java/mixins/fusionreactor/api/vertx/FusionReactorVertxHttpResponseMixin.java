package java.mixins.fusionreactor.api.vertx;

/**
 * Mixin interface for Vert.x 2's org.vertx.java.core.http.HttpServerResponse, added by
 * MixinTransformer. The response already has these methods, so nothing is generated.
 */
public interface FusionReactorVertxHttpResponseMixin
{
    /**
     * @return the HTTP status code
     */
    int getStatusCode();

    /**
     * @return the HTTP status message
     */
    String getStatusMessage();
}
