/*
 * Instruments DispatcherServlet.processHandlerException by opening a Spring transaction with the
 * HandlerException sub-flavour that records the exception being resolved. The advice takes the
 * target from args[1] and the exception from the intercepted call's fourth argument. It then sets
 * the description and the trapped throwable.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.spring;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

public class HandlerExceptionResolver extends TransactionPointCut {

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined,
            ClassLoader loader) {
        return "org/springframework/web/servlet/DispatcherServlet".equals(className);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className,
            int access, String name, String desc, String signature, String[] exceptions) {
        return "processHandlerException".equals(name);
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new TransactionAdvice(args) {
            @Override
            public void start(Object[] args) {
                try {
                    super.start(args);
                    Object target = args[1];

                    // If any step here throws, for example on a null target or a failed cast, the
                    // empty catch below discards the exception and the later setters are skipped.
                    Exception e = (Exception) ((Object[]) args[4])[3];

                    // Class name and message are joined before truncation. With the size property
                    // at 20, only the first 20 characters of the combined text are kept.
                    final String truncatedException = SpringTransactionAdvice.truncate(
                            e.getClass().getName() + " - " + e.getMessage());

                    getTransaction().setDescription(
                            target.getClass().getSimpleName() + "#processHandlerException; " + "Thrown: "
                                    + truncatedException);
                    getTransaction().setSubFlavour("HandlerException");
                    getTransaction().setTrappedThrowable(e);
                } catch (Exception ignored) {
                }
            }

            @Override
            public String getFlavor(Object[] args) {
                return "Spring";
            }
        };
    }

}
