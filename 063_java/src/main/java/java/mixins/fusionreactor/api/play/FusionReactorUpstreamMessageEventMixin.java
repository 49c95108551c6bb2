package java.mixins.fusionreactor.api.play;

/**
 * Mixin interface for Netty 3's org.jboss.netty.channel.UpstreamMessageEvent, added by
 * MixinTransformer. The event already has the method, so nothing is generated.
 */
public interface FusionReactorUpstreamMessageEventMixin
{
    /**
     * @return the message carried by the event
     */
    Object getMessage();
}
