/*
 * Wraps every method named getName on com/valbevan/test/NamedItem in a transaction whose
 * description is the name. start lets the base advice open the transaction. It then casts the
 * target instance to the NameGetter mixin interface and reads the name through $fr$getName. finish
 * only delegates.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.mixins.fusionreactor.api.NameGetter;

public class NamedItemPointCut extends TransactionPointCut {
    @Override
    public boolean classMatches(
            String name, ClassReader classReader, Class<?> classBeingRedefined,
            ClassLoader loader
    ) {
        return "com/valbevan/test/NamedItem".equals(name);
    }

    @Override
    public boolean matches(
            ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className,
            int access, String name, String desc, String signature, String[] exceptions
    ) {
        // Any descriptor matches, so every getName overload on that class is wrapped.
        return "getName".equals(name);
    }

    @Override
    public TransactionAdvice getAdvice(Object[] arguments) {
        return new TransactionAdvice(arguments){
            @Override
            public void start(Object[] args) {
                super.start(args);
                Object target = PointCutUtil.getTarget(args);
                NameGetter nameGetter = ((NameGetter)target);
                getTransaction().setDescription(nameGetter.$fr$getName());
            }

            @Override
            public void finish(Object[] args) {
                super.finish(args);
            }
        };
    }

    @Override
    public boolean isActive() {
        return true;
    }
}
