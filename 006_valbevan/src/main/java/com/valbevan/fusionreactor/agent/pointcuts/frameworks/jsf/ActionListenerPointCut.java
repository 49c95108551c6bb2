/*
 * Times JSF action-listener callbacks as transactions with flavour "JSF" and sub-flavour "Action".
 * classMatches picks classes whose own interface list includes javax/faces/event/ActionListener.
 * matches then picks their processAction methods. For each call, the advice from getAdvice starts
 * the transaction through the TransactionAdvice base. It then reads the event's source component
 * reflectively to fill in the "source" property, the description and a framework-sourced
 * transaction name.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.jsf;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.util.Arrays;

public class ActionListenerPointCut extends TransactionPointCut {

    @Override
    public boolean classMatches( String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader ) {
        // Only interfaces named in this class file are checked, so a class that gets
        // ActionListener through a superclass or a superinterface is not matched.
        return Arrays.asList( classReader.getInterfaces() )
                .contains( "javax/faces/event/ActionListener" );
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
        // Every processAction method is matched, whatever its descriptor or access flags.
        return "processAction".equals( name );
    }

    @Override
    public TransactionAdvice getAdvice( Object[] args ) {
        return new TransactionAdvice( args ) {


            @Override
            public void start( Object[] args ) {

                try {
                    super.start( args );

                    // The enrichment below runs only when super.start actually produced a
                    // transaction.
                    if ( getTransaction() != null ) {
                        // Element 0 of the array held in args[4] is the object whose getSource
                        // result is used; that source's getId value is stored under "source".
                        Object obj = Reflection.callMethod( "getSource", null, ( (Object[]) args[4] )[0], null );
                        getTransaction().setPropertyUnsafe( "source", Reflection.callMethod( "getId", null, obj, null ) );

                        // The same source object is reused: its getActionExpression result's
                        // expression string becomes both the description and the transaction name.
                        // A failed call or cast at any step jumps to the empty catch, so every
                        // later field in this block stays unset.
                        obj = Reflection.callMethod( "getActionExpression", null, obj, null );
                        obj = Reflection.callMethod( "getExpressionString", null, obj, null );
                        getTransaction().setDescription( (String) obj );
                        AgentImplementationHook.getTransit().getTransactionNamingService().setTransactionName( getTransaction(), new TransactionName( (String) obj, TransactionName.Source.FRAMEWORK ) );
                        getTransaction().setSubFlavour( "Action" );
                    }
                } catch ( Exception e ) {

                }
            }

            @Override
            public String getFlavor( Object[] args ) {
                return "JSF";
            }
        };
    }


    @Override
    public boolean isActive() {
        return false;
    }
}
