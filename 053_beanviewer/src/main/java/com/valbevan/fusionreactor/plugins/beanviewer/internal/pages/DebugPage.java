/*
 * Renders a JMX MBean debug page and runs the tracking command chosen by the request. doCommand
 * checks the request parameters for one command key, runs the matching action against the shared
 * BeanTracker, and then always rebuilds the page, so the totals shown already reflect that action.
 * Every button links back to this same page with a command key appended, and the form fields
 * submit the values that forceAddBean and cloudStop read. The services are injected as Felix SCR
 * references through the bind and unbind methods at the end. The two dynamic ones are volatile and
 * can change or vanish between requests.
 */
package com.valbevan.fusionreactor.plugins.beanviewer.internal.pages;

import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.CustomSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.sections.custom.TextSection;
import com.valbevan.fusionreactor.plugin.template.sections.form.FormSection;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.TextField;
import com.valbevan.fusionreactor.plugin.toolkit.jmx.BeanTreeNode;
import com.valbevan.fusionreactor.plugin.toolkit.jmx.IJMXService;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.plugins.beanviewer.IBeanLogger;
import com.valbevan.fusionreactor.plugins.beanviewer.internal.BeanTools;
import com.valbevan.fusionreactor.plugins.beanviewer.internal.holders.BeanTracker;
import com.valbevan.fusionreactor.plugins.cloudwatch.api.ICloudWatchService;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;

/**
 * ConfigurationPolicy.IGNORE makes the component activate without reading any Configuration Admin
 * settings.
 */
@Component(policy = ConfigurationPolicy.IGNORE)
public class DebugPage extends PageContributorImpl {

    /**
     * Used both as the page's URL id and as the target of every command link, so changing it
     * changes every link on the page.
     */
    public static String PAGE_NAME = "jmxdebug";

    // cmd names
    protected static String CMD_STOP_ALL = "stopBean";
    /**
     * Only the presence of these keys in the request matters to doCommand; their values are never
     * read.
     */
    protected static String CMD_STOP_CLOUDWATCH = "stopCloud";
    protected static String CMD_TRACK_ALL = "startBean";
    protected static String CMD_TRACK_CLOUDWATCH = "startCloud";
    protected static String CMD_ADD_BEAN = "addBean";
    protected static String CMD_STALE_BEAN = "staleBean";

    // bean values
    protected static String BEAN_ADD_OBJECT = "beanAddObject";
    /**
     * Form field names; each one is read back by a command method and also used to prefill its own
     * field on the next render.
     */
    protected static String BEAN_ADD_ATTRIBUTE = "beanAddAttribute";
    protected static String BEAN_ADD_QTY = "beanAddQuantity";
    /**
     * Fields of the stale-bean form, read only by cloudStop.
     */
    protected static String BEAN_CLOUD_OBJECT = "beanCloudObject";
    protected static String BEAN_CLOUD_ATTRIBUTE = "beanCloudAttribute";

    // references
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected BeanTracker tracker;

    /**
     * A mandatory reference keeps the component inactive until a service is bound; the bind
     * methods below fill these fields.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IBeanLogger logger;

    /**
     * Dynamic, so the instance can be swapped while the page is live; volatile makes the new
     * instance visible to request threads.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
    protected volatile BeanTools beanTools;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IJMXService ijmxService;

    /**
     * Optional and dynamic, so this can be null at any moment; buildPage reads it once into a
     * local.
     */
    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    protected volatile ICloudWatchService cloudwatch;

