/*
 * Times Play Scala action bodies as "Action" transactions with flavour "Play", linked to an
 * earlier transaction. classMatches picks only play/api/mvc/Action$$anonfun$apply$1, and matches
 * picks its apply methods that carry a generic signature. The advice starts through
 * AsyncTransactionAdvice and reads the request header held in the rh$1 field of args[1]. It then
 * links to the transaction registered under that header's id as the async parent. Both setDesc and
 * setTransName return true.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.play;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.AsyncTransactionAdvice;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.mixins.fusionreactor.api.play.FusionReactorRequestHeader$$anon$4Mixin;
import java.mixins.fusionreactor.api.play.FusionReactorRightMixin;

public class PlayActionPointCut extends TransactionPointCut {

    @Override
    public boolean classMatches( String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader ) {
        return "play/api/mvc/Action$$anonfun$apply$1".equals( className );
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
        // The signature != null test keeps only apply methods that have generic signature
        // metadata; overloads compiled without it are skipped.
        return "apply".equals( name ) && signature != null;
    }

    @Override
    public TransactionAdvice getAdvice( Object[] args ) {
        return new AsyncTransactionAdvice( args ) {

            @Override
            public void start( Object[] args ) {

                try {

                    super.start( args );

                    if ( getTransaction() != null ) {

                        getTransaction().setSubFlavour( "Action" );

                        // The rh$1 field of args[1] is read reflectively. When it is null, the
                        // transaction keeps only its sub-flavour and no async link is made.
                        Object obj = Reflection.getFieldValue( "rh$1", args[1] );

                        if ( obj != null ) {
                            long id = ( (FusionReactorRequestHeader$$anon$4Mixin) obj ).id();

                            BaseTransaction asyncParent = AgentImplementationHook.getTransit().getAsyncTransaction( id );
                            // The transaction found under the request id becomes this
                            // transaction's async parent.
                            setAsyncRelation( asyncParent );

                            obj = ( (Object[]) args[4] )[0];
                            // This transaction is registered under the same id and described as
                            // "ScalaAction" only when element 0 of args[4] is a Right mixin whose
                            // b() value has class play.core.j.JavaParsers$DefaultRequestBody.
                            if ( ( (FusionReactorRightMixin) obj ).b().getClass().getName().equals( "play.core.j.JavaParsers$DefaultRequestBody" ) ) {
                                AgentImplementationHook.getTransit().addAsyncTransaction( id, getTransaction() );
                                getTransaction().setProperty( "description", "ScalaAction" );
                            }
                        }
                    }

                } catch ( Exception e ) {
                    // Fallback after any failure above: rh$1 is read again and the id lookup is
                    // repeated reflectively, with the result discarded. A second failure is
                    // ignored.
                    try {
                        Object obj = Reflection.getFieldValue( "rh$1", args[1] );
                        AgentImplementationHook.getTransit().getAsyncTransaction( Reflection.callMethod( "id", null, obj, null ) );
                    } catch ( Exception e1 ) {

                    }
                }
            }

            @Override
            public boolean setDesc() {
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
