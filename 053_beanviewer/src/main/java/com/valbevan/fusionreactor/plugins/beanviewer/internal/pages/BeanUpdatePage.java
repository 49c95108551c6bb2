/*
 * Handles a web request that sets one JMX MBean attribute and replies with a JSON response page.
 * doCommand checks that all four request parameters are present and that the user is at least
 * manager level, then asks the JMX service to set the attribute. It decides success by reading the
 * value back through getPropertyValue and comparing it in changesApplied, so the set call's own
 * boolean alone never decides the outcome. The JMX service and logger are injected by the
 * component framework through the bind and unbind methods.
 */
package com.valbevan.fusionreactor.plugins.beanviewer.internal.pages;

import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.toolkit.jmx.IJMXService;
import com.valbevan.fusionreactor.plugin.toolkit.jmx.JMXResult;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.plugins.beanviewer.IBeanLogger;

import java.util.Collection;
import java.util.logging.Level;

import javax.management.MalformedObjectNameException;
import javax.management.RuntimeErrorException;
import javax.management.RuntimeMBeanException;
import javax.management.RuntimeOperationsException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

/**
 * Configuration is ignored, so the component is activated without any configuration record.
 */
@Component(policy = ConfigurationPolicy.IGNORE)
public class BeanUpdatePage extends PageContributorImpl {

    /**
     * Serves both as the page URL id and as the category in every log call of this class.
     */
    static final String PAGE_NAME = "jmxupdate";

    /**
     * Request parameter keys read in doCommand; all four are required and must be non-empty.
     */
    static final String BEAN_NAME_PARAM = "name";
    static final String BEAN_ATTRIBUTE_PARAM = "attribute";
    static final String BEAN_NEW_VALUE_PARAM = "val";
    static final String BEAN_VALUE_TYPE_PARAM = "type";

    /**
     * Mandatory unary cardinality means the component is not active unless exactly one such
     * service is bound.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IJMXService ijmxService;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IBeanLogger logger;

    @Override
    protected void doCommand() {
        final PageBuilder page = new PageBuilder("response", "setBean");

        final String name = parameters.get(BEAN_NAME_PARAM);
        final String attribute = parameters.get(BEAN_ATTRIBUTE_PARAM);
        final String value = parameters.get(BEAN_NEW_VALUE_PARAM);
        final String type = parameters.get(BEAN_VALUE_TYPE_PARAM);

        // An empty string counts as missing, so this page cannot set an attribute to an empty
        // value.
        if (name == null || name.isEmpty() || attribute == null || attribute.isEmpty() || value == null || value.isEmpty() || type == null || type.isEmpty()) {
            page.setResponse(new ResponsePage("Bean attribute not updated", "Request parameter missing", ResponsePage.ResponseType.Error));
            logger.log(Level.WARNING, PAGE_NAME, "Malformed Request. parameters: " + parametersAsString());
        } else {
            //try and try not to go boom;
            try {
                // The permission check sits inside the try, so an exception from it is also
                // reported as a serious error.
                if (!isUserSufficient(UserLevel.manager)) {
                    page.setResponse(new ResponsePage("Bean attribute not updated", "Insufficient user permissions", ResponsePage.ResponseType.Error));
                } else {
                    // here we expect that the plugin can/should change a  jmx attribute
                    final boolean changed = ijmxService.setAttribute(name, attribute, type, value);
                    // The value is read back after the set, and success rests only on this
                    // comparison.
                    final boolean success = changesApplied(name, attribute, value, type);

                    // Covers the case where the set reported failure yet the read-back value
                    // matches, which is logged but still treated as success.
                    if (!changed && success) {
                        logger.log(Level.FINE, PAGE_NAME, "Bean \"" + name + "\" threw an exception while changing \"" + attribute + "\" to \"" + value + "\" but the value was updated regardless!");
                    }

                    if (success) {
                        page.setResponse(new ResponsePage("Bean attribute updated", attribute + " has been updated!", ResponsePage.ResponseType.Success));
                    } else {
                        page.setResponse(new ResponsePage("Bean attribute not updated", "There was an error processing the request", ResponsePage.ResponseType.Error));
                    }
                }
            } catch (Exception e) {
                // Any exception from the set or the check ends here, so the page still gets an
                // error response.
                page.setResponse(new ResponsePage("Bean attribute not updated", "There was a serious error processing the request", ResponsePage.ResponseType.Error));
                logger.log(Level.FINE, PAGE_NAME, name + " bean attribute property: \"" + attribute + "\" threw uncaught exception", e);
            }
        }

        // The JSON is written whichever branch above produced the response.
        setPageString(page.toJSONString());
    }

    /*
                Look up the value, apply the correct type casting and then assert the equality
                @returns true if the change was applied successfully
     */
    protected boolean changesApplied(String beanName, String attribute, String expectedValue, String type) {

        // A failed or ambiguous lookup returns null, which counts as not applied.
        final String newValue = getPropertyValue(beanName, attribute);

        if (newValue == null) {
            return false;
        }

        try {

            // For numeric types the expected text is parsed and rendered back with Java's default
            // formatting so it matches the attribute's toString, e.g. type "double" with value "5"
            // gives 5.0, so "5.0" is compared; type "int" with "007" compares "7". These branches
            // return without the success log.
            if (type.equals("int")) {
                final int expected = Integer.parseInt(expectedValue);
                return newValue.equals("" + expected);
            } else if (type.equals("long")) {
                final long expected = Long.parseLong(expectedValue);
                return newValue.equals("" + expected);
            } else if (type.equals("double")) {
                final double expected = Double.parseDouble(expectedValue);
                return newValue.equals("" + expected);
            } else if (type.equals("float")) {
                final float expected = Float.parseFloat(expectedValue);
                return newValue.equals("" + expected);
            } else if (type.equals("byte")) {
                final byte expected = Byte.parseByte(expectedValue);
                return newValue.equals("" + expected);
            } else if (type.equals("short")) {
                final short expected = Short.parseShort(expectedValue);
                return newValue.equals("" + expected);
            }

            // Any other type name is compared as the raw request string.
            if (!newValue.equals(expectedValue)) {
                return false;
            }

            logger.log(Level.FINE, PAGE_NAME, "Bean \"" + beanName + "\"s value was successfully updated to \"" + newValue + "\"!");

            return true;
        } catch (NumberFormatException nfe) {
            logger.log(Level.INFO, PAGE_NAME, "NumberFormatException thrown when updating value");
            logger.log(Level.FINE, PAGE_NAME, "NumberFormatException thrown when updating value. bean \"" + beanName + "\", attribute \"" + attribute + "\", type \"" + type + "\", expected \"" + expectedValue + "\", actual \"" + newValue + "\"", nfe);

            return false;
        }
    }

