/*
 * Builds a manager-level page that lists every registered breakpoint with its trigger, listener
 * and install state. It also carries out the edit, toggle, remove and re-enable actions its
 * buttons send back. doCommand first shows the installation checker's error if there is one.
 * Otherwise any requested op runs before the table is generated, so the rendered state already
 * reflects it. Breakpoints are found as IBreakpointRegistration services, sorted by the text of
 * their trigger, and identified by their OSGi service id, which the row ids, action links and the
 * lookups in toggleState and remove all share.
 */
package com.valbevan.fusionreactor.plugin.jvmti.pages;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.jvmti.IBreakpointListenerFactory;
import com.valbevan.fusionreactor.plugin.jvmti.IBreakpointRegistration;
import com.valbevan.fusionreactor.plugin.jvmti.ICell;
import com.valbevan.fusionreactor.plugin.jvmti.IController;
import com.valbevan.fusionreactor.plugin.jvmti.ILocation;
import com.valbevan.fusionreactor.plugin.jvmti.ITrigger;
import com.valbevan.fusionreactor.plugin.jvmti.api.JvmtiApi;
import com.valbevan.fusionreactor.plugin.jvmti.conf.IEmailConfig;
import com.valbevan.fusionreactor.plugin.jvmti.conf.IJvmtiConfig;
import com.valbevan.fusionreactor.plugin.jvmti.pages.errors.IInstallationChecker;
import com.valbevan.fusionreactor.plugin.jvmti.trigger.ExceptionTrigger;
import com.valbevan.fusionreactor.plugin.template.builder.RowBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service
public class TriggersPage extends PageContributorImpl {
    /**
     * Url id of this page; getPageUrlId returns it, and the toggle, remove and re-enable links
     * point back here with an op parameter.
     */
    public static final String PAGE_URL = "debugTriggers";

    /**
     * Four columns, matching the four entries each row gets: trigger cell, listener cell, state
     * cell, and either the action buttons or an empty cell; the widths add up to 100.
     */
    protected static final String[] HEADERS = {"Breakpoint Location", "Trigger Action", "State", ""};

    private static final double[] WIDTHS = new double[]{30, 20, 30, 20};

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IBreakpointListenerFactory factory;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IController controller;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IJvmtiConfig config;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IEmailConfig emailConfig;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IConfiguration reactorConfig;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IInstallationChecker checker;

    protected void doCommand() throws Exception {
        String error = checker.getErrorContent();
        // A non-null checker message replaces the whole page, and no op is run.
        if (error != null) {
            setPageString(error);
            return;
        }

        if (parameters.containsKey("op")) {
            doOperation();
        }
        generateOverviewTable();
    }

    @Override
    protected void activate(ComponentContext componentContext) {
        super.activate(componentContext);
        // Set once the component context exists; before that it holds the empty string from its
        // initializer. It feeds the disabled and email warnings.
        symbolicName = context.getBundleContext().getBundle().getSymbolicName();
    }

    private String symbolicName = "";

    /**
     * Uses "backgroundCmd" for both the toggle and remove buttons; the five-argument overload lets
     * a caller choose other headers, widths and button functions.
     */
    protected void generateOverviewTable() throws InvalidSyntaxException {
        // default behaviour is breakpoints
        generateOverviewTable(HEADERS, WIDTHS, "backgroundCmd", "backgroundCmd");
    }

