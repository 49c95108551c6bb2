/*
 * Applies a TransactionAdvice with flavor "WebRequest" to every method named reject, of any
 * descriptor, in the JDK HTTP server class ServerImpl$Exchange. start and finish only delegate to
 * TransactionAdvice, so this class sets nothing but the flavor.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.jersey;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

public class ServerImplExchangeRejectPointCut extends TransactionPointCut {
    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined,
                                ClassLoader loader) {
        // The class name is compared in internal form, with '/' between packages and '$' before
        // the nested class.
        return className.equals("sun/net/httpserver/ServerImpl$Exchange");
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className,
                           int access, String name, String desc, String signature, String[] exceptions) {
        return name.equals("reject");
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new TransactionAdvice(args) {


            @Override
            public void start(Object[] args) {
                super.start(args);
            }

            @Override
            public String getFlavor(Object[] args) {
                return "WebRequest";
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
