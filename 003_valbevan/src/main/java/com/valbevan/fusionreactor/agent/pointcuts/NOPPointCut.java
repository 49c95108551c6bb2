package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

/**
 * A pointcut that does nothing: it matches no class and its advice has no effect. It stands in the
 * pointcut list as a placeholder that can be named in the agent properties without changing any
 * class.
 */
public class NOPPointCut extends AbstractPointCut {

    @Override
    public AbstractAdvice getAdvice(Object[] args) {
        return new AbstractAdvice(args) {
        };
    }

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        return false;
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc,
                           String signature, String[] exceptions) {
        return false;
    }

    @Override
    public boolean isActive() {
        return false;
    }
}
