/*
 * Ties Play request routing to later error reports through the transit's async-transaction
 * registry, keyed by request id. classMatches picks play/api/GlobalSettings$class or its direct
 * subclasses, and matches picks onRequestReceived and onError. For onRequestReceived, getAdvice
 * returns advice that starts a "Router" transaction, registers it under the request's id, and on
 * finish names it from the route tags. For onError, no advice is returned; the registered
 * transaction is looked up by id and the throwable is set on the active transaction.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.play;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.mixins.fusionreactor.api.play.FusionReactorHashMapMixin;
import java.mixins.fusionreactor.api.play.FusionReactorPlayDefaultUpstreamHandler$$anon$1;
import java.mixins.fusionreactor.api.play.FusionReactorRequestHeader$$anon$4Mixin;
import java.mixins.fusionreactor.api.play.FusionReactorSomeMixin;
import java.mixins.fusionreactor.api.play.FusionReactorTuple2Mixin;

public class GlobalSettingsPointCut extends AbstractPointCut {

    @Override
    public boolean classMatches( String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader ) {
        return "play/api/GlobalSettings$class".equals( className ) ||
                "play/api/GlobalSettings$class".equals( classReader.getSuperName() );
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
        return "onRequestReceived".equals( name ) || "onError".equals( name );
    }

    @Override
    public AbstractAdvice getAdvice( Object[] args ) {

        // args[2] is compared with "onError", one of the two names accepted by matches. Any other
        // value gets the timing advice in the else branch.
        if ( "onError".equals( args[2] ) ) {
            try {
                // The id is read reflectively from element 1 of args[4], and the lookup's result
                // is not used. The throwable in element 2 is set on whatever getActiveTransaction
                // returns. Any failure here is swallowed.
                AgentImplementationHook.getTransit().getAsyncTransaction( Reflection.callMethod( "id", null, ( (Object[]) args[4] )[1], null ) );
                AgentImplementationHook.getTransit().getActiveTransaction().setTrappedThrowable( (Throwable) ( (Object[]) args[4] )[2] );
            } catch ( Exception e ) {

            }
            // For onError, this pointcut supplies no advice object of its own.
            return null;
        } else {
            return new TransactionAdvice( args ) {

                @Override
                public void start( Object[] args ) {

                    try {
                        super.start( args );
                        if ( getTransaction() != null ) {
                            getTransaction().setSubFlavour( "Router" );

                            Object obj = ( (Object[]) args[4] )[1];
                            // Element 1 of args[4] is cast to the handler mixin, and the
                            // transaction is registered under its id. That same id is what the
                            // onError branch above looks up.
                            AgentImplementationHook.getTransit().addAsyncTransaction( ( (FusionReactorPlayDefaultUpstreamHandler$$anon$1) obj ).id(), getTransaction() );
                        }
                    } catch ( Exception e ) {
                    }
                }

                @Override
                public void finish( Object[] args ) {
                    try {
                        if ( getTransaction() != null ) {
                            // This fallback name is kept only when the tag map is empty. An
                            // exception anywhere below skips naming entirely, while the finally
                            // block still calls super.finish.
                            String transactionName = ( (Object[]) args[4] )[1].toString();


                            StringBuilder builder = new StringBuilder();
                            // args[9] is cast to a pair whose first element is treated as a
                            // request header; that header's tags map supplies the route.
                            Object obj = ( (FusionReactorTuple2Mixin) args[9] )._1();
                            FusionReactorHashMapMixin tags = (FusionReactorHashMapMixin) ( (FusionReactorRequestHeader$$anon$4Mixin) obj ).tags();

                            // With tags present, the name is controller "." action method. For
                            // example, a controller "controllers.Application" with method "index"
                            // gives "controllers.Application.index". An empty map sets the
                            // description to "Action Not Found" but keeps the toString fallback
                            // name.
                            if ( tags.size() > 0 ) {

                                builder.append( ( (FusionReactorSomeMixin) tags.get( "ROUTE_CONTROLLER" ) ).x() );
                                builder.append( "." );
                                builder.append( ( (FusionReactorSomeMixin) tags.get( "ROUTE_ACTION_METHOD" ) ).x() );
                                transactionName = builder.toString();

                                getTransaction().setPropertyUnsafe( "description", transactionName );
                            } else {
                                getTransaction().setPropertyUnsafe( "description", "Action Not Found" );
                            }

                            AgentImplementationHook.getTransit().getTransactionNamingService().setTransactionName( getTransaction(), new TransactionName( transactionName, TransactionName.Source.FRAMEWORK ) );
                        }
                    } catch ( Exception e ) {
                    } finally {
                        // Placed in finally so the base finish runs even when the naming code
                        // above threw.
                        super.finish( args );
                    }
                }

                @Override
                public String getFlavor( Object[] args ) {
                    return "Play";
                }
            };
        }
    }


    @Override
    public boolean isActive() {
        return false;
    }
}
