/*
 * Selects the locking methods of classes in java/util/concurrent/locks/: lock(),
 * lockInterruptibly(), both tryLock forms and unlock(), each matched by exact descriptor. The
 * advice it builds has empty finish and error callbacks, and isActive returns false.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.util.Arrays;

public class LockPointCut extends OnMethodExitPointCut {
    @Override
    public AbstractAdvice getAdvice(Object[] arguments) {
        return new AbstractAdvice(arguments) {
            // Both callbacks are empty, so matched methods gain no effect from this advice.
            @Override
            public void finish(Object[] args) {
            }

            @Override
            public void error(Object[] args) {
            }
        };
    }

    @Override
    public boolean classMatches(
            String className, ClassReader classReader, Class<?> classBeingRedefined,
            ClassLoader loader
    ) {
        // Only classes in that package that themselves declare Lock are matched, and a null name
        // returns false.
        if (className != null && className.startsWith("java/util/concurrent/locks/")) {
            if (classReader.getInterfaces().length > 0 && (
                    Arrays.asList(classReader.getInterfaces())
                          .contains("java/util/concurrent/locks/Lock")
            )) {
                return true;
            }
        } else {
            return false;
        }

        return false;
    }

    @Override
    public boolean matches(
            ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className,
            int access, String name, String desc, String signature, String[] exceptions
    ) {
        // Descriptors are compared exactly, so only the no-argument tryLock and the (long,
        // TimeUnit) tryLock match, and other overloads do not.
        if ("lock".equals(name) && "()V".equals(desc)) {
            return true;
        } else if ("lockInterruptibly".equals(name) && "()V".equals(desc)) {
            return true;
        } else if ("tryLock".equals(name) && "()Z".equals(desc)) {
            return true;
        } else if ("tryLock".equals(
                name) && "(JLjava/util/concurrent/TimeUnit;)Z".equals(desc)) {
            return true;
        } else if ("unlock".equals(name) && "()V".equals(desc)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isActive() {
        return false;
    }
}
