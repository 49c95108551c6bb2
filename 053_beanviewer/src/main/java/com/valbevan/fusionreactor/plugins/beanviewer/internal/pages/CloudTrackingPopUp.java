package com.valbevan.fusionreactor.plugins.beanviewer.internal.pages;

import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.PopUpPageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.plugins.beanviewer.IBeanLogger;
import com.valbevan.fusionreactor.plugins.beanviewer.internal.holders.BeanTracker;
import com.valbevan.fusionreactor.plugins.cloudwatch.api.ICloudWatchService;

import java.util.List;
import java.util.logging.Level;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;

/**
 * <p>
 * The popup that asks the user for the cloudwatch options.
 * <p>
 * This popup is loaded by issuing the jmxcloudpop command with a mbean, an optional mbeanAttribute and an optional dimension.
 * If/when CloudWatch is enabled in fusionreactor this popup will give the user the options.
 *
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class CloudTrackingPopUp extends PageContributorImpl {

    /**
     * static name for the url page
     */
    public static final String PAGE_NAME = "jmxcloudpop";

    /**
     * Param of the MBean Name
     */
    public static final String BEAN_NAME = "id";

    /**
     * Param for the attribute of the MBean
     */
    static final String ATTIBUTE_NAME = "at";

    /**
     * Param for the id of the button pressed
     */
    static final String BUTTON_NAME = "bt";

    /**
     * Param to say stop the tracking
     */
    static final String STOP_TRACKING = "stoptracking";

    /**
     * no mbean message
     */
    static final String NO_MBEAN = "The MBean is invalid!";

    /**
     * invalid mbean message
     */
    static final String INVALID_MBEAN = "The MBean is invalid!";

    /**
     * cloudwatch plugin missing title
     */
    static final String NO_CLOUDWATCH_PLUGIN_TITLE = "CloudWatch plugin unavailable";

    /**
     * cloudwatch plugin missing message
     */
    static final String NO_CLOUDWATCH_PLUGIN_BODY = "CloudWatch is unavailable, the plugin may be disabled!";

    /**
     * invalid dimension title
     */
    static final String INVALID_DIMENTION_TITLE = "The passed dimension is invalid";

    /**
     * invalid dimension message
     */
    static final String INVALID_DIMENTION_BODY = "Invalid Dimension";

    /**
     * Param for the dimensions passed
     */
    static final String DIMENTION_FIELD = "dim";

    /**
     * Basic information string for use in the popup
     */
    private static final String DIMENTION_INFO = "Dimensions are used to group series together and you can enter up to eight custom " +
            "dimensions. The dimensions that you enter must be in a key=value pair and are delimited by a comma (,) " +
            "character.<br><br>An example of a single custom dimension can be seen below.<br><style='font-color: " +
            "red'>applicationName=FusionReactor</style><br><br>An example of multiple custom dimensions can be seen " +
            "below.<br>applicationName=FusionReactor,instanceName=server1<br><br>You can also make use of the " +
            "placeholders that FusionReactor offer, and these values will be substituted when you " +
            "decide to send the series to AWS CloudWatch. The following placeholders can be " +
            "used.<br><br>{hostname} - The hostname of the machine<br>{instancename} - The name of the " +
            "FusionReactor instance.<br><br>An example usage of these placeholders can be " +
            "seen below.<br>instanceName={instancename},hostName={hostname},applicationName=FusionReactor";

    /**
     * Points to the cloudwatch service.
     */
    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    protected volatile ICloudWatchService cloudwatch;

    /**
     * point to the logger we will broadcast too
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IBeanLogger logger;

    /**
     * the beans that have been tracked in FusionReactor
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected BeanTracker trackedBeans;

    /**
     * Performs the command on this contribution.
     *
     * @see PageContributor#doCommand()
     */
    protected void doCommand() throws Exception {
        //determine if we are processing the insert of the dimensions, stopping the tracking, or creating the popup
        Boolean action = Boolean.parseBoolean(parameters.get(STOP_TRACKING));

        // The dimension field takes priority over the stop flag, so a request carrying both is
        // treated as an add, not a stop.
        if (parameters.containsKey(DIMENTION_FIELD)) {
            processRequest(true);

        } else if (action) {
            // A stop request carries no dimension, so the dimension passed on from here is null.
            processRequest(false);

        } else {
            buildPage();

        }
        return;
    }

    /**
     * Process the request and respond with a json string to the javascript
     *
     * @param action true if we are adding too cloud watch,False to stop
     */
    protected void processRequest(final boolean action) {

        final String dimension = parameters.get(DIMENTION_FIELD);

        final PageBuilder page = new PageBuilder("response", "cloudTrack");

        // Copy the dynamic reference once; the CloudWatch service can be unbound at any time, and
        // a second read could see null after the check.
        final ICloudWatchService cloud = cloudwatch;
        if (cloud == null) {
            page.setResponse(new ResponsePage(NO_CLOUDWATCH_PLUGIN_TITLE,
                    NO_CLOUDWATCH_PLUGIN_BODY, ResponsePage.ResponseType.Error));

            logger.log(Level.WARNING, PAGE_NAME, "CloudWatch plugin unavailable to complete request");

            setPageString(page.toJSONString());
            return;
        }

        //validate the dimensions with the cloudwatch plugin
        if (action) {
            // Dimensions are validated only when adding; stopping skips validation because no
            // dimension is supplied.
            ResponsePage cloudResult = cloud.validDimensions(dimension);
            if (!cloudResult.isSuccess()) {
                page.setResponse(cloudResult);

                logParamError("CloudWatch plugin claims invalid dimension was passed");

                setPageString(page.toJSONString());
                return;
            }
        }

        //request to track a bean
        if (parameters.containsKey(BEAN_NAME)) {

            //validate the de bean name from the param
            final String id = parameters.get(BEAN_NAME);
            // A present but empty id is rejected separately from a missing one; both end with an
            // error response rather than touching the tracker.
            if (id == null || id.isEmpty()) {
                //the mbean name is null
                page.setResponse(new ResponsePage("No MBean Passed", INVALID_MBEAN, ResponsePage.ResponseType.Error));

                logParamError("Empty MBean attached to request");

                setPageString(page.toJSONString());
                return;
            }

            //validate the attribute param if it exists
            if (parameters.containsKey(ATTIBUTE_NAME)) {
                final String att = parameters.get(ATTIBUTE_NAME);
                // An attribute parameter that exists but is empty is an error, not a fallback to
                // tracking the whole MBean.
                if (att == null || att.isEmpty()) {
                    logParamError("Attribute parameter was empty in request");

                    page.setResponse(new ResponsePage("No Attribute Passed", NO_CLOUDWATCH_PLUGIN_BODY,
                            ResponsePage.ResponseType.Error));

                    setPageString(page.toJSONString());
                    return;
                }
                //we have a valid attribute name, track or remove the attribute
                page.setResponse(trackAttribute(dimension, id, att, action));

            } else {
                //we dont have a attribute name, so track the whole MBean or remove it
                page.setResponse(trackBean(dimension, id, action));
            }

        } else {
            //no bean passed
            page.setResponse(new ResponsePage("No MBean param", NO_MBEAN, ResponsePage.ResponseType.Error));

            logParamError("No MBean was attached to request");
        }

        //Check for the button and add it to the the update signal

        if (parameters.containsKey(BUTTON_NAME)) {
            // The button id is echoed back as a CSS source entry so the calling script knows which
            // icon to update; it is added only after the response is set, including on the "no
            // MBean param" path.
            page.addCssSource(parameters.get(BUTTON_NAME));
        }

        //return the complete object as a string
        setPageString(page.toJSONString());
    }

    /**
     * Track the given attribute
     * <p>
     * Will make sure the MBean has attribute and return a response page with the result.
     *
     * @param dimension     the dimension to be added the all series from this attribute
     * @param beanName      the name of the MBean to remove the attribute from
     * @param beanAttribute the attribute of the MBean to remove
     * @param action        if true the attribute will be tracked in Cloudwatch
     * @return response page with the result of the function
     */
    protected ResponsePage trackAttribute(final String dimension, final String beanName, final String beanAttribute,
                                          final boolean action) {

        //validate the param
        if (trackedBeans.containsAttribute(beanName, beanAttribute)) {

            // The tracker is only updated after confirming the attribute exists, so an unknown
            // attribute never reaches it.
            trackedBeans.setAttributeCloudWatch(beanName, beanAttribute, action, dimension);

            //create the response so JS can update the icon
            final String text = beanAttribute + " is " +
                    (action ? "now tracked in AWS CloudWatch" : "not tracked in AWS CloudWatch anymore");
            return new ResponsePage("MBean Tracked", text, ResponsePage.ResponseType.Success);
        } else {
            //no attribute in the bean
            return new ResponsePage("MBean CloudWatch Failed", "\"" + beanAttribute + "\" Could not be found",
                    ResponsePage.ResponseType.Error);
        }
    }

    /**
     * Track the MBeans attributes i the given implementation
     * <p>
     * Will return a response page that details the result.
     *
     * @param dimension     the dimension to be added the all series from this attribute
     * @param beanName      the name of the MBean to be tracked
     * @param action        if true this MBean will be tracked in Cloudwatch
     * @return response page with the result of the function
     */
    protected ResponsePage trackBean(final String dimension, final String beanName, final boolean action) {

        //track the bean
        if (trackedBeans.containsBean(beanName)) {

            //run through all the attributes and add the attributes in cloudwatch
            final List<String> beanAttributes = trackedBeans.getBeanAttributes(beanName);
            // Every attribute is switched with the same action and dimension; for an MBean with no
            // attributes the loop does nothing yet still reports success.
            for (final String attribute : beanAttributes) {
                trackedBeans.setAttributeCloudWatch(beanName, attribute, action, dimension);
            }

            //create the response so JS can update the icons
            final String text = "All of " + beanName + "'s attributes are " +
                    (!action ? "no longer tracked by AWS CloudWatch" : "now tracked in AWS CloudWatch");
            return new ResponsePage("MBean Tracked", text, ResponsePage.ResponseType.Success);
        } else {
            //no bean name in bean tracker
            return new ResponsePage("MBean CloudWatch Failed", beanName + " Could not be found",
                    ResponsePage.ResponseType.Error);
        }
    }

    /**
     * Build the new section with a popup
     */
    protected void buildPage() {

        //Create the page to get the information
        final PopUpPageBuilder page = new PopUpPageBuilder("newCloud", "Add CloudWatch Series");

        //add the jacascript we need
        addExternalSource(page);

        //get the cloudwatch service, if this is null we need to error
        final ICloudWatchService service = cloudwatch;

        // Without the CloudWatch service the popup shows a warning instead of the form, because
        // the default dimensions come from that service.
        if (service == null) {
            page.addTextSection(NO_CLOUDWATCH_PLUGIN_BODY, "alert alert-warn center");
            this.setPageString(page.toJSONString());
            return;
        }

        //make sure we have a bean passed , we cant continue if we dont
        if (parameters.containsKey(BEAN_NAME)) {

            // The value is only checked here; the submit link below reads it again from the
            // parameters.
            final String series = parameters.get(BEAN_NAME);
            if (series == null || series.isEmpty()) {
                //the mbean name is null
                page.addTextSection(INVALID_MBEAN, "alert alert-warn center");
                this.setPageString(page.toJSONString());

                //log and issue and return
                logParamError("No MBean was attached to the request!!");
                return;
            }

        } else {
            //the mbean name is null
            page.addTextSection(INVALID_MBEAN, "alert alert-warn center");
            this.setPageString(page.toJSONString());

            //log and issue and return
            logParamError("No MBean was attached to the request!!");
            return;
        }

        //we have a bean name, so continue to process

        //Build up the UI
        final FormSectionBuilder form = page.addFormSection("form", "entries");

        // The popup holds a single text field, so the form header is hidden.
        form.setShowHeader(false);

        //add the text field for the dimentions
        form.addTextField(DIMENTION_FIELD, "AWS CloudWatch Dimensions", DIMENTION_INFO,
                service.getDefaultAWSDimensions());

        //add the confirm button, which submits the dimensions back to this page

        IControl confirm = page.addBottomButton("submitBtn", "Confirm", "");
        // The submit link repeats the id, the optional attribute and the optional button, and ends
        // with "dim=" so the script can append the entered dimensions. With id "a", attribute "b"
        // and no button it ends "&id=a&at=b&dim=".
        boolean attribute = parameters.containsKey(ATTIBUTE_NAME);
        confirm.setEventFunction(
                "submit",
                new String[]{Link.reactorCommand(
                        PAGE_NAME,
                        "&id=" + parameters.get(BEAN_NAME) + "&" + (attribute ? ATTIBUTE_NAME + "=" +
                                parameters.get(ATTIBUTE_NAME) + "&" : "") + (parameters.containsKey(BUTTON_NAME) ?
                                BUTTON_NAME + "=" + parameters.get(BUTTON_NAME) + "&" : "") + DIMENTION_FIELD + "="
                )}
        );

        //return the complete object as a string
        setPageString(page.toJSONString());
    }

    /**
     * Get the name of the page that we intend to intercept the command to.
     *
     * @see com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl#getPageUrlId()
     */
    protected String getPageUrlId() {
        // Commands named "jmxcloudpop" are routed to this contributor.
        return PAGE_NAME;
    }

    /**
     * Indicate what user privileges are required.
     *
     * @see PageContributor#getRequiredUserLevel()
     */
    protected String getRequiredUserLevel() {
        // Only users at manager level may open this popup or change CloudWatch tracking.
        return "manager";
    }

    /**
     * Add the external css/js sources
     *
     * @param page the page object being appended too
     */
    protected void addExternalSource(final PopUpPageBuilder page) {

        // The script is loaded from this bundle's resources and handles the JSON responses
        // produced by processRequest.
        page.addJsSource(buildBundleResourceLink("/js/beanCloudFunction.js"));
    }

    /**
     * log a issue with the parameters passed
     *
     * @param text the message to be posted
     */
    protected void logParamError(final String text) {
        // Parameter problems are logged at FINE, so they stay hidden unless detailed logging is
        // turned on.
        logger.log(Level.FINE, PAGE_NAME, text);

        // The parameters are only dumped when there are some, so an empty request logs just the
        // message.
        if (parameters.size() > 0) {
            logger.log(Level.FINE, PAGE_NAME, "\tparam: " + parametersAsString());
        }

        // The referer header is logged when present, to help trace which page sent a bad request.
        if (requestHeaders.containsKey("referer")) {
            logger.log(Level.FINE, PAGE_NAME, "\tCalled from: " + requestHeaders.get("referer").toString());
        }
    }

    /**
     * Bind to the {@link ICloudWatchService}.
     *
     * @param cloudwatch the {@link ICloudWatchService}
     */
    protected void bindCloudwatch(final ICloudWatchService cloudwatch) {
        this.cloudwatch = cloudwatch;
    }

    /**
     * Unbind to the {@link ICloudWatchService}.
     *
     * @param service the {@link ICloudWatchService}
     */
    protected void unbindCloudwatch(final ICloudWatchService service) {
        // Only clear the reference if it still matches the service being removed, so a late unbind
        // cannot drop a newer binding.
        if (this.cloudwatch == service) {
            this.cloudwatch = null;
        }
    }

    /**
     * Bind to the {@link IBeanLogger}.
     *
     * @param logger the {@link IBeanLogger}
     */
    protected void bindLogger(final IBeanLogger logger) {
        this.logger = logger;
    }

    /**
     * UnBind to the {@link IBeanLogger}.
     *
     * @param logger the {@link IBeanLogger}
     */
    protected void unbindLogger(final IBeanLogger logger) {
        // Clear only on a matching instance; after this, a log call would fail until a logger is
        // bound again.
        if (this.logger == logger) {
            this.logger = null;
        }
    }

    /**
     * Bind to the {@link BeanTracker}.
     *
     * @param trackedBeans the {@link BeanTracker}
     */
    protected void bindTrackedBeans(final BeanTracker trackedBeans) {
        this.trackedBeans = trackedBeans;
    }

    /**
     * Unbind to the {@link BeanTracker}.
     *
     * @param tracker the {@link BeanTracker}
     */
    protected void unbindTrackedBeans(final BeanTracker tracker) {
        // Clear only on a matching instance, so an unbind arriving after a rebind cannot remove
        // the newer tracker.
        if (this.trackedBeans == tracker) {
            this.trackedBeans = null;
        }
    }
}