    protected void generateOverviewTable(String[] headers, double[] widths, String toggleStateFunction, String removeFunction) throws InvalidSyntaxException {
        PageBuilder builder = new PageBuilder(getPageUrlId(), "Breakpoints");

        boolean installed = JvmtiApi.isInstalled();
        boolean configEnabled = config.isEnabled();
        // The && means JvmtiApi.isActive is only consulted when the agent is installed.
        boolean nativeActive = installed && JvmtiApi.isActive();

        // The New button, like every per-row action button below, appears only when the JVMTI
        // config is enabled.
        if (configEnabled) {
            builder.addTopButton("btn_Add", "New", Link.reactorCommand("debugNewTrigger"));
        }

        builder.addSetHomePageButton();
        builder.addRefreshControl(PageBuilder.RefreshValue.Sixty);
        builder.addJsSource(buildBundleResourceLink("/js/jvmti.js"));
        builder.addCssSource(buildBundleResourceLink("/css/jvmti.css"));

        // At most one of these two warnings shows: the disabled message wins, and the missing
        // capabilities message appears only when config is enabled but the native side is not
        // active.
        if (!configEnabled) {
            builder.addTextSection(UIMessages.getDisabledMessage(symbolicName), " left alert alert-warn");
        } else if (!nativeActive) { // don't show this warning if disabled in config
            builder.addTextSection(UIMessages.getCapabilitiesMissingMessage(), " left alert alert-warn");
        }

        if (!emailConfig.isEnabled()) {
            builder.addTextSection(UIMessages.getEmailNotEnabledMessage(symbolicName), " left alert alert-warn");
        }

        int redefinedCount = 0;
        // A null filter returns every registration from any bundle; null or an empty array both
        // lead to the else branch at the end.
        ServiceReference[] refs = context.getBundleContext().getAllServiceReferences(IBreakpointRegistration.class.getName(), null);
        if (refs != null && refs.length > 0) {
            TableSection tableSection = new TableSection("trigger_table", "Breakpoints");
            TableSectionBuilder table = new TableSectionBuilder(tableSection);
            table.setShowHeader(false);
            table.setHeaders(headers, widths);

            for (BreakpointRegistrationService bpSrv : orderBreakpointRegistrationByTrigger(context, refs)) {

                IBreakpointRegistration bpReg = bpSrv.getBreakpointRegistration();
                ServiceReference ref = bpSrv.getServiceReference();

                // The service id names the row and goes into every action link, and toggleState
                // and remove find the registration again by it.
                Long id = (Long) ref.getProperty(org.osgi.framework.Constants.SERVICE_ID);

                String locationsString;

                // Exception triggers have no locations to list, so their state is just Active
                // (enabled and native active) or Inactive.
                if (bpReg.getTrigger() instanceof ExceptionTrigger) {
                    if (bpReg.isEnabled() && nativeActive) {
                        locationsString = "Active";
                    } else {
                        locationsString = "Inactive";
                    }
                } else {
                    locationsString = locationsToString(bpReg.getLocations(), id);
                }

                RowBuilder bpRow = table.addRow("row_id_" + id);

                // Breakpoint location
                bpRow.addCell(getCell(bpReg.getTrigger()));

                // Trigger Action
                bpRow.addCell(getCell(bpReg.getListener()));

                // Breakpoint state

                if (bpReg.isOnRedefinedClass()) {
                    // Counted so that a single banner can be added after the loop; the state cell
                    // then shows the disabled text instead of the locations string.
                    redefinedCount++;

                    bpRow.addCell(new Cell("<font style='color: #FF2100;'><b>Disabled</b></font> due to the class being redefined/retranformed."));
                } else {
                    bpRow.addCell(new Cell(locationsString));
                }

                // Without config enabled, one empty cell fills the fourth column in place of the
                // three buttons.
                if (configEnabled) {
                    // Actions
                    ButtonControl editButton = new ButtonControl("state_" + id, "Edit", Link.reactorCommand("debugNewTrigger", "&edit&id=" + id), IControl.Icon.edit, "backgroundCmd");

                    editButton.setShowLabel(false);

                    bpRow.addAction(editButton);

                    // Label and icon show the current state, so the button reads Disable while
                    // enabled; its link makes doOperation flip that state.
                    ButtonControl stateButton = new ButtonControl("state_" + id, bpReg.isEnabled() ? "Disable" : "Enable", Link.reactorCommand(getPageUrlId(), "&op=toggleState&id=" + id), bpReg.isEnabled() ? IControl.Icon.check : IControl.Icon.uncheck, toggleStateFunction);

                    stateButton.setShowLabel(false);
                    if (!bpReg.isEnabled()) stateButton.setClassNames(" btn-warning");

                    // For exception triggers the toggle is greyed out while JVMTI is out of date
                    // or exceptions are off; setting the class names to a blank also drops the
                    // btn-warning set just above.
                    if ((JvmtiApi.isOutOfDate() || !JvmtiApi.isExceptionsEnabled()) && bpReg.getTrigger() instanceof ExceptionTrigger) {
                        stateButton.setDisabled(true);
                        stateButton.setClassNames(" ");
                    }

                    bpRow.addAction(stateButton);

                    ButtonControl remove = new ButtonControl("remove_" + id, "Remove", Link.reactorCommand(getPageUrlId(), "&op=remove&id=" + id), IControl.Icon.remove, removeFunction);

                    remove.setShowLabel(false);
                    remove.setClassNames(" btn-danger");
                    remove.setConfirmation("Do you really want to delete this trigger?");

                    bpRow.addAction(remove);
                } else {
                    bpRow.addCell("");
                }
            }
            // Built only after the loop, since the count is known only then; its link sends
            // op=enableRedefined back to this page.
            if (redefinedCount > 0) {
                StringBuilder message = new StringBuilder();
                message.append("<b>Some breakpoints have been automatically disabled.</b><br><br>");
                message.append("Some breakpoints are defined against Java classes ");
                message.append("which has been redefined or retransformed by another Java agent.<br>");
                message.append("When a class is redefined or retransformed all breakpoints are automatically disabled by Java.<br>");
                message.append("The ");
                message.append("Production Debugger");
                message.append(" cannot automatically enable these breakpoints.  This must be done manually.<br>");
                message.append("<br>");
                message.append("Click <a href='");
                String enableLink = Link.reactorCommand(getPageUrlId(), "&op=enableRedefined");
                message.append(enableLink);
                message.append("'>here</a> to re-enable all breakpoints on redefined classes.");

                builder.addTextSection(message.toString(), " left alert alert-warn");
            }

            builder.addSection(tableSection);

        } else {
            // With no registrations and config disabled, nothing is added here beyond the disabled
            // warning above.
            if (configEnabled) {
                builder.addTextSection("No breakpoints are configured.  Please click <a class='jvmtilink' href='" +
                                       Link.reactorCommand("debugNewTrigger") + "'>here</a> to create one.",
                                       " center alert alert-warn");
            }
        }

        // The page output is the builder rendered as JSON.
        setPageString(builder.toJSONString());
    }


