/*
 * Switches on the com/sun/proxy one-shot transform for the span of one matched call. The transform
 * is added through a static MixinTransformer2 call in start and removed in both finish and error,
 * so it stays in effect only between entry and exit of createProxyInstance. The error path also
 * prints the failure's trace. Matching keys on the class name ignoring case and on the method's
 * generic signature.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.transformer.mixin.MixinTransformer2;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

/**
 * Around FailoverConnectionProxy.createProxyInstance, adds a one-shot transform for com/sun/proxy
 * classes and removes it on finish or error.
 */
public class MysqlDynamicProxyPointcut extends AbstractPointCut {
    @Override
    public AbstractAdvice getAdvice(Object[] arguments) {
        return new AbstractAdvice(arguments) {
            @Override
            public void start(Object[] args) {
                MixinTransformer2.addOneShotTransform("com/sun/proxy");
            }

            @Override
            public void finish(Object[] args) {
                MixinTransformer2.removeOnShotTransform("com/sun/proxy");
            }

            @Override
            public void error(Object[] args) {
                // A failed call ends here, not in finish: the proxy classes are excluded again all the same.
                MixinTransformer2.removeOnShotTransform("com/sun/proxy");
                try {
                    // args[9] is read as the thrown exception and its trace is printed. If that
                    // slot holds something else, the failed cast's own trace is printed instead.
                    Throwable t = (Throwable) args[9];
                    t.printStackTrace();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        };
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean classMatches(
            String name, ClassReader classReader, Class<?> classBeingRedefined,
            ClassLoader loader
    ) {
        // The class name is compared ignoring case.
        return name.equalsIgnoreCase("com/mysql/jdbc/FailoverConnectionProxy");
    }

    @Override
    public boolean matches(
            ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className,
            int access, String name, String desc, String signature, String[] exceptions
    ) {

        // The generic signature, not the descriptor, is compared, so the method must carry a
        // List<String> parameter type in its signature to match.
        if (name.equals("createProxyInstance") && signature.equals(
                "(Ljava/util/List<Ljava/lang/String;>;Ljava/util/Properties;)Lcom/mysql/jdbc/Connection;")) {
            return true;
        }
        return false;
    }
}
