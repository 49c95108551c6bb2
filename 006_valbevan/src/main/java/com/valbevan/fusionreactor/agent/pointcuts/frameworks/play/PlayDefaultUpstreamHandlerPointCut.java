/*
 * Times Play's Netty upstream handler as "Handler" transactions with flavour "Play". classMatches
 * picks only play/core/server/netty/PlayDefaultUpstreamHandler, and matches picks its
 * messageReceived methods. The advice starts the transaction through TransactionAdvice, then
 * copies the URI and HTTP method of the received message onto it.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.play;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.mixins.fusionreactor.api.play.FusionReactorDefaultHttpRequestMixin;
import java.mixins.fusionreactor.api.play.FusionReactorUpstreamMessageEventMixin;

public class PlayDefaultUpstreamHandlerPointCut extends TransactionPointCut {

    @Override
    public boolean classMatches( String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader ) {
        return "play/core/server/netty/PlayDefaultUpstreamHandler".equals( className );
    }

    @Override
    public boolean matches( ClassLoader classLoader,
                            ClassReader classReader,
                            Class<?> clazz,
                            String className,
                            int access,
                            String name,
                            String desc,
                            String signature, String[] exceptions ) {
        return "messageReceived".equals( name );
    }

    @Override
    public TransactionAdvice getAdvice( Object[] args ) {
        return new TransactionAdvice( args ) {

            @Override
            public void start( Object[] args ) {
                try {
                    super.start( args );
                    if ( getTransaction() != null ) {
                        // Element 1 of args[4] is treated as the upstream message event, and its
                        // getMessage result is cast to the HTTP request mixin. A message of
                        // another type throws ClassCastException, which the empty catch absorbs,
                        // leaving the description and method unset.
                        Object obj = ( (Object[]) args[4] )[1];
                        obj = ( (FusionReactorUpstreamMessageEventMixin) obj ).getMessage();
                        getTransaction().setPropertyUnsafe( "description", ( (FusionReactorDefaultHttpRequestMixin) obj ).getUri() );
                        getTransaction().setPropertyUnsafe( "method", ( (FusionReactorDefaultHttpRequestMixin) obj ).getMethod() );

                        // The sub-flavour is set after the two properties, so it is skipped too
                        // when either cast fails.
                        getTransaction().setSubFlavour( "Handler" );
                    }
                } catch ( Exception e ) {
                }
            }

            @Override
            public String getFlavor( Object[] args ) {
                return "Play";
            }
        };
    }


    @Override
    public boolean isActive() {
        return false;
    }
}
