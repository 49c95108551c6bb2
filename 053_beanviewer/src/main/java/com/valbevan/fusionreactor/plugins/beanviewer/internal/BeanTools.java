package com.valbevan.fusionreactor.plugins.beanviewer.internal;

import com.valbevan.fusionreactor.plugin.toolkit.jmx.IJMXService;
import com.valbevan.fusionreactor.plugin.toolkit.jmx.JMXResult;
import com.valbevan.fusionreactor.plugins.beanviewer.IBeanLogger;

import java.util.Collection;
import java.util.logging.Level;

import javax.management.JMRuntimeException;
import javax.management.MBeanInfo;
import javax.management.MalformedObjectNameException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;

/**
 * Utility methods for inspecting JMX beans.
 *
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(BeanTools.class)
public class BeanTools {

    /**
     * Source name passed with every log line from this class.
     */
    static String LOGGER_SOURCE = "BeanTools";

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IJMXService ijmxService;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IBeanLogger logger;

    /**
     * Gets the bean info. The Bean Name has to be a pure bean name, without the value property, if it
     * was a multivalue bean.
     *
     * @param beanName - pure name of the bean, without property value.
     */
    public MBeanInfo getBeanInfo(String beanName) {
        MBeanInfo element = null;

        try {
            // A pure bean name is expected to match exactly one MBean; zero or several matches are
            // logged and yield null.
            Collection<MBeanInfo> elements = ijmxService.getMetaData(beanName, null);
            if (elements.size() == 1)
                element = (MBeanInfo) elements.toArray()[0];
            else
                logger.log(Level.WARNING, LOGGER_SOURCE, "Unexpected amount of beans found." + " Bean: \"" + beanName + "\", found " + elements.size() + " result(s).");
        } catch (MalformedObjectNameException mone) {
            // A malformed name is reported at WARNING without the stack trace, which goes only to
            // FINE.
            logger.log(Level.WARNING, LOGGER_SOURCE, "MalformedObjectNameException! " + beanName + ", associated bean could not be found. ");
            logger.log(Level.FINE, LOGGER_SOURCE, "MalformedObjectNameException! " + beanName + " value, associated bean could not be found. ", mone);
        }

        // Null when the name was malformed or did not match exactly one bean.
        return element;
    }

    /**
     * Used to determine whether a bean attribute can be tracked or not. Right
     * now, this is only for numeric attributes.
     *
     * @param type - the type of the attribute being checked.
     * @return true if the attribute's type is numeric, false if it isn't.
     */
    public boolean isBeanTrackable(String type) {
        // Only the listed primitive and boxed integer and floating types count as trackable; null,
        // char, boolean and everything else are rejected.
        if (type == null)
            return false;
        return type.equals("int") || type.equals("java.lang.Integer") || type.equals("long") || type.equals("java.lang.Long") || type.equals("double") || type.equals("java.lang.Double") || type.equals("float") || type.equals("java.lang.Float") || type.equals("byte") || type.equals("java.lang.Byte") || type.equals("short") || type.equals("java.lang.Short");
    }

    /**
     * Gets a bean's property value. Input is a simple bean name, without the ":property=value" (in the case of
     * multi-value beans.)
     *
     * @param simpleBeanName - name of the bean
     * @param propertyName   - name of the property to be returned.
     * @return value of the property in the bean
     */
    public String getPropertyValue(String simpleBeanName, final String propertyName) {
        String returnable = null;

        // Without a property name there is nothing to query, so null is returned at once.
        if (propertyName == null) {
            return returnable;
        }

        try {
            // do JMX stuff to get the property here.
            Collection<JMXResult> jmxResults = ijmxService.queryJMX(simpleBeanName, null, new String[]{propertyName});

            // An empty result or more than one matching bean both give null, since a single value
            // cannot be chosen.
            if (jmxResults.isEmpty() || jmxResults.size() > 1) {
                // only get one value.
                return returnable;
            }

            JMXResult value = jmxResults.iterator().next();

            Object attribute = value.getAttribute(propertyName);

            // A missing attribute gives null rather than the string "null".
            if (attribute == null) {
                return returnable;
            }

            return attribute.toString();
        } catch (UnsupportedOperationException notSupp) {
            logger.log(Level.INFO, LOGGER_SOURCE, simpleBeanName + " bean attribute property: \"" + propertyName + "\" is not available");
            logger.log(Level.FINE, LOGGER_SOURCE, simpleBeanName + " bean attribute property: \"" + propertyName + "\" is not available", notSupp);
        } catch (JMRuntimeException jmRuntime) {
            logger.log(Level.INFO, LOGGER_SOURCE, simpleBeanName + " beans attribute property: \"" + propertyName + "\" is not available");
            logger.log(Level.FINE, LOGGER_SOURCE, simpleBeanName + " bean attribute property: \"" + propertyName + "\" is not available", jmRuntime);
        } catch (MalformedObjectNameException malform) {
            logger.log(Level.WARNING, LOGGER_SOURCE, "Could not get value for the \"" + propertyName + "\" property on the " + simpleBeanName + " bean");
            logger.log(Level.FINE, LOGGER_SOURCE, "Could not get value for the \"" + propertyName + "\" property on the " + simpleBeanName + " bean", malform);
        } catch (ClassCastException cce) {
            logger.log(Level.WARNING, LOGGER_SOURCE, "Cast Error casting attribute for \"" + propertyName + "\", bean: " + simpleBeanName);
            logger.log(Level.FINE, LOGGER_SOURCE, "Cast Error casting attribute for \"" + propertyName + "\", bean: " + simpleBeanName, cce);
        }

        return null;
    }


    protected void bindIjmxService(IJMXService ijmxService) {
        this.ijmxService = ijmxService;
    }

    /**
     * Only clear when the departing service is the one held, so a late unbind does not drop a
     * newer binding.
     */
    protected void unbindIjmxService(IJMXService service) {
        if (this.ijmxService == service)
            ijmxService = null;
    }


    /**
     * Bind a BeanLogger.
     *
     * @param logger logger
     */
    protected void bindLogger(IBeanLogger logger) {
        this.logger = logger;
    }

    /**
     * UnBind a BeanLogger.
     *
     * @param logger logger to unbind
     */
    protected void unbindLogger(IBeanLogger logger) {
        if (this.logger == logger)
            this.logger = null;
    }


}
