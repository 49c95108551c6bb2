package com.valbevan.fusionreactor.osgi.pm.impl.log;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.log.LogService;

/**
 * Hands each bundle that asks for the {@link LogService} one of its own, which writes to the
 * java.util.logging logger named after the bundle's symbolic name.
 */
public class LogServiceFactory implements ServiceFactory {

    public Object getService(Bundle bundle, ServiceRegistration registration) {
        return new BundleLogService(bundle);
    }

    public void ungetService(Bundle bundle, ServiceRegistration registration, Object service) {
        // nothing is held per bundle beyond the service object itself
    }

    /**
     * The log service of one bundle. OSGi levels map to ERROR = SEVERE, WARNING = WARNING,
     * INFO = INFO and DEBUG (or any other) = FINE.
     */
    static class BundleLogService implements LogService {

        private final Logger logger;

        BundleLogService(Bundle bundle) {
            String name = bundle.getSymbolicName();
            this.logger = Logger.getLogger(name != null ? name : "bundle." + bundle.getBundleId());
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
            Level julLevel = toLevel(level);
            if (!logger.isLoggable(julLevel)) {
                return;
            }
            String text = sr == null ? message : "[" + sr + "] " + message;
            if (exception == null) {
                logger.log(julLevel, text);
            } else {
                logger.log(julLevel, text, exception);
            }
        }

        private static Level toLevel(int level) {
            switch (level) {
                case LOG_ERROR:
                    return Level.SEVERE;
                case LOG_WARNING:
                    return Level.WARNING;
                case LOG_INFO:
                    return Level.INFO;
                default:
                    return Level.FINE;
            }
        }
    }
}