    /**
     * Objects that implement ICell supply their own cell; anything else becomes its HTML-escaped
     * toString. A null argument fails the instanceof test and then throws NullPointerException at
     * toString.
     */
    public static Cell getCell(Object o) {
        if (o instanceof ICell) {
            return ((ICell) o).getCell();
        }
        return new Cell(Formatter.htmlEscape(o.toString()));
    }


    /**
     * Called only when an op parameter is present; op values other than the three below are
     * ignored.
     */
    public void doOperation() throws InvalidSyntaxException {
        String op = parameters.get("op");
        String id = parameters.get("id");
        if (op.equals("remove")) {
            remove(id);
        } else if (op.equals("toggleState")) {
            toggleState(id);
        } else if (op.equals("enableRedefined")) {
            enableRedefined();
        }
    }

    public void toggleState(String id) throws InvalidSyntaxException {
        // The escaped id is placed in an LDAP filter, so id "42" gives "(service.id=42)". Nothing
        // happens unless exactly one service matches and getService returns it.
        ServiceReference[] refs = context.getBundleContext().getServiceReferences(IBreakpointRegistration.class.getName(), "(" + org.osgi.framework.Constants.SERVICE_ID + "=" + escapeFilterValue(id) + ")");
        if (refs != null && refs.length == 1) {
            ServiceReference ref = refs[0];
            IBreakpointRegistration bpReg = (IBreakpointRegistration) context.getBundleContext().getService(ref);
            if (bpReg == null) return;
            // With a location parameter only the matching location flips, then the registration is
            // enabled if any of its locations is still enabled: with A on and B off, toggling A
            // turns both off and disables the registration. A non-numeric location value throws
            // NumberFormatException.
            if (parameters.containsKey("location")) {
                Long locationId = Long.parseLong(parameters.get("location"));
                boolean enabled = false;
                for (ILocation location : bpReg.getLocations()) {
                    if (location.getId() == locationId) {
                        location.setEnabled(!location.isEnabled());
                    }
                    enabled |= location.isEnabled();
                }
                bpReg.setEnabledNoLocationsUpdate(enabled);
            } else {
                // Without a location parameter the whole registration is flipped.
                bpReg.setEnabled(!bpReg.isEnabled());
            }

        }
    }

