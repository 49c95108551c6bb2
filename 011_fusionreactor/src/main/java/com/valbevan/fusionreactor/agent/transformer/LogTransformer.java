/*
 * Prints, for each class loaded under one fixed package prefix, the milliseconds since this
 * transformer class was initialised; transform always returns null, so no class is altered.
 */
package com.valbevan.fusionreactor.agent.transformer;

import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

public class LogTransformer implements ITransformer {

    /**
     * Set once at class initialisation; a class arriving 1500 ms later prints Time : 1500.
     */
    static long t0 = System.currentTimeMillis();

    public byte[] transform(ClassLoader cl, String className, Class<?> clazz, ProtectionDomain pd, byte[] classBytes) throws IllegalClassFormatException {
        if (className != null && className.startsWith("coldfusion/filter/")) {
            long t1 = System.currentTimeMillis() - t0;
            System.out.println("Time : " + t1 + " Class : " + className);

        }
        return null;
    }

    @Override
    public boolean isActive() {
        return true;
    }
}
