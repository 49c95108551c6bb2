/*
 * Starts a Play "Handler" transaction around messageReceived in Play's Netty
 * PlayDefaultUpstreamHandler. start first lets the base advice open the transaction. It then
 * unwraps the message-event argument to its HTTP request and records the URI as the description
 * and the HTTP method as the "method" property. A failure at any step leaves the transaction with
 * whatever was set before it.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.play;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.mixins.fusionreactor.api.play.FusionReactorDefaultHttpRequestMixin;
import java.mixins.fusionreactor.api.play.FusionReactorUpstreamMessageEventMixin;

public class PlayDefaultUpstreamHandlerPointCut extends TransactionPointCut {

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        return "play/core/server/netty/PlayDefaultUpstreamHandler".equals(className);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
        // Every method named messageReceived matches, whatever its descriptor.
        return "messageReceived".equals(name);
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new TransactionAdvice(args) {

            @Override
            public void start(Object[] args) {
                try {
                    super.start(args);
                    if (getTransaction() == null) {
                        return;
                    }

                    // The second intercepted argument is the message event. Its getMessage result
                    // is cast to an HTTP request, so a non-HTTP message throws ClassCastException,
                    // which the empty catch drops.
                    Object message = ((Object[]) args[4])[1];
                    message = ((FusionReactorUpstreamMessageEventMixin) message).getMessage();

                    getTransaction().setPropertyUnsafe("description", ((FusionReactorDefaultHttpRequestMixin) message).getUri());
                    getTransaction().setPropertyUnsafe("method", ((FusionReactorDefaultHttpRequestMixin) message).getMethod());

                    // Set last, so the sub-flavour appears only when both the URI and the method
                    // were read.
                    getTransaction().setSubFlavour("Handler");
                } catch (Exception e) {
                }
            }

            @Override
            public String getFlavor(Object[] args) {
                return "Play";
            }
        };
    }
}