    public void remove(String id) throws InvalidSyntaxException {
        // Same one-match lookup as toggleState; the matched registration is handed to the factory
        // for removal.
        ServiceReference[] refs = context.getBundleContext().getServiceReferences(IBreakpointRegistration.class.getName(), "(" + org.osgi.framework.Constants.SERVICE_ID + "=" + escapeFilterValue(id) + ")");
        if (refs != null && refs.length == 1) {
            ServiceReference ref = refs[0];
            IBreakpointRegistration bpReg = (IBreakpointRegistration) context.getBundleContext().getService(ref);
            if (bpReg != null) {
                factory.remove(bpReg);
            }
        }
    }

    /**
     * Escapes the characters that have a special meaning in an LDAP filter value.
     */
    private static String escapeFilterValue(String value) {
        if (value == null) {
            return null;
        }
        // Backslash is escaped first so the backslashes added for the other characters are not
        // doubled again: a*(b) becomes a\*\(b\). Null input returns null.
        return value.replace("\\", "\\\\").replace("*", "\\*").replace("(", "\\(").replace(")", "\\)");
    }

    public void enableRedefined() throws InvalidSyntaxException {
        // Delegates to the controller; this op uses no id.
        controller.rescanRedefinedBreakpoints();
    }


    protected String getPageUrlId() {
        return PAGE_URL;
    }

    protected String locationsToString(Collection<ILocation> bpLocations, long id) {
        // Builds the HTML for the state column. An empty collection reads "Pending...", with a why
        // link only when config is enabled.
        StringBuilder str = new StringBuilder();

        if (bpLocations.isEmpty()) {
            str.append("Pending...");
            if (config.isEnabled()) {
                str.append(" (<a class='jvmtilink' href='");
                str.append(Link.reactorCommand("debugLocations", "&id=" + id));
                str.append("'>why?</a>)");
            }
        } else {
            int installed = 0;
            int badState = 0;
            for (ILocation location : bpLocations) {
                // Only a location that is enabled but not installed counts as failed; disabled
                // locations are counted as installed. With three locations, one enabled and not
                // installed, the text is "Installed in 2 locations", a line break, "1 failed to
                // install", then the view link.
                if (location.isEnabled() && !location.isInstalled()) {
                    badState++;
                } else {
                    installed++;
                }
            }

            if (installed > 0) {
                str.append("Installed in ");
                str.append(installed);
                str.append(" location");
                if (installed > 1) {
                    str.append("s");
                }
            }

            if (badState > 0) {
                // The line break is added only after installed text, so if every location failed,
                // the failure text starts the string.
                if (str.length() > 0) {
                    str.append("<br>");
                }
                str.append("<font style='color: #FF2100;'><b>");
                str.append(badState);
                str.append(" failed to install");
                str.append("</b></font>");
            }
            str.append(" (<a class='jvmtilink' href='");
            str.append(Link.reactorCommand("debugLocations", "&id=" + id));
            str.append("'>view</a>)");
        }

        return str.toString();
    }

    public static String whereFrom(Class c) {
        // Returns the class file's resource URL as a string, or null when no loader, name or
        // resource is found; for java.lang.String the resource looked up is
        // "java/lang/String.class".
        ClassLoader loader = c.getClassLoader();
        if (loader == null) {
            // A null loader marks a class from the bootstrap loader; it is replaced by the topmost
            // ancestor of the system class loader, found by walking getParent until it returns
            // null.
            loader = ClassLoader.getSystemClassLoader();
            while (loader != null) {
                if (loader.getParent() == null) {
                    break;
                }
                loader = loader.getParent();
            }
        }

        if (loader == null) {
            return null;
        }
        // getCanonicalName is null for local and anonymous classes, so the binary name is used
        // then.
        String name = c.getCanonicalName();
        if (name == null) {
            name = c.getName();
        }
        if (name == null) {
            return null;
        }

        try {
            URL resource = loader.getResource(name.replace(".", "/") + ".class");
            if (resource == null) {
                return null;
            }
            return resource.toString();
        } catch (NullPointerException e) {
            return null;
        } catch (IllegalStateException e) {
            return null;
        }
    }