    @Override
    protected void doCommand() throws Exception {
        // The page id here is the same string as PAGE_NAME.
        PageBuilder page = new PageBuilder("jmxdebug", "MBean debug and assistance tools");

        // determine action
        if (parameters.containsKey(CMD_STOP_ALL)) {
            stopTrackingAll();
        } else if (parameters.containsKey(CMD_STOP_CLOUDWATCH)) {
            stopCloudTracking();
        } else if (parameters.containsKey(CMD_TRACK_ALL)) {
            startTrackingAll();
        } else if (parameters.containsKey(CMD_TRACK_CLOUDWATCH)) {
            startCloudTracking();
        } else if(parameters.containsKey(CMD_ADD_BEAN)){
            // Only these last two commands get the page, because they report their result through
            // page.setResponse.
            forceAddBean(page);
        } else if(parameters.containsKey(CMD_STALE_BEAN)){
            cloudStop(page);
        }


        // Runs after any command, so the counts and forms show the state after it.
        buildPage(page);
    }

    /**
     * Build the page
     *
     * @param page the page
     */
    protected void buildPage(PageBuilder page) {
        page.addRefreshButton();
        addJs(page);

        //iterate over the beans to count how many are tracked in CW
        Set<String> beanNames = tracker.getBeanNames();
        // attributes counts every tracked attribute, cloudAttributes those flagged for CloudWatch
        // in the tracker, and cloudTrackedAttributes those the CloudWatch service itself reports
        // as tracked.
        int attributes = 0;
        int cloudAttributes = 0;
        // Shown as-is when no CloudWatch service is bound.
        String cloudTracked = "unavaliable";
        int cloudTrackedAttributes = 0;

        // One read of the volatile field, so the null check and the isSeriesTracked calls all use
        // the same instance even if it is unbound mid-loop.
        ICloudWatchService cloud = cloudwatch;
        for (String bean : beanNames) {
            List<String> beanAttributes = tracker.getBeanAttributes(bean);
            for (String attribute : beanAttributes) {
                attributes++;
                if (tracker.isAttributeCloudWatchTracked(bean, attribute)) {
                    cloudAttributes++;
                }
                // The tracker's own flag and the service's view can disagree; a bean made stale
                // through cloudStop lowers the internal count but not the service's count.
                if (cloud != null && cloud.isSeriesTracked(tracker.getMetricID(bean, attribute))) {
                    cloudTrackedAttributes++;
                }
            }
        }
        // The service count replaces the placeholder only when a service was bound at the time of
        // the read.
        if (cloud != null && cloudTrackedAttributes >= 0) {
            cloudTracked = "" + cloudTrackedAttributes;
        }

        // The text is HTML, so <br> separates the lines.
        CustomSectionBuilder properties = page.addTextSection("Properties", "Total MBeans:\t" + beanNames.size() + "<br>" +
                "Total Attributes:\t" + attributes + "<br>" +
                "Total CloudWatch (internal):\t" + cloudAttributes + "<br>" +
                "Total CloudWatch (CloudWatch):\t" + cloudTracked, "");

        // The last argument disables a button; the two stop buttons are greyed out when there is
        // nothing to stop (zero beans, or zero flagged attributes), while the two start buttons
        // are always enabled.
        properties.addBottomButton("stopBean", "Stop Tracking MBeans", Link.reactorCommand(PAGE_NAME, "&" + CMD_STOP_ALL), beanNames.size() <= 0);
        properties.addBottomButton("stopCloud", "Stop MBean CloudWatch Tracking", Link.reactorCommand(PAGE_NAME, "&" + CMD_STOP_CLOUDWATCH), cloudAttributes <= 0);
        properties.addBottomButton("startBean", "Track All MBeans", Link.reactorCommand(PAGE_NAME, "&" + CMD_TRACK_ALL));
        properties.addBottomButton("startCloud", "Add all tracked MBeans to CloudWatch", Link.reactorCommand(PAGE_NAME, "&" + CMD_TRACK_CLOUDWATCH));

        // tools to force add the bean

        FormSectionBuilder addFakeBean = new FormSectionBuilder(new FormSection("fakeBean", "Force Add Test Bean", "Allows you to add a bean even though it may not exist"));
        // Each field is prefilled with the value just submitted, if any, so a failed or repeated
        // add keeps the user's input.
        addFakeBean.getSection().addField(new TextField(BEAN_ADD_OBJECT, "Bean Object Name", parameters.containsKey(BEAN_ADD_OBJECT) ? parameters.get(BEAN_ADD_OBJECT) : "FakeBean:type=Test"));
        addFakeBean.getSection().addField(new TextField(BEAN_ADD_ATTRIBUTE, "Bean Attribute Name", parameters.containsKey(BEAN_ADD_ATTRIBUTE) ? parameters.get(BEAN_ADD_ATTRIBUTE) : "Not A Real Attribute"));
        addFakeBean.getSection().addField(new TextField(BEAN_ADD_QTY, "Bean Quantity", parameters.containsKey(BEAN_ADD_QTY) ? parameters.get(BEAN_ADD_QTY) : "1"));
        // The field names match the keys forceAddBean reads when this command arrives.
        addFakeBean.addBottomControl(new ButtonControl("addButton", "Add Test Bean", Link.reactorCommand(PAGE_NAME, "&" + CMD_ADD_BEAN), "addBean"));
        page.addSection(addFakeBean.getSection());

        // section to force stop a bean without telling CloudWatch

        TextSection staleHowTo = new TextSection("staleExample", "This will stop tracking a bean without telling CloudWatch that it is not being tracked anymore so that you can test CloudWatch behaviour with stale beans<br><br>" +
                "1. Start tracking an MBean (ensure that you have multiple attributes tracked for that MBean)<br>" +
                "2. Copy the object name from the Meta Tab of that bean and put it in the object name field<br>" +
                "3. Copy the attribute you want to stop tracking any put it into the attribute name field<br>" +
                "4. Press Stop Tracking", "Force Stale CloudWatch Bean");
        // The instructions are added before the form, so they appear above it.
        page.addSection(staleHowTo);
        FormSectionBuilder staleForm = new FormSectionBuilder(new FormSection("staleBean", "Force Stale CloudWatch Bean", "Allows you to stop a bean without telling CloudWatch!"));
        staleForm.getSection().addField(new TextField(BEAN_CLOUD_OBJECT, "Bean Object Name", parameters.containsKey(BEAN_CLOUD_OBJECT) ? parameters.get(BEAN_CLOUD_OBJECT) : ""));
        staleForm.getSection().addField(new TextField(BEAN_CLOUD_ATTRIBUTE, "Bean Attribute Name", parameters.containsKey(BEAN_CLOUD_ATTRIBUTE) ? parameters.get(BEAN_CLOUD_ATTRIBUTE) : ""));
        staleForm.addBottomControl(new ButtonControl("cloudRemoveBtn", "Stop Tracking", Link.reactorCommand(PAGE_NAME, "&" + CMD_STALE_BEAN), "cloudRemove"));
        // The header is hidden because the text section above already carries the same title.
        staleForm.setShowHeader(false);
        page.addSection(staleForm.getSection());
        // Serialises the finished page as the response body, so every section must be added before
        // this call.
        setPageString(page.toJSONString());
    }

