/*
 * Instruments RequestMappingHandlerAdapter.handleInternal and reuses SpringTransactionAdvice, so
 * the transaction is named after the handler method. The Spring flavour, the RequestMapping
 * sub-flavour and the view details added on finish all come from that base class.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.spring;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.lang.reflect.Method;

public class RequestMappingHandlerAdapter extends TransactionPointCut {

    final String matchingClass = "org/springframework/web/servlet/mvc/method/annotation/RequestMappingHandlerAdapter";

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined,
            ClassLoader loader) {
        return className.equals(matchingClass);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className,
            int access, String name, String desc, String signature, String[] exceptions) {
        return "handleInternal".equals(name);
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new SpringTransactionAdvice(args) {
            @Override
            protected Method getMethod(Object[] args) {
                // The third argument of handleInternal is the handler. Its getMethod is called
                // reflectively and the result is cast to Method. A null result reaches doStart,
                // and the exception raised there is discarded by the base start.
                Object handler = ((Object[]) args[4])[2];

                return (Method) Reflection.callMethod("getMethod", null, handler, null);
            }
        };
    }
}
