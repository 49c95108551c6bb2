package com.valbevan.fusionreactor.plugins.beanviewer.internal.logger;

import com.valbevan.fusionreactor.plugin.toolkit.osgi.log.LogTools;
import com.valbevan.fusionreactor.plugins.beanviewer.IBeanLogger;

import java.util.logging.Level;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.log.LogService;

/**
 * Wraps logging for the beanviewer, prefixing each message with its source as '[source]'.
 *
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IBeanLogger.class)
public class BeanLogger implements IBeanLogger {

    /**
     * The log service from OSGi
     */
    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile LogService logger;

    /**
     * Create the bean and wire the logger using osgi
     */
    public BeanLogger() {
    }

    /**
     * Create the bean setting the logger manually.
     * <p>
     * This is for use when outside OSGi or for testing.
     *
     * @param log the logger to use
     */
    protected BeanLogger(final LogService log) {
        // May be given null, in which case every log call silently does nothing until bindLogger
        // is called.
        this.logger = log;
    }

    /**
     * Log the message at {@link Level#INFO} with the prefix '[context]'.
     * <p>
     * If the {@link LogService} is not injected, nothing is logged.
     *
     * @param context the context of the message. This will be added to the message as '[context] message'
     * @param message the message to print
     */
    @Override
    public void log(final String context, final String message) {
        // The prefix is built even when no log service is bound, so a null context or message
        // still yields text such as "[null] message".
        final String actualMessage = "[" + context + "] " + message;
        // Read the volatile field once into a local so an unbind between the null check and the
        // call cannot cause a NullPointerException.
        final LogService logger = this.logger;
        if (logger != null) {
            logger.log(LogTools.javaLevelToOsgiLevel(Level.INFO), actualMessage);
        }
    }

    @Override
    public void log(final Level level, final String context, final String message) {
        final String actualMessage = "[" + context + "] " + message;
        // Same single read of the volatile field as in the INFO overload, guarding against a
        // concurrent unbind.
        final LogService logger = this.logger;
        if (logger != null) {
            logger.log(LogTools.javaLevelToOsgiLevel(level), actualMessage);
        }
    }

    @Override
    public void log(final Level level, final String context, final String message, final Throwable t) {
        final String actualMessage = "[" + context + "] " + message;
        // Same single read of the volatile field; the throwable is passed through unchanged with
        // the prefixed message.
        final LogService logger = this.logger;
        if (logger != null) {
            logger.log(LogTools.javaLevelToOsgiLevel(level), actualMessage, t);
        }
    }

    /**
     * Bind to the {@link LogService} using osgi.
     *
     * @param logger the {@link LogService}
     */
    protected void bindLogger(final LogService logger) {
        this.logger = logger;
    }

    /**
     * Unbind from the {@link LogService} using osgi.
     *
     * @param service the {@link LogService}
     */
    protected void unbindLogger(final LogService service) {
        // Only clear the field if the service being removed is the one held, so an unbind arriving
        // after a replacement bind does not drop the new service.
        if (this.logger == service) {
            this.logger = null;
        }
    }
}
