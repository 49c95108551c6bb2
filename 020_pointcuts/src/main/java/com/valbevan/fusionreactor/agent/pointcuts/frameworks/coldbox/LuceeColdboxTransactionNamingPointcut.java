/*
 * Names ColdBox transactions on Lucee by advising udfCall on the compiled ColdBox event handler
 * and controller classes. The call may return or throw. Either way, the advice checks whether the
 * invoked function is _privateInvoker or invoker. If so, it pulls the argCollection, method and
 * source path out of the Lucee page context through reflective field paths and hands them to
 * ColdboxTransactionNamingPointcut.name. The start step adds nothing beyond the base advice.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.coldbox;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.coldfusion.ColdboxTransactionNamingPointcut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.util.Map;

public class LuceeColdboxTransactionNamingPointcut extends AbstractPointCut {

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        // Class names arrive in slash form. The three accepted names cover the event handler with
        // and without the coldbox/ prefix, plus the controller.
        return "coldbox/system/eventhandler_cfc$cf".equals(className) || "system/eventhandler_cfc$cf".equals(className)
            || "system/web/controller_cfc$cf".equals(className);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
        // Any method named udfCall matches, whatever its descriptor or access flags.
        return "udfCall".equals(name);
    }

    @Override
    public IAdvice getAdvice(final Object[] args) {
        return new AbstractAdvice(args) {

            /**
             * {@inheritDoc}
             */
            @Override
            public void start(Object[] args) {
                super.start(args);
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void finish(Object[] args) {
                // Naming is attempted on both normal return and error, so a handler that throws
                // can still be named.
                nameFromLucee(args);
                super.finish(args);
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void error(Object[] args) {
                nameFromLucee(args);
                super.error(args);
            }

            /**
             * Names the transaction through ColdBox when the called Lucee UDF is
             * {@code _privateInvoker} or {@code invoker}, using the page context's
             * argument collection, method and physical source path.
             *
             * @param args method arguments
             */
            private void nameFromLucee(final Object[] args) {
                // Any failure is caught and only debug-logged, so no exception from naming reaches
                // the instrumented udfCall. This includes a missing field path, a null argument
                // map or a failed cast.
                try {
                    Object methodArgument = PointCutUtil.getMethodArgument( args, 1 );
                    // Argument index 1 of udfCall is read as the UDF object, and its
                    // properties/functionName field gives the ColdFusion function name.
                    Object cfMethodBeingCalled = Reflection.castGetDeclaredFieldRecursiveByPath( "properties/functionName", methodArgument);
                    if ( cfMethodBeingCalled != null && ( cfMethodBeingCalled.equals( "_privateInvoker" ) || cfMethodBeingCalled.equals( "invoker" ) ) ) {
                        // Index 0 is the page context, whose argument field is read as a Map
                        // holding argCollection and method.
                        Object pageContext = PointCutUtil.getMethodArgument( args, 0 );
                        // Get the method arguments first
                        final Map argument = ( Map ) Reflection.castGetDeclaredFieldRecursiveByPath( "argument", pageContext );
                        // Get the arg collection
                        final Map argColl = ( Map ) argument.get( "argCollection" );
                        // Next get the actual method being called
                        String method = ( (String) argument.get( "method" ) );
                        final String path = ( String ) Reflection.castGetDeclaredFieldRecursiveByPath( "base/physcalSource/path", pageContext );
                        // The second argument to name is always null here.
                        ColdboxTransactionNamingPointcut.name(argColl, null, path, method );
                    }
                } catch ( final Throwable t ) {
                    PointCutUtil.debugLogException( t );
                }
            }
        };
    }
}
