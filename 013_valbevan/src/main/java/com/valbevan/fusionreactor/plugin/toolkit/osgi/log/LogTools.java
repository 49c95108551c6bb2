package com.valbevan.fusionreactor.plugin.toolkit.osgi.log;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.logging.Level;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

/**
 * Helpers for logging from components: loggers that mark every message with the name of the part
 * that wrote it, and the mapping of java.util.logging levels to OSGi log levels.
 */
public class LogTools {

    private LogTools() {
    }

    /**
     * Returns a LogService that writes to the LogService registered in the framework, each message
     * starting with "[prefix] ". The registered service is looked up for every message, so the
     * returned logger keeps working when the log service is replaced; while none is registered (or
     * once the bundle context is no longer valid) messages are dropped.
     *
     * @param context the bundle context to find the log service through
     * @param prefix  the name to mark the messages with
     * @return the logger; never null
     */
    public static LogService getLog(final BundleContext context, final String prefix) {
        return new PrefixedLogService(context, prefix);
    }

    /**
     * Returns a logger service that passes everything to the given one, with each message text
     * starting with "[prefix] ". The log name (the first String of the log calls that take one)
     * is left as it is.
     */
    public static IFusionLoggerService prefix(final String prefix, final IFusionLoggerService logger) {
        return (IFusionLoggerService) Proxy.newProxyInstance(IFusionLoggerService.class.getClassLoader(),
                new Class[] { IFusionLoggerService.class }, new PrefixingHandler(prefix, logger));
    }

    /**
     * Maps a java.util.logging level to an OSGi LogService level: SEVERE and above to LOG_ERROR,
     * WARNING to LOG_WARNING, INFO and CONFIG to LOG_INFO, and the finer levels to LOG_DEBUG.
     */
    public static int javaLevelToOsgiLevel(Level level) {
        int value = level.intValue();
        if (value >= Level.SEVERE.intValue()) {
            return LogService.LOG_ERROR;
        }
        if (value >= Level.WARNING.intValue()) {
            return LogService.LOG_WARNING;
        }
        if (value >= Level.CONFIG.intValue()) {
            return LogService.LOG_INFO;
        }
        return LogService.LOG_DEBUG;
    }

    private static String mark(String prefix, String message) {
        return "[" + prefix + "] " + message;
    }

    /**
     * A LogService that marks the messages and passes them to the registered log service.
     */
    private static class PrefixedLogService implements LogService {

        private final BundleContext context;
        private final String prefix;

        PrefixedLogService(BundleContext context, String prefix) {
            this.context = context;
            this.prefix = prefix;
        }

        public void log(int level, String message) {
            log(null, level, message, null);
        }

        public void log(int level, String message, Throwable exception) {
            log(null, level, message, exception);
        }

        public void log(ServiceReference sr, int level, String message) {
            log(sr, level, message, null);
        }

        public void log(ServiceReference sr, int level, String message, Throwable exception) {
            if (context == null) {
                return;
            }
            ServiceReference ref;
            try {
                ref = context.getServiceReference(LogService.class.getName());
            } catch (IllegalStateException e) {
                // the bundle context is no longer valid
                return;
            }
            if (ref == null) {
                return;
            }
            try {
                LogService log = (LogService) context.getService(ref);
                if (log != null) {
                    log.log(sr, level, mark(prefix, message), exception);
                }
            } catch (IllegalStateException e) {
                // the bundle context is no longer valid
            } finally {
                try {
                    context.ungetService(ref);
                } catch (IllegalStateException e) {
                    // the bundle context is no longer valid
                }
            }
        }
    }

    /**
     * Marks the message text of the log calls of an IFusionLoggerService. The message is the last
     * String argument of a log call, except where the only String is the leading log name (as in
     * log(String logPrefix, Throwable t)).
     */
    private static class PrefixingHandler implements InvocationHandler {

        private final String prefix;
        private final IFusionLoggerService logger;

        PrefixingHandler(String prefix, IFusionLoggerService logger) {
            this.prefix = prefix;
            this.logger = logger;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getDeclaringClass() == Object.class) {
                String name = method.getName();
                if (name.equals("equals")) {
                    return proxy == args[0];
                }
                if (name.equals("hashCode")) {
                    return System.identityHashCode(proxy);
                }
                if (name.equals("toString")) {
                    return "[" + prefix + "] " + logger;
                }
            }
            if (method.getName().equals("log") && args != null) {
                Class<?>[] types = method.getParameterTypes();
                int message = -1;
                for (int i = types.length - 1; i >= 0; i--) {
                    if (types[i] == String.class) {
                        message = i;
                        break;
                    }
                }
                if (message > 0 || (message == 0 && types.length == 1)) {
                    args = args.clone();
                    args[message] = mark(prefix, (String) args[message]);
                }
            }
            try {
                return method.invoke(logger, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
