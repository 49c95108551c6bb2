package com.valbevan.fusionreactor.agent.advice.factory;

import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdviceFactory;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;

/**
 * The agent as the woven code sees it: premain hands it to
 * {@code java.management.fusionreactor.Management.setFusionReactorAgent}, and code woven by the
 * pointcut adapters calls {@code Management.getFusionReactorAgent().invoke(null, null, args)}.
 * <p>
 * Slot 0 of {@code args} names the pointcut class (its canonical name); the pointcut's
 * {@link IAdviceFactory#getAdvice(Object[])} is called with the whole array and the advice is
 * returned. The woven code keeps the advice and calls it again on exit with "finish" or "error".
 * <p>
 * The woven code carries only the pointcut's name, and its per-instance settings travel in slot 5
 * (the pointcut properties), so one instance per pointcut class, made with its no-argument
 * constructor, serves every woven method. The class is looked up through the agent's loader and,
 * for pointcuts that other loaders (such as plugin bundles) hold, among the classes loaded in the
 * JVM.
 */
public class AdviceFactory implements InvocationHandler {

    /**
     * The pointcut instances by canonical class name.
     */
    private static final ConcurrentMap<String, IAdviceFactory> POINTCUTS = new ConcurrentHashMap<String, IAdviceFactory>();

    private final Instrumentation instrumentation;

    public AdviceFactory(Instrumentation instrumentation) {
        this.instrumentation = instrumentation;
    }

    /**
     * Called by the woven code on entry (or on exit for exit-only advice).
     *
     * @param proxy  unused, the woven code passes null
     * @param method unused, the woven code passes null
     * @param args   slot 0 the pointcut class name, then target, method name, method descriptor,
     *               method arguments, pointcut properties, declaring class and access (and on exit
     *               the exit opcode and returned value)
     * @return the advice, or null when there is none; the woven code then skips the exit call
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        if (args == null || args.length == 0 || !(args[0] instanceof String)) {
            return null;
        }
        final String pointCutName = (String) args[0];
        try {
            final IAdviceFactory pointCut = findPointCut(pointCutName);
            if (pointCut == null) {
                debug("No pointcut found for woven advice: " + pointCutName, null);
                return null;
            }
            return pointCut.getAdvice(args);
        } catch (Throwable t) {
            // a failing advice must not break the application's method
            debug("Cannot create advice for pointcut: " + pointCutName, t);
            return null;
        }
    }

    /**
     * Called by code woven with the pointcut class as a class literal.
     *
     * @param pointCutClass the pointcut class
     * @param target        the instance the method runs on, null for a static method
     * @param methodName    the method name
     * @param methodDesc    the method descriptor
     * @param methodArgs    the method arguments
     * @return the advice, or null when the pointcut cannot be created
     */
    public static IAdvice getAdvice(Class<?> pointCutClass, Object target, String methodName, String methodDesc, Object[] methodArgs) {
        try {
            final IAdviceFactory pointCut = pointCutFor(pointCutClass.getCanonicalName(), pointCutClass);
            if (pointCut == null) {
                return null;
            }
            return pointCut.getAdvice(new Object[]{pointCutClass.getCanonicalName(), target, methodName, methodDesc, methodArgs});
        } catch (Throwable t) {
            debug("Cannot create advice for pointcut: " + pointCutClass, t);
            return null;
        }
    }

    private IAdviceFactory findPointCut(String name) {
        final IAdviceFactory known = POINTCUTS.get(name);
        if (known != null) {
            return known;
        }
        Class<?> clazz = loadFromAgent(name);
        if (clazz == null) {
            clazz = findLoaded(name);
        }
        if (clazz == null) {
            return null;
        }
        return pointCutFor(name, clazz);
    }

    private static IAdviceFactory pointCutFor(String name, Class<?> clazz) {
        final IAdviceFactory known = POINTCUTS.get(name);
        if (known != null) {
            return known;
        }
        if (!IAdviceFactory.class.isAssignableFrom(clazz)) {
            return null;
        }
        try {
            final Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            final IAdviceFactory created = (IAdviceFactory) constructor.newInstance();
            final IAdviceFactory raced = POINTCUTS.putIfAbsent(name, created);
            return raced != null ? raced : created;
        } catch (Throwable t) {
            debug("Cannot create pointcut: " + name, t);
            return null;
        }
    }

    /**
     * Looks the canonical name up as a class of the agent's loader; for a nested class the canonical
     * name has a dot where the binary name has a '$', so those forms are tried too.
     */
    private static Class<?> loadFromAgent(String canonicalName) {
        final ClassLoader loader = AdviceFactory.class.getClassLoader();
        String binaryName = canonicalName;
        while (true) {
            try {
                return Class.forName(binaryName, false, loader);
            } catch (ClassNotFoundException e) {
                final int dot = binaryName.lastIndexOf('.');
                if (dot < 0) {
                    return null;
                }
                binaryName = binaryName.substring(0, dot) + '$' + binaryName.substring(dot + 1);
            } catch (LinkageError e) {
                return null;
            }
        }
    }

    /**
     * A pointcut that wove code is loaded, whichever loader holds it.
     */
    private Class<?> findLoaded(String canonicalName) {
        if (instrumentation == null) {
            return null;
        }
        for (Class<?> clazz : instrumentation.getAllLoadedClasses()) {
            try {
                if (IAdviceFactory.class.isAssignableFrom(clazz) && canonicalName.equals(clazz.getCanonicalName())) {
                    return clazz;
                }
            } catch (Throwable ignored) {
                // a class whose names cannot be resolved is not the one looked for
            }
        }
        return null;
    }

    private static void debug(String message, Throwable t) {
        if (FusionLoggerServiceHook.FR_DEBUG) {
            FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST, message, t);
        }
    }
}
