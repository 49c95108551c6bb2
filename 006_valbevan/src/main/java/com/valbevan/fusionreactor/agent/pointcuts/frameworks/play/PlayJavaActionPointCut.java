/*
 * Times Play Java actions as "Action" transactions with flavour "Play", linked to an earlier
 * transaction. classMatches picks only play/core/j/JavaAction$$anon$1, and matches picks its call
 * methods that carry a generic signature. The advice, an AsyncTransactionAdvice, looks up the
 * transaction registered under the id of the context object in element 0 of args[4]. It sets that
 * transaction as the async parent, and both setDescTransName and setTransName return true.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.play;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.AsyncTransactionAdvice;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.mixins.fusionreactor.api.play.FusionReactorHttp$ContextMixin;

public class PlayJavaActionPointCut extends TransactionPointCut {

    @Override
    public boolean classMatches( String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader ) {
        return "play/core/j/JavaAction$$anon$1".equals( className );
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
        // The signature test drops call methods without generic signature metadata, so only
        // overloads that have it are instrumented.
        return "call".equals( name ) && signature != null;
    }

    @Override
    public TransactionAdvice getAdvice( Object[] args ) {
        return new AsyncTransactionAdvice( args ) {

            @Override
            public void start( Object[] args ) {

                try {
                    super.start( args );

                    if ( getTransaction() != null ) {

                        // Element 0 of args[4] is cast to the context mixin to get its id, and the
                        // lookup result becomes the async parent. A failed cast or lookup skips
                        // both the link and the sub-flavour.
                        BaseTransaction async = AgentImplementationHook.getTransit().getAsyncTransaction( ( (FusionReactorHttp$ContextMixin) ( (Object[]) args[4] )[0] ).id() );
                        setAsyncRelation( async );
                        getTransaction().setSubFlavour( "Action" );
                    }

                } catch ( Exception e ) {
                    // Fallback: the id is read reflectively from element 1, not element 0, and the
                    // lookup result is discarded. Any further failure is ignored.
                    try {
                        AgentImplementationHook.getTransit().getAsyncTransaction( Reflection.callMethod( "id", null, ( (Object[]) args[4] )[1], null ) );
                    } catch ( Exception e1 ) {

                    }
                }
            }

            @Override
            public boolean setDescTransName() {
                return true;
            }

            @Override
            public boolean setTransName() {
                return true;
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
