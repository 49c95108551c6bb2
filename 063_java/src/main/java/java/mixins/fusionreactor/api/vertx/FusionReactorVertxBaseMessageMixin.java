package java.mixins.fusionreactor.api.vertx;

/**
 * Mixin interface for Vert.x 2's org.vertx.java.core.eventbus.impl.BaseMessage, added by
 * MixinTransformer. The message already has these methods, so nothing is generated.
 */
public interface FusionReactorVertxBaseMessageMixin
{
    /**
     * @return the address the message was sent to
     */
    String address();

    /**
     * @return the reply address, or null if no reply is expected
     */
    String replyAddress();

    /**
     * @return the message body
     */
    Object body();
}
