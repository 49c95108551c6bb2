/*
 * Instruments invokeHandlerMethod and leaves all transaction set-up to SpringTransactionAdvice.
 * The base class needs only the handler Method from this class to name the transaction, set the
 * controller and method properties and, on finish, append the returned view. If the argument is
 * not a Method, the unchecked cast throws, and the base start discards that exception.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.spring;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.lang.reflect.Method;

/**
 * Send details of Spring MVC call invocations.
 */
public class HandlerMethodInvoker extends TransactionPointCut {

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined,
            ClassLoader loader) {
        return className.equals("org/springframework/web/bind/annotation/support/HandlerMethodInvoker");
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className,
            int access, String name, String desc, String signature, String[] exceptions) {
        return name.equals("invokeHandlerMethod");
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new SpringTransactionAdvice(args) {
            @Override
            protected Method getMethod(Object[] args) {
                // the handler method is the first argument of invokeHandlerMethod
                return (Method) ((Object[]) args[4])[0];
            }
        };
    }

}