    protected String getPropertyValue(String beanName, String attribute) {
        try {
            // The result is used only when exactly one entry comes back; none or several return
            // null.
            final Collection<JMXResult> result = ijmxService.queryJMX(beanName, null, new String[]{attribute});

            if (result != null && result.size() == 1) {
                final JMXResult jmxResult = result.iterator().next();
                final Object next = jmxResult.getAttribute(attribute);

                return next.toString();
            }
        } catch (UnsupportedOperationException e) {
            logUpdateError(beanName, attribute, e);
        } catch (RuntimeMBeanException e) {
            logUpdateError(beanName, attribute, e);
        } catch (RuntimeOperationsException e) {
            logUpdateError(beanName, attribute, e);
        } catch (RuntimeErrorException e) {
            logUpdateError(beanName, attribute, e);
        } catch (MalformedObjectNameException e) {
            logUpdateError(beanName, attribute, e);
        }

        return null;
    }

    /**
     * Logs a short message at INFO and the same message with the stack trace at FINE.
     */
    private void logUpdateError(String beanName, String attribute, Throwable e) {
        logger.log(Level.INFO, PAGE_NAME, beanName + " beans attribute property: \"" + attribute + "\" could not be checked");
        logger.log(Level.FINE, PAGE_NAME, beanName + " bean attribute property: \"" + attribute + "\" could not be checked", e);
    }

    @Override
    protected String getPageUrlId() {
        return PAGE_NAME;
    }

    @Override
    protected String getRequiredLicenceLevel() {
        return "enterprise_edition";
    }

    //Services
    protected void bindIjmxService(final IJMXService ijmxService) {
        this.ijmxService = ijmxService;
    }

    protected void unbindIjmxService(final IJMXService service) {
        // Clears the field only if the departing service is the one held, so a late unbind cannot
        // wipe a newer replacement.
        if (this.ijmxService == service) {
            this.ijmxService = null;
        }
    }

    protected void bindLogger(final IBeanLogger logger) {
        this.logger = logger;
    }

    protected void unbindLogger(final IBeanLogger service) {
        // Same identity check as for the JMX service.
        if (this.logger == service) {
            this.logger = null;
        }
    }
}
