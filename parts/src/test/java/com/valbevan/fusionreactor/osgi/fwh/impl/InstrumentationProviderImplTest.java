package com.valbevan.fusionreactor.osgi.fwh.impl;

import static org.junit.Assert.assertEquals;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * The deep object size the framework host's instrumentation provider works out, on this (modular)
 * JVM.
 */
public class InstrumentationProviderImplTest {

    /** An ordinary application object holding a string. */
    static class Holder {
        final String name = "orders";
    }

    @Test
    public void measuresAnObjectHoldingAString() {
        // every object is 8 bytes to this instrumentation
        Instrumentation instrumentation = (Instrumentation) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Instrumentation.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("getObjectSize") ? Long.valueOf(8) : null;
                    }
                });

        long size = new InstrumentationProviderImpl(instrumentation).getDeepObjectSize(new Holder());

        // the holder and its string; the string's private JDK fields are not open to reflection
        assertEquals(16, size);
    }
}