    /**
     * Add the java script to the page
     *
     * @param page the page to affect
     */
    protected void addJs(PageBuilder page) {
        // The script is loaded from this plugin bundle's own resources.
        page.addJsSource(buildBundleResourceLink("/js/beanDebug.js"));
    }

    /**
     * Stop all beans from being tracked
     */
    protected void stopTrackingAll() {
        Set<String> beanNames = tracker.getBeanNames();
        // The count is taken before any removal, so it is the number of beans about to be stopped.
        logger.log(Level.FINE, PAGE_NAME, "Stop tracking of ALL tracked beans, " + beanNames.size() + " stopped!!");
        for (String bean : beanNames) {
            tracker.removeBean(bean);
        }
    }

    /**
     * Stop all attributes from being tracked in CloudWatch
     */
    protected void stopCloudTracking() {
        Set<String> beanNames = tracker.getBeanNames();
        int attributes = 0;
        for (String bean : beanNames) {
            List<String> beanAttributes = tracker.getBeanAttributes(bean);
            for (String attribute : beanAttributes) {
                // Only attributes that are flagged get cleared and counted, so the logged number
                // is the count that actually changed.
                if (tracker.isAttributeCloudWatchTracked(bean, attribute)) {
                    tracker.setAttributeCloudWatch(bean, attribute, false, null);
                    attributes++;
                }
            }
        }
        logger.log(Level.FINE, PAGE_NAME, "Stop tracking of ALL CloudWatch tracked beans, " + attributes + " stopped!!");

    }

