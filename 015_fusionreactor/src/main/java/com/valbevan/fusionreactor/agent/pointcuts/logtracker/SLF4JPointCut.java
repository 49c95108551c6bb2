/*
 * Captures warn and error calls on SLF4J-style loggers and forwards them to LogUtils as tracked
 * log events. classMatches picks classes under the configured package prefixes that implement
 * org/slf4j/Logger, and matches narrows instrumentation to warn and error methods. getAdvice reads
 * the intercepted call's arguments and formats the message with the logger's own MessageFormatter
 * when parameters are present. It then appends any Throwable and dispatches on the method name
 * through LoggingLevels, swallowing failures so the base advice is still returned.
 */
package com.valbevan.fusionreactor.agent.pointcuts.logtracker;

import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.mixins.fusionreactor.api.log.LogUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class SLF4JPointCut extends AbstractPointCut {
    private static final Set<String> PACKAGES = PointCutUtil.makeDefaultSetOrFromProperty("fr.pointcut.slf4j.packages",
            "org/slf4j/",
            "org/apache/logging/",
            "org/apache/log4j/",
            "ch/qos/logback/",
            "org/apache/commons/"
    );

    @Override
    public boolean classMatches(String className, final ClassReader classReader, final Class<?> classBeingRedefined, final ClassLoader loader) {
        // MarkerIgnoringBase is excluded by name even though it lies under org/slf4j/; every other
        // candidate must pass both the prefix test and the Logger interface test.
        return className != null && !className.equals("org/slf4j/helpers/MarkerIgnoringBase") && PointCutUtil.startsWith(PACKAGES, className)
                && PointCutUtil.implementsInterface(classReader, "org/slf4j/Logger", loader);
    }

    @Override
    public boolean matches(final ClassLoader classLoader, final ClassReader classReader, final Class<?> clazz, final String className, final int access,
                           final String name, final String desc, final String signature, final String[] exceptions) {
        // Matches by name only, so every overload of warn and error is instrumented, whatever its
        // descriptor.
        return "warn".equals(name) || "error".equals(name);
    }

    @Override
    public IAdvice getAdvice(final Object[] args) {
        try {
            // The upper-cased method name is the enum key later: warn gives WARN and error gives
            // ERROR, the only names matches lets through.
            String loggingLevel = PointCutUtil.getMethodName(args).toUpperCase();
            Object[] methodArgs = (Object[]) PointCutUtil.getMethodArguments(args);
            String logMessage = null;
            boolean seenMessage = false;
            Object mFormatter = null;
            List<Object> frLogArgs = new ArrayList<>();
            List<Object> logArgs = new ArrayList<>();
            // The formatter is loaded through the logger's own class loader; a logger from the
            // bootstrap loader has a null loader, which leaves mFormatter null and the message
            // unformatted.
            ClassLoader classLoader = PointCutUtil.getTarget(args).getClass().getClassLoader();
            if (classLoader != null) {
                Class formatter = Class.forName("org.slf4j.helpers.MessageFormatter", true, classLoader);
                if (formatter != null) {
                    mFormatter = formatter.newInstance();
                }
            }

            // the first String argument is the message, everything after it is a format parameter
            for (Object arg : methodArgs) {
                // Arguments before the first String, such as a marker, are skipped; an array after
                // it is flattened, so varargs and single parameters land in the same list.
                if (!seenMessage) {
                    if (arg instanceof String) {
                        logMessage = (String) arg;
                        frLogArgs.add(logMessage);
                        seenMessage = true;
                    }
                } else {
                    if (arg != null && arg.getClass().isArray()) {
                        logArgs.addAll(Arrays.asList((Object[]) arg));
                    } else {
                        logArgs.add(arg);
                    }
                }
            }

            // Builds the (String, Object[]) pair arrayFormat expects: for warn("a {} b", 5) the
            // params are "a {} b" and [5], and the formatted "a 5 b" replaces the raw message at
            // the front of frLogArgs.
            if (logArgs.size() > 0) {
                Object[] oldParams = logArgs.toArray();
                logArgs.clear();
                logArgs.add(0, logMessage);
                logArgs.add(oldParams);
                Class[] paramTypes = {String.class, Object[].class};
                Object[] params = logArgs.toArray();
                if (mFormatter != null) {
                    Object tuple = Reflection.callDeclaredMethodRecursive("arrayFormat", params, mFormatter, paramTypes);
                    if (tuple != null) {
                        Object formattedMessage = Reflection.callDeclaredMethodRecursive("getMessage", null, tuple, null);
                        frLogArgs.remove(logMessage);
                        frLogArgs.add(0, formattedMessage);
                    }
                }
            }
            // The first Throwable anywhere in the arguments is appended after the message, even
            // when it was also passed to the formatter as a parameter.
            Throwable ex = getThrowable(methodArgs);

            if (ex != null) {
                frLogArgs.add(ex);
            }
            if (frLogArgs.size() > 0) {
                LoggingLevels.valueOf(loggingLevel).doLog(frLogArgs.toArray());
            }
        } catch (Throwable e) {
            PointCutUtil.debugLogException(e);
        }
        // Tracking is a side effect of building the advice; the base class supplies the returned
        // advice whether or not the code above failed.
        return super.getAdvice(args);
    }

    private Throwable getThrowable(Object[] args) {
        for (Object arg : args) {
            if (arg instanceof Throwable) {
                return (Throwable) arg;
            }
        }
        return null;
    }

    /**
     * Each constant routes the collected arguments to its LogUtils tracking call; constant names
     * must equal the upper-cased intercepted method names or valueOf throws.
     */
    private static enum LoggingLevels {
        ERROR {
            @Override
            public void doLog(final Object[] logArgs) {
                LogUtils.trackLogError(logArgs);
            }
        },
        WARN {
            @Override
            public void doLog(final Object[] logArgs) {
                LogUtils.trackLogWarn(logArgs);
            }
        };

        public abstract void doLog(Object[] logArgs);
    }

}