    /**
     * Order the Breakpoints by their trigger, and return these services in a Collection<BreakpointRegistrationService>
     *
     * @param context the Component Context to lookup the BundleContext from
     * @param refs    the references to the services
     * @return the BReakpoints ordered by their Trigger.
     */
    protected static final Collection<BreakpointRegistrationService> orderBreakpointRegistrationByTrigger(ComponentContext context, ServiceReference[] refs) {
        // Each reference is resolved with getService and paired with its registration, then the
        // list is sorted by trigger text.
        List<BreakpointRegistrationService> orderedList = new ArrayList<BreakpointRegistrationService>();

        if (refs != null) {
            for (ServiceReference ref : refs) {
                IBreakpointRegistration bpReg = (IBreakpointRegistration) context.getBundleContext().getService(ref);
                orderedList.add(new BreakpointRegistrationService(ref, bpReg));
            }
        }

        // Collections.sort is stable, so registrations whose triggers print the same keep the
        // order of refs.
        Collections.sort(orderedList, new BreakpointRegistrationServiceComparator());

        return orderedList;
    }

    /**
     * A simple wrapper for an IBreakpointRegistration and its ServiceReference<br>
     */
    protected static final class BreakpointRegistrationService {
        private final ServiceReference ref;

        private final IBreakpointRegistration reg;

        public BreakpointRegistrationService(ServiceReference ref, IBreakpointRegistration reg) {
            super();
            this.ref = ref;
            this.reg = reg;
        }

        /**
         * @return the ref
         */
        public ServiceReference getServiceReference() {
            return ref;
        }

        /**
         * @return the reg
         */
        public IBreakpointRegistration getBreakpointRegistration() {
            return reg;
        }
    }

    /**
     * Simple Comparator for BreakpointRegistrationServices, comparing their IBreakpointRegistration.getTrigger() to
     * each other.<br>
     */
    protected static class BreakpointRegistrationServiceComparator implements Comparator<BreakpointRegistrationService> {
        /**
         * Comparator, only comparing on the IBreakpoitnRegistration.getTrigger
         *
         * @see Comparator#compare(Object, Object)
         */
        public int compare(BreakpointRegistrationService l, BreakpointRegistrationService r) {
            // easiest part first
            if (l == r) {
                return 0;
            }

            ITrigger tl = l.getBreakpointRegistration().getTrigger();
            ITrigger tr = r.getBreakpointRegistration().getTrigger();

            // Plain lexical order of the two triggers' toString values; the identity check above
            // only skips this work when both arguments are the same wrapper.
            return tl.toString().compareTo(tr.toString());
        }
    }

    /**
     * Reported to the base page as the user level needed for this page.
     */
    protected String getRequiredUserLevel() {
        return "manager";
    }

    /**
     * Bind and unbind pairs for the six required services; each unbind clears its field only if
     * the departing service is the one held, so a late unbind does not erase a replacement.
     */
    protected void bindFactory(IBreakpointListenerFactory factory) {
        this.factory = factory;
    }

    protected void unbindFactory(IBreakpointListenerFactory factory) {
        if (this.factory == factory) {
            this.factory = null;
        }
    }

    protected void bindController(IController controller) {
        this.controller = controller;
    }

    protected void unbindController(IController controller) {
        if (this.controller == controller) {
            this.controller = null;
        }
    }

    protected void bindConfig(IJvmtiConfig config) {
        this.config = config;
    }

    protected void unbindConfig(IJvmtiConfig config) {
        if (this.config == config) {
            this.config = null;
        }
    }

    protected void bindEmailConfig(IEmailConfig emailConfig) {
        this.emailConfig = emailConfig;
    }

    protected void unbindEmailConfig(IEmailConfig config) {
        if (this.emailConfig == config) {
            this.emailConfig = null;
        }
    }

    protected void bindReactorConfig(IConfiguration reactorConfig) {
        this.reactorConfig = reactorConfig;
    }

    protected void unbindReactorConfig(IConfiguration configuration) {
        if (this.reactorConfig == configuration) {
            this.reactorConfig = null;
        }
    }

    protected void bindChecker(IInstallationChecker checker) {
        this.checker = checker;
    }

    protected void unbindChecker(IInstallationChecker checker) {
        if (this.checker == checker) {
            this.checker = null;
        }
    }

}