    /**
     * Dig through the MBean tree and add all possible attributes to be tracked
     */
    @SuppressWarnings("unchecked")
    protected void startTrackingAll() {
        logger.log(Level.FINE, PAGE_NAME, "Started tracking All possible bean attributes");
        // Only map-valued top-level entries are descended into; trackChildren then finds the
        // leaves, for example domain, then type, then an empty map for the bean itself.
        Map<BeanTreeNode, Object> beanTree = ijmxService.getBeanTree();
        for (Map.Entry<BeanTreeNode, Object> entry : beanTree.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Map) {
                trackChildren((Map<BeanTreeNode, Object>) value);
            }
        }
    }

    /**
     * Iterate over a slice of the bean tree and recursively call this method or track the bean
     *
     * @param beanTree the tree slice to look at
     */
    @SuppressWarnings("unchecked")
    protected void trackChildren(Map<BeanTreeNode, Object> beanTree) {
        // A node whose value is an empty map is treated as a bean leaf; a non-empty map is
        // descended into, and any non-map value is skipped.
        for (Map.Entry<BeanTreeNode, Object> entry : beanTree.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Map) {
                // if this is an empty object then we are at the base node and we need to track
                if (((Map<BeanTreeNode, Object>) value).isEmpty()) {
                    // Each attribute must have a trackable type and return a non-null value right
                    // now; an attribute that fails either test is not added.
                    MBeanInfo data = beanTools.getBeanInfo(entry.getKey().getObjectName());
                    for (MBeanAttributeInfo att : data.getAttributes()) {
                        if (beanTools.isBeanTrackable(att.getType())) {
                            // check that we can actually get the value
                            if (beanTools.getPropertyValue(entry.getKey().getObjectName(), att.getName()) != null) {
                                tracker.addAttribute(entry.getKey().getObjectName(), att.getName());
                            }
                        }
                    }
                    // otherwise keep digging
                } else {
                    // Recursion depth equals the depth of the bean tree.
                    trackChildren((Map<BeanTreeNode, Object>) value);
                }
            }
        }
    }

    /**
     * Track in CloudWatch all beans that are currently tracked by our plugin
     */
    protected void startCloudTracking() {
        Set<String> beanNames = tracker.getBeanNames();
        int attributes = 0;
        for (String bean : beanNames) {
            List<String> beanAttributes = tracker.getBeanAttributes(bean);
            for (String attribute : beanAttributes) {
                // Attributes that are already flagged are skipped, so the logged count covers only
                // newly started ones.
                if (!tracker.isAttributeCloudWatchTracked(bean, attribute)) {
                    tracker.setAttributeCloudWatch(bean, attribute, true, null);
                    attributes++;
                }
            }
        }
        logger.log(Level.FINE, PAGE_NAME, "Started CloudWatch tracking of all tracked MBeans, " + attributes + " newly started!!");
    }

    /**
     * Add the bean that the user has entered regardless of the fact that it has any basis in reality
     *
     * @param page the page to affect
     */
    protected void forceAddBean(PageBuilder page) {
        // make sure we have values
        String object = parameters.get(BEAN_ADD_OBJECT);
        String attribute = parameters.get(BEAN_ADD_ATTRIBUTE);
        // With no object or attribute the method returns without setting a response, and the page
        // still renders normally.
        if (object == null || attribute == null) {
            return;
        }
        String rawQty = parameters.get(BEAN_ADD_QTY);
        int qty = 1;
        // A missing or non-numeric quantity makes parseInt throw (null included), so qty stays at
        // 1.
        try {
            qty = Integer.parseInt(rawQty);
        } catch (Exception ignored) {
            // swallow as we have a default
        }

        // if qty is 1 then dont add the number for nice naming
        if (qty <= 1) {
            tracker.addAttribute(object.trim(), attribute.trim());
            page.setResponse(new ResponsePage("Bean Force added", "New bean has been added", ResponsePage.ResponseType.Success));
        } else {
            // Each copy gets its index appended to the attribute name; for example qty 3 with
            // "Count" adds Count0, Count1 and Count2 under the same trimmed object name.
            for (int i = 0; i < qty; i++) {
                tracker.addAttribute(object.trim(), attribute.trim() + i);
            }
            page.setResponse(new ResponsePage("Added " + qty + " MBeans", "new bean has been added", ResponsePage.ResponseType.Success));
        }
    }

    /**
     * Tells the CloudWatch tracking logic that we no longer want a tracked attribute ignoring the fact that Amazon thinks it is still being tracked
     *
     * @param page the page to affect
     */
    protected void cloudStop(PageBuilder page) {
        String object = parameters.get(BEAN_CLOUD_OBJECT);
        String attribute = parameters.get(BEAN_CLOUD_ATTRIBUTE);
        // Empty strings count as missing here, unlike in forceAddBean, and this path reports an
        // error response.
        if (object == null || object.equals("") || attribute == null || attribute.equals("")) {
            page.setResponse(new ResponsePage("Missing parameter", "Object name AND attribute need to be filled out", ResponsePage.ResponseType.Error));
            return;
        }
        // The lookup uses the trimmed names, matching how forceAddBean stores them.
        if (!tracker.containsAttribute(object.trim(), attribute.trim())) {
            page.setResponse(new ResponsePage("Bean Not Found", "Track the bean that you are trying to remove first", ResponsePage.ResponseType.Error));
            return;
        }
        // Unlike setAttributeCloudWatch, this ends tracking without telling CloudWatch, which is
        // what produces the stale series shown in the totals.
        tracker.forceStaleBean(object.trim(), attribute.trim());
        page.setResponse(new ResponsePage("Bean tracking stopped", "bean is not tracked and CloudWatch doesn't know", ResponsePage.ResponseType.Success));
    }

    @Override
    protected String getPageUrlId() {
        // The same id as the command links, so their requests are routed back to this page.
        return PAGE_NAME;
    }


    /**
     * Called by SCR with the service being bound.
     */
    protected void bindTracker(BeanTracker tracker) {
        this.tracker = tracker;
    }

    protected void unbindTracker(BeanTracker tracker) {
        // Clears the field only if it still holds the instance being unbound, so a replacement
        // bound earlier is not wiped out when the old one leaves.
        if (this.tracker == tracker) {
            this.tracker = null;
        }
    }

    protected void bindLogger(IBeanLogger logger) {
        this.logger = logger;
    }

    protected void unbindLogger(IBeanLogger logger) {
        if (this.logger == logger) {
            this.logger = null;
        }
    }

    protected void bindBeanTools(BeanTools beanTools) {
        // Because this reference is dynamic, a new instance can be bound while requests are
        // running.
        this.beanTools = beanTools;
    }

    protected void unbindBeanTools(BeanTools tools) {
        if (beanTools == tools) {
            beanTools = null;
        }
    }

    protected void bindIjmxService(IJMXService ijmxService) {
        this.ijmxService = ijmxService;
    }

    protected void unbindIjmxService(IJMXService service) {
        if (ijmxService == service) {
            ijmxService = null;
        }
    }

    protected void bindCloudwatch(ICloudWatchService cloudwatch) {
        this.cloudwatch = cloudwatch;
    }

    protected void unbindCloudwatch(ICloudWatchService service) {
        // After this, buildPage shows the placeholder text and skips the service checks until
        // another service is bound.
        if (cloudwatch == service) {
            cloudwatch = null;
        }
    }
}
