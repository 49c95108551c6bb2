package com.valbevan.fusionreactor.agent.pointcuts.frameworks.spring;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Point cut that starts a Spring transaction for each handleRequest call on classes implementing
 * the Spring MVC Controller interface.
 */
public class Controller extends TransactionPointCut {

    /**
     * Determine if this PointCut matches the class being inspected. This is only called once per class - the first
     * time a class is encountered.
     *
     * @param className         the class being checked.
     * @param classReader       a class reader to introspect the class
     * @param classBeingRedefined the currently loaded version of the class if it has been loaded previously, or null
     * @param loader            the Classloader loading the class
     * @return true if the point cut should apply
     */
    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined,
                                final ClassLoader loader) {
        // Only interfaces declared directly on this class are checked, so a class that gets the
        // interface only through a superclass does not match. Names use the internal slash form.
        return Arrays.asList(classReader.getInterfaces()).contains("org/springframework/web/servlet/mvc/Controller");
    }

    /**
     * Determine if the Point Cut should be applied to the method being inspected.
     *
     * @param classLoader the Classloader loading the class
     * @param classReader the {@link ClassReader} object which can be used to inspect the structure of the class
     * @param clazz       the Class object if one has been created
     * @param className   the name of the class
     * @param access      the class Access mode
     * @param name        the Method name
     * @param desc        the descriptor of the method
     * @param signature   the signature of the method
     * @param exceptions  the classes of any checked exceptions thrown by this method
     * @return true if the Transaction should be applied
     */
    @Override
    public boolean matches(final ClassLoader classLoader, final ClassReader classReader, final Class<?> clazz,
                           final String className, final int access, final String name, final String desc,
                           final String signature, final String[] exceptions) {
        // Any method named handleRequest matches, whatever its descriptor, so overloads are
        // instrumented too.
        return "handleRequest".equals(name);
    }

    /**
     * The method called to create and instantiate the TransactionAdvice object which will be called by the agent
     *
     * @param args the method arguments
     * @return the advice to apply to the transaction
     */
    @Override
    public TransactionAdvice getAdvice(final Object[] args) {
        return new SpringTransactionAdvice(args) {
            @Override
            public void start(final Object[] args) {
                super.start(args);
                // args[1] is taken as the instrumented instance; its runtime class gives the
                // description, e.g. "HomeController#handleRequest".
                Object controller = args[1];
                getTransaction().setSubFlavour(getSubFlavour());
                getTransaction().setDescription(controller.getClass().getSimpleName() + "#handleRequest");
            }

            // Returning true makes the base start skip doStart, which would otherwise dereference
            // the null method below.
            @Override
            protected boolean overrideStart() {
                // the description is set in start() above instead of from a handler method
                return true;
            }

            @Override
            protected Method getMethod(final Object[] args) {
                // Never used, because overrideStart returns true; the name comes from the instance
                // instead.
                return null;
            }
        };
    }
}
