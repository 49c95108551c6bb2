/*
 * Serves the pop-up form for creating or editing a breakpoint, and turns the posted form into a
 * registered breakpoint. doCommand sends each request to one of three paths: doCreate when a
 * create flag is present, doEdit when an edit flag is present, otherwise a blank or prefilled
 * dialog from showDialog. doEdit reads an existing registration's trigger and listener chain back
 * into the shared parameters map before calling showDialog, so the form opens prefilled. doCreate
 * checks the posted values, builds an ITrigger and a listener chain, and registers them with the
 * injected factory. If a registration already exists at the same location, doCreate shows a
 * confirmation page instead of registering.
 */
package com.valbevan.fusionreactor.plugin.jvmti.pages;

import com.valbevan.fusionreactor.plugin.jvmti.IBreakpointListener;
import com.valbevan.fusionreactor.plugin.jvmti.IBreakpointListenerFactory;
import com.valbevan.fusionreactor.plugin.jvmti.IBreakpointRegistration;
import com.valbevan.fusionreactor.plugin.jvmti.ITrigger;
import com.valbevan.fusionreactor.plugin.jvmti.api.JvmtiApi;
import com.valbevan.fusionreactor.plugin.jvmti.cf.CFConditionalBreakpoint;
import com.valbevan.fusionreactor.plugin.jvmti.conf.IEmailConfig;
import com.valbevan.fusionreactor.plugin.jvmti.email.EmailListener;
import com.valbevan.fusionreactor.plugin.jvmti.groovy.GroovyConditionalBreakpoint;
import com.valbevan.fusionreactor.plugin.jvmti.groovy.GroovyScriptRunner;
import com.valbevan.fusionreactor.plugin.jvmti.impl.BreakpointSampler;
import com.valbevan.fusionreactor.plugin.jvmti.impl.ConditionalBreakpoint;
import com.valbevan.fusionreactor.plugin.jvmti.impl.InteractiveBreakpoint;
import com.valbevan.fusionreactor.plugin.jvmti.impl.JVMTIComponent;
import com.valbevan.fusionreactor.plugin.jvmti.impl.RateLimitedBreakpoint;
import com.valbevan.fusionreactor.plugin.jvmti.impl.SetFieldListener;
import com.valbevan.fusionreactor.plugin.jvmti.impl.StandardUseModelListener;
import com.valbevan.fusionreactor.plugin.jvmti.log.Log;
import com.valbevan.fusionreactor.plugin.jvmti.pages.errors.IInstallationChecker;
import com.valbevan.fusionreactor.plugin.jvmti.scripts.IScriptInventory;
import com.valbevan.fusionreactor.plugin.jvmti.scripts.Script;
import com.valbevan.fusionreactor.plugin.jvmti.trigger.CFFunctionEntryTrigger;
import com.valbevan.fusionreactor.plugin.jvmti.trigger.ExceptionTrigger;
import com.valbevan.fusionreactor.plugin.jvmti.trigger.FieldTrigger;
import com.valbevan.fusionreactor.plugin.jvmti.trigger.LineTrigger;
import com.valbevan.fusionreactor.plugin.jvmti.trigger.MethodEntryTrigger;
import com.valbevan.fusionreactor.plugin.template.builder.page.PopUpPageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.form.FormSection;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.NumberField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.OptionsField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.SelectField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.TextField;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Activated as soon as all four mandatory references below are bound; configuration properties are
 * ignored.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class NewTriggerPage extends PageContributorImpl {

    /**
     * Returned by getPageUrlId and used to build the Confirm, Update and Back links, so every form
     * on this page posts back here.
     */
    public static final String PAGE_URL = "debugNewTrigger";

    /**
     * Registers and removes breakpoint registrations in doCreate; bound and cleared through
     * bindFactory and unbindFactory.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IBreakpointListenerFactory factory;

    /**
     * Supplies the scripts listed in the Script drop-down when script support is enabled.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IScriptInventory scriptInv;

    /**
     * Checked first on every request; a non-null error content replaces the whole page.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IInstallationChecker checker;

    /**
     * Only its enabled flag is read, to decide whether the dialog shows a warning that email
     * alerts are off.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IEmailConfig emailConfig;

    /**
     * Request parameter names; doCommand looks only at whether the key is present, not at its
     * value.
     */
    private static final String DO_EDIT = "edit";
    private static final String DO_CREATE = "create";
    private static final String DO_BACK = "back";

    /**
     * Form field names; their values are one of the HANDLER_TYPE_* and TRIGGER_TYPE_* strings
     * below, and doCreate compares against these strings exactly.
     */
    private static final String HANDLER = "handler";
    private static final String TRIGGER = "trigger";

    private static final String HANDLER_TYPE_SCRIPT = "script";
    private static final String HANDLER_TYPE_EMAIL = "email";
    private static final String HANDLER_TYPE_INTERACTIVE = "interactive";
    private static final String HANDLER_TYPE_SAMPLER = "sampler";
    private static final String HANDLER_TYPE_SET_FIELD = "setfield";
    private static final String TRIGGER_TYPE_FIELD = "field";
    private static final String TRIGGER_TYPE_LINE = "line";
    private static final String TRIGGER_TYPE_EXCEPTION = "exception";
    private static final String TRIGGER_TYPE_METHOD_ENTRY = "method_entry";
    private static final String TRIGGER_TYPE_CF_METHOD_ENTRY = "cf_method_entry";

    private static final String LINE_NUMBER = "line_no";
    private static final String LINE_FILENAME = "line_file";
    private static final String CONDITIONAL_STATEMENT = "condition_statement";

    private static final String INTERACTIVE_TIMEOUT = "interactive_timeout";
    private static final String EMAIL_THEN_INTERACTIVE = "email_interactive";

    private static final String EXCEPTION_DISABLE_MSG = "exception_disabled_msg";
    private static final String EXCEPTION_CLASSNAME = "exception_classname";
    private static final String EXCEPTION_ON = "exception_on";
    private static final String EXCEPTION_CATCH = "exception_catch";
    private static final String EXCEPTION_THROW = "exception_throw";
    private static final String EXCEPTION_BOTH = "exception_both";

    private static final String FIELD_NAME = "field_name";
    private static final String FIELD_EVENT = "field_event";
    private static final String FIELD_ACCESS = "field_access";
    private static final String FIELD_MODIFICATION = "field_modification";
    private static final String FIELD_BOTH = "field_both";
    private static final String FIELD_NEW_VALUE = "field_new_value";

    private static final String METHOD_NAME = "method_name";

    private static final String CF_FILENAME = "cf_filename";
    private static final String CF_FUNCTION_NAME = "cf_function_name";

    private static final String SCRIPT_FILENAME = "script_file";

    private static final String FIRE_COUNT = "fire_count";

    private static final String SINGLE_THREADED = "single_threaded";

    /**
     * ID holds the service id of the registration being edited; UPDATE_ID holds the id of a
     * clashing registration that the user agreed to replace on the duplicate confirmation page.
     */
    private static final String ID = "id";
    private static final String UPDATE_ID = "update_id";

    @Override
    protected void doCommand() throws Exception {
        try {
            // The installation check runs before any parameter handling, so nothing is registered
            // or removed while it reports an error.
            String error = checker.getErrorContent();
            if (error != null) {
                setPageString(error);
                return;
            }

            // Back from the duplicate confirmation drops the pending update id, so the next
            // Confirm checks for duplicates again instead of silently replacing the clashing
            // registration.
            if (parameters.containsKey("back")) {
                parameters.remove(UPDATE_ID);
            }

            // Create is tested before edit because the duplicate page's Back link can carry the
            // edit flag, and a create post must always win over it.
            if (parameters.containsKey(DO_CREATE)) {
                doCreate();
            } else if (parameters.containsKey(DO_EDIT)) {
                doEdit();
            } else {
                showDialog();
            }
        } catch (Exception e) {
            // Any failure in the three paths, such as a number that cannot be parsed or a rejected
            // class name, is logged and returned as a JSON error body with a 200 status, so the
            // pop-up can show the message.
            Log.logError("NewTriggerPage error", e);
            setPageString(ResponsePage.errorResponse(e.getMessage()).toJSONString(), "application/json", "200 OK");
        }
    }


    protected void doEdit() throws Exception {
        // A missing or non-numeric id throws here and ends as a JSON error through doCommand.
        String idString = parameters.get(ID);
        long id = Long.parseLong(idString);
        // Looks the registration up by its OSGi service id, e.g. id 42 builds the filter
        // (service.id=42).
        IBreakpointRegistration bpReg = getRegistrationByFilter("(service.id=" + id + ")");
        if (bpReg == null) {
            throw new IllegalStateException("Cannot find BreakpointRegistration " + id);
        }

        // Each trigger type writes its values under the same parameter names that doCreate reads,
        // so an unchanged resubmit rebuilds an equal trigger.
        ITrigger trigger = bpReg.getTrigger();
        if (trigger instanceof LineTrigger) {
            parameters.put(TRIGGER, TRIGGER_TYPE_LINE);
            LineTrigger lineTrigger = (LineTrigger) trigger;

            parameters.put(LINE_FILENAME, lineTrigger.getFilename());
            parameters.put(LINE_NUMBER, String.valueOf(lineTrigger.getLineNumber()));
        } else if (trigger instanceof ExceptionTrigger) {
            parameters.put(TRIGGER, TRIGGER_TYPE_EXCEPTION);

            ExceptionTrigger exceptionTrigger = (ExceptionTrigger) trigger;

            parameters.put(EXCEPTION_CLASSNAME, exceptionTrigger.getClassname());

            // Catch and throw both on gives both; catch only gives catch; anything without catch,
            // including neither, shows as throw.
            if (exceptionTrigger.isOnCatch()) {
                if (exceptionTrigger.isOnThrow()) {
                    parameters.put(EXCEPTION_ON, EXCEPTION_BOTH);
                } else {
                    parameters.put(EXCEPTION_ON, EXCEPTION_CATCH);
                }
            } else {
                parameters.put(EXCEPTION_ON, EXCEPTION_THROW);
            }
        } else if (trigger instanceof FieldTrigger) {
            parameters.put(TRIGGER, TRIGGER_TYPE_FIELD);

            FieldTrigger fieldTrigger = (FieldTrigger) trigger;
            // Joined with a dot so that doCreate's split at the last dot gives back the same
            // parts, e.g. java.lang.String plus value becomes java.lang.String.value and splits
            // back the same way.
            parameters.put(FIELD_NAME, fieldTrigger.getClassname() + "." + fieldTrigger.getFieldName());

            // Same mapping as exceptions: access plus modification gives both, access alone gives
            // access, otherwise modification.
            if (fieldTrigger.isOnAccess()) {
                if (fieldTrigger.isOnModification()) {
                    parameters.put(FIELD_EVENT, FIELD_BOTH);
                } else {
                    parameters.put(FIELD_EVENT, FIELD_ACCESS);
                }
            } else {
                parameters.put(FIELD_EVENT, FIELD_MODIFICATION);
            }
        } else if (trigger instanceof MethodEntryTrigger) {
            parameters.put(TRIGGER, TRIGGER_TYPE_METHOD_ENTRY);

            MethodEntryTrigger methodEntryTrigger = (MethodEntryTrigger) trigger;
            // Stored as class name, a dot and method name, which doCreate splits at the last dot.
            parameters.put(METHOD_NAME, methodEntryTrigger.getClassname() + "." + methodEntryTrigger.getMethodName());
        } else if (trigger instanceof CFFunctionEntryTrigger) {
            parameters.put(TRIGGER, TRIGGER_TYPE_CF_METHOD_ENTRY);
            CFFunctionEntryTrigger cfFunctionEntryTrigger = (CFFunctionEntryTrigger) trigger;
            parameters.put(CF_FILENAME, cfFunctionEntryTrigger.getFilename());
            parameters.put(CF_FUNCTION_NAME, cfFunctionEntryTrigger.getFunctionName());
        }

        // doCreate builds a chain of wrappers around one handler: a RateLimitedBreakpoint, then an
        // optional condition wrapper outermost. This loop peels wrappers in whatever order they
        // appear and stops at the first handler it recognises.
        IBreakpointListener listener = bpReg.getListener();

        boolean isRateLimited = false;

        // Each wrapper branch moves to its inner listener; each handler branch and the unknown
        // case set listener to null, so the loop always ends.
        while (listener != null) {
            if (listener instanceof RateLimitedBreakpoint) {
                RateLimitedBreakpoint rateLimited = (RateLimitedBreakpoint) listener;
                // The stored maximum count is shown as the fire count, e.g. a limit of 10 prefills
                // the 10 option.
                parameters.put(FIRE_COUNT, String.valueOf(rateLimited.getMaxCount()));
                listener = rateLimited.getInnerListener();
                isRateLimited = true;
            } else if (listener instanceof ConditionalBreakpoint) {
                ConditionalBreakpoint conditionalBreakpoint = (ConditionalBreakpoint) listener;
                // Only the condition text is read back; the trigger type decides again which
                // condition class doCreate builds.
                parameters.put(CONDITIONAL_STATEMENT, conditionalBreakpoint.getCondition());
                listener = conditionalBreakpoint.getInnerListener();
            } else if (listener instanceof InteractiveBreakpoint) {
                parameters.put(HANDLER, HANDLER_TYPE_INTERACTIVE);
                // A plain InteractiveBreakpoint has no timeout, which the form shows as Forever;
                // doCreate turns Forever back into an InteractiveBreakpoint.
                parameters.put(INTERACTIVE_TIMEOUT, "Forever");

                InteractiveBreakpoint ibp = (InteractiveBreakpoint) listener;
                parameters.put(SINGLE_THREADED, String.valueOf(ibp.isSingleThreaded()));
                listener = null;
            } else if (listener instanceof EmailListener) {
                parameters.put(HANDLER, HANDLER_TYPE_EMAIL);
                listener = null;
            } else if (listener instanceof BreakpointSampler) {
                parameters.put(HANDLER, HANDLER_TYPE_SAMPLER);
                listener = null;
            } else if (listener instanceof GroovyScriptRunner) {
                parameters.put(HANDLER, HANDLER_TYPE_SCRIPT);

                GroovyScriptRunner scriptListener = (GroovyScriptRunner) listener;
                long scriptId = scriptListener.getId();

                parameters.put(SCRIPT_FILENAME, String.valueOf(scriptId));
                listener = null;
            } else if (listener instanceof SetFieldListener) {
                parameters.put(HANDLER, HANDLER_TYPE_SET_FIELD);

                SetFieldListener setFieldListener = (SetFieldListener) listener;
                parameters.put(FIELD_NEW_VALUE, setFieldListener.getNewValue());
                listener = null;
            } else if (listener instanceof StandardUseModelListener) {
                // This combined listener is what doCreate builds for a timed interactive pause or
                // for email then pause, so its parts decide which handler the form shows.
                StandardUseModelListener stdListener = (StandardUseModelListener) listener;
                EmailListener emailListener = stdListener.getEmailListener();
                GroovyScriptRunner scriptListener = stdListener.getScriptListener();
                long timeOut = stdListener.getTimeout();
                // Email wins over interactive, and interactive over script; a negative timeout
                // with neither email nor script leaves the handler parameter unset, so the dialog
                // falls back to interactive.
                if (emailListener != null) {
                    parameters.put(HANDLER, HANDLER_TYPE_EMAIL);
                } else if (timeOut >= 0) {
                    parameters.put(HANDLER, HANDLER_TYPE_INTERACTIVE);
                } else if (scriptListener != null) {
                    parameters.put(HANDLER, HANDLER_TYPE_SCRIPT);
                }
                if (emailListener != null) {
                    parameters.put(EMAIL_THEN_INTERACTIVE, String.valueOf(emailListener.getGoInteractive()));
                }
                if (scriptListener != null) {
                    long scriptId = scriptListener.getId();
                    parameters.put(SCRIPT_FILENAME, String.valueOf(scriptId));
                }
                // Stored timeouts are milliseconds and the form works in seconds, e.g. 120000
                // becomes 120; zero means no limit and is shown as Forever, and a negative value
                // leaves the field at the dialog's default of 60.
                if (timeOut > 0) {
                    parameters.put(INTERACTIVE_TIMEOUT, String.valueOf(timeOut / 1000L));
                } else if (timeOut == 0) {
                    parameters.put(INTERACTIVE_TIMEOUT, "Forever");
                }
                parameters.put(SINGLE_THREADED, String.valueOf(stdListener.isSingleThreaded()));
                listener = null;
            } else {
                listener = null;
            }
        }

        // A chain with no rate limiter fires every time, shown as Always; doCreate registers no
        // rate limiter for Always.
        if (!isRateLimited) {
            parameters.put(FIRE_COUNT, "Always");
        }

        // The dialog reads the parameters filled in above; the edit flag is still present, so it
        // gets the edit title.
        showDialog();
    }

    protected void showDialog() throws Exception {
        // Set only when editing or after a Back from the duplicate page; it becomes a hidden field
        // so doCreate knows which registration to replace.
        String id = parameters.get(ID);

        // The same builder serves both cases; only the title depends on the edit flag.
        String title = NewTriggerPage.this.parameters.containsKey(DO_EDIT) ? "Edit Breakpoint Trigger Location/Action" : "New Breakpoint Trigger Location/Action";
        PopUpPageBuilder builder = new PopUpPageBuilder("newtrigger_pop", title);
        builder.addJsSource(buildBundleResourceLink("/js/jvmti.js"));

        FormSectionBuilder formSectionBuilder = builder.addFormSection("newtrigger_form", "");
        formSectionBuilder.setShowHeader(false);
        formSectionBuilder.addHeader(title);

        // All trigger and handler fields are added on every render; doCreate reads only the ones
        // that match the selected trigger and handler values.
        Map triggerTypes = new HashMap();
        triggerTypes.put(TRIGGER_TYPE_LINE, "Source File / Line Number");
        triggerTypes.put("exception", "Exception Caught / Thrown");
        triggerTypes.put(TRIGGER_TYPE_FIELD, "Field Access / Modification");
        triggerTypes.put("method_entry", "Java Method Entry");
        triggerTypes.put("cf_method_entry", "ColdFusion Function Entry");
        // The default is the line trigger when no trigger parameter is present, as on a fresh
        // dialog.
        SelectField triggerSelectField = formSectionBuilder.addDropDownSelector(TRIGGER, "Breakpoint Trigger Location", "Select what type of breakpoint trigger you would like to use to fire a breakpoint event.", triggerTypes, getParameter(TRIGGER, "line"));
        triggerSelectField.setEventFunction("jvmtiTriggerEvent");

        TextField filenameTextField = formSectionBuilder.addTextField(LINE_FILENAME, "Source Code Filename", "Enter the Source Code Filename.<br/>\n  In most cases this is just the source filename (excluding package or parent directories): <br/>\n  E.g.\n  <ul>\n    <li>String.java</li>\n    <li>ArrayList.java</li>\n    <li>main.cfm</li>\n    <li>index.jsp</li>\n    <li>test.groovy\n  </ul>\n  Additionally some CFML servers support more exact matching.<br/>\n  <b>ColdFusion</b> uses the absolute path of the file on the server or where the files were compiled. <br/> E.g. '/opt/coldfusion10/cfusion/wwwroot/CFIDE/main.cfm' <br/>\n  <b>Lucee</b> uses the relative path name from the application root directory.<br/> E.g. if the application page is 'MyApplication/directory2/subdirectory/index.cfm' then breakpoints can be configured using '/directory2/subdirectory/index.cfm'\"", getParameter(LINE_FILENAME, ""));
        filenameTextField.setAutoCompleteUrl(Link.reactorCommand("debugRestFilename"));
        filenameTextField.addKnownValidation(IControl.Validation.isRequired);

        TextField lineNumberField = formSectionBuilder.addNumberField(LINE_NUMBER, "Source Line Number", "Enter the line number where the breakpoint should trigger.", getParameter(LINE_NUMBER, "1"), true, NumberField.NumberFieldType.POSITIVE_INTEGER);
        lineNumberField.addKnownValidation(IControl.Validation.isNotZero);


        // When exception events are unavailable, no class name or fire-on fields are added, only a
        // message.
        if (JvmtiApi.isExceptionsEnabled()) {
            TextField exceptionClassnameField = formSectionBuilder.addTextField(EXCEPTION_CLASSNAME, "Exception Class name", "Enter the exception class name which you would like to trigger the breakpoint to fire.", getParameter(EXCEPTION_CLASSNAME, ""));
            exceptionClassnameField.addKnownValidation(IControl.Validation.isRequired);
            Map exceptionType = new HashMap();
            exceptionType.put(EXCEPTION_CATCH, "Catch");
            exceptionType.put(EXCEPTION_THROW, "Throw");
            exceptionType.put(EXCEPTION_BOTH, "Both Catch + Throw");
            formSectionBuilder.addDropDownSelector(EXCEPTION_ON, "Fire On", "When should the alert be triggered", exceptionType, getParameter(EXCEPTION_ON, EXCEPTION_THROW));
        } else {
            formSectionBuilder.addDescriptionField(UIMessages.getExceptionsDisableMessage(), EXCEPTION_DISABLE_MSG + " alert alert-error left");
        }

        TextField methodNameField = formSectionBuilder.addTextField(METHOD_NAME, "Method name", "The class name and method name. E.g. java.lang.String.toLowerCase", getParameter(METHOD_NAME, ""));
        methodNameField.addKnownValidation(IControl.Validation.isRequired);

        TextField fieldNameField = formSectionBuilder.addTextField(FIELD_NAME, "Field", "Classname and field name describing the field to monitor. E.g. java.lang.String.value", getParameter(FIELD_NAME, ""));
        fieldNameField.addKnownValidation(IControl.Validation.isRequired);
        Map fieldType = new HashMap();
        fieldType.put(FIELD_MODIFICATION, "Field Modification");
        fieldType.put(FIELD_ACCESS, "Field Access");
        fieldType.put(FIELD_MODIFICATION, "Modification");
        fieldType.put(FIELD_BOTH, "Both Field Access and Field Modification");
        formSectionBuilder.addDropDownSelector(FIELD_EVENT, "Fire On", "When should the alert be triggered", fieldType, getParameter(FIELD_EVENT, FIELD_MODIFICATION));

        TextField cfFilenameField = formSectionBuilder.addTextField(CF_FILENAME, "ColdFusion Source Filename", "The absolute path to the ColdFusion file where the cffunction is defined.", getParameter(CF_FILENAME, ""));
        cfFilenameField.setAutoCompleteUrl(Link.reactorCommand("autocompleteFilename"));
        cfFilenameField.addKnownValidation(IControl.Validation.isRequired);

        TextField cfFunctionNameField = formSectionBuilder.addTextField(CF_FUNCTION_NAME, "cffunction name", "The name of the cffunction to monitor.", getParameter(CF_FUNCTION_NAME, ""));
        cfFunctionNameField.addKnownValidation(IControl.Validation.isRequired);

        // Left empty for no condition; doCreate treats text that is only whitespace as empty too.
        formSectionBuilder.addTextField(CONDITIONAL_STATEMENT, "\"Trigger On\" Condition", "The conditional statement which must be 'true', not null or !=0 in order for the breakpoint trigger to fire.", getParameter(CONDITIONAL_STATEMENT, ""));

        // Keys are the values posted back; doCreate wraps the handler in a rate limiter for any
        // numeric value and for nothing else.
        Map fireCount = new HashMap();
        fireCount.put("1", "1");
        fireCount.put("10", "10");
        fireCount.put("20", "20");
        fireCount.put("Always", "Always");

        // Sorting is off so the options keep the map's own iteration order instead of being sorted
        // by the builder; the default of 1 makes a new breakpoint fire once.
        OptionsField fireCountOptionsField = new OptionsField(FIRE_COUNT, "Trigger Fire Count", fireCount, getParameter(FIRE_COUNT, "1"), "How many times to fire this breakpoint before it becomes disabled.");
        fireCountOptionsField.setSort(false);
        fireCountOptionsField.addValidation("isJvmtiFireCount");
        formSectionBuilder.getSection().addField(fireCountOptionsField);

        // A warning only; the email handler can still be chosen while alerts are disabled.
        if (!emailConfig.isEnabled()) {
            formSectionBuilder.addDescriptionField("You have email alerts disabled, an email won't be generated if the action is selected.<br>If you wish, you can enable alerts in the <a href='" + Link.reactorTocCommand("pluginConfig", "&id=fr-jvmti-lib", "debug") + "'>Debug Settings</a>", " alert alert-warn center");
        }

        // The keys must match the HANDLER_TYPE_* strings doCreate compares against, or doCreate
        // throws an unknown handler error.
        Map handlerTypes = new HashMap();
        handlerTypes.put(HANDLER_TYPE_SAMPLER, "Sampler Graph - Capture Event Data");
        handlerTypes.put(HANDLER_TYPE_INTERACTIVE, "Enable Interactive Debugger - Pause Thread");
        handlerTypes.put(HANDLER_TYPE_EMAIL, "Generate Email Stack/Variable Event");
        // The script option is offered only when script support is on; the Script selector below
        // follows the same flag.
        if (JVMTIComponent.SCRIPT_SUPPORT_ENABLED) {
            handlerTypes.put(HANDLER_TYPE_SCRIPT, "Script Execution at Runtime (Groovy)");
        }
        handlerTypes.put(HANDLER_TYPE_SET_FIELD, "Set a Field Value");

        SelectField handlerSelectField = formSectionBuilder.addDropDownSelector(HANDLER, "Breakpoint Trigger Action", "Determines what happens when the breakpoint trigger is fired.<br>Enable Interactive Debugger - Pause Thread: full step debugger where the thread is paused when the trigger occurs.<br>Generate Email Stack/Variable Event: Contains stack trace stack context at point of trigger fired including local variables.<br>Sampler Graph - Capture Event Data: Graph showing when the trigger was fired over time.<br>Script Execution at Runtime (Groovy): Groovy script which is to be executed on Trigger fire.", handlerTypes, getParameter(HANDLER, HANDLER_TYPE_INTERACTIVE));
        handlerSelectField.setEventFunction("jvmtiHandlerEvent");

        // Read by doCreate only for the email handler, where enabled means email first and then
        // pause the thread.
        SelectField pauseSelectField = formSectionBuilder.addBooleanSelector(EMAIL_THEN_INTERACTIVE, "Thread Pause", "When enabled the thread will pause and wait for user interaction.", "Enabled", "Disabled", Boolean.parseBoolean(getParameter(EMAIL_THEN_INTERACTIVE, "false")));
        pauseSelectField.setEventFunction("jvmtiPauseEvent");

        Map timeoutMap = new HashMap();
        timeoutMap.put("30", "30");
        timeoutMap.put("60", "60");
        timeoutMap.put("120", "120");
        timeoutMap.put("300", "300");
        timeoutMap.put("Forever", "Forever");

        // Seconds; doCreate multiplies by 1000, and Forever, empty or 0 mean an untimed pause.
        OptionsField timeoutOptionsField = new OptionsField(INTERACTIVE_TIMEOUT, "Thread Pause Time (in seconds)", timeoutMap, getParameter(INTERACTIVE_TIMEOUT, "60"), "Time to pause the thread, in seconds, before continuing.");
        timeoutOptionsField.setSort(false);
        timeoutOptionsField.addValidation("isJvmtiPauseTime");
        formSectionBuilder.getSection().addField(timeoutOptionsField);

        // Passed straight to the interactive and combined listeners as their single-threaded flag.
        formSectionBuilder.addBooleanSelector(SINGLE_THREADED, "Thread Pause Execution", "Select if this interactive handler should pause a maximum of one thread at once or each thread that reaches the breakpoint.", "Only on one thread at a time", "On every thread that fires the breakpoint", Boolean.parseBoolean(getParameter(SINGLE_THREADED, "false")));

        formSectionBuilder.addTextField(FIELD_NEW_VALUE, "New Field Value", "The new value to set the field to", getParameter(FIELD_NEW_VALUE, ""));

        if (JVMTIComponent.SCRIPT_SUPPORT_ENABLED) {
            // -1 is the id of the None entry, so a fresh dialog selects None.
            String currentId = getParameter(SCRIPT_FILENAME, "-1");
            boolean found = false;

            Map scriptMap = new HashMap();
            for (Script script : scriptInv.list()) {
                String thisId = String.valueOf(script.getId());
                scriptMap.put(thisId, script.getName());

                if (thisId.equals(currentId))
                    found = true;
            }

            // None is always offered, and a stored script id that is no longer in the inventory
            // falls back to it, so the selector never points at a missing script.
            scriptMap.put(String.valueOf(-1), "None");
            formSectionBuilder.addDropDownSelector(SCRIPT_FILENAME, "Script", "Script to run.", scriptMap, found ? currentId : "-1");
        }

        // Only an existing id is carried forward; without it doCreate treats the post as a new
        // breakpoint.
        if (id != null && !id.isEmpty()) {
            formSectionBuilder.addHiddenTextField(ID, id);
        }

        IControl add = builder.addBottomButton("confirm_btn", "Confirm", "");
        // Confirm posts the whole form back with the create flag, which doCommand sends to
        // doCreate.
        add.setEventFunction("jvmtiSubmitForm", new String[]{Link.reactorCommand(getPageUrlId(), "&create")});


        setPageString(builder.toJSONString());
    }

    /**
     * Returns the default only when the parameter is absent; a present but empty value is returned
     * as it is.
     */
    protected String getParameter(String keyName, String defaultValue) {
        String value = parameters.get(keyName);
        if (value != null)
            return value;
        return defaultValue;
    }

    /**
     * Echoes every current form value back as hidden fields and adds the clashing registration's
     * id as UPDATE_ID. Update then reposts to doCreate, where that id passes the duplicate check
     * and the old registration is removed before the new one is registered. Back reposts without
     * the create flag.
     */
    protected void showConfirmForDuplicate(long existingId) throws Exception {

        PopUpPageBuilder builder = new PopUpPageBuilder("confirmdup_pop", "New Breakpoint");
        builder.addJsSource(buildBundleResourceLink("/js/jvmti.js"));

        builder.hideClose();

        builder.addTextSection("A breakpoint is already configured at this location.<br>Do you want to update the existing breakpoint?", " center alert alert-info");

        FormSectionBuilder formSectionBuilder = builder.addFormSection("confirmdup_form", "");
        formSectionBuilder.setShowHeader(false);
        formSectionBuilder.addHeader("New Breakpoint");

        // Read before the flags are removed below, because the Back link must restore edit mode.
        boolean isEdit = parameters.containsKey(DO_EDIT);

        // These keys are dropped so the hidden fields do not repost the create, edit and update
        // flags; each button adds back only the flag it needs.
        parameters.remove("p");
        parameters.remove(DO_CREATE);
        parameters.remove("update");
        parameters.remove(DO_EDIT);

        // Includes ID when editing, so an update can remove both the edited registration and the
        // clashing one.
        for (Object keyObject : parameters.keySet()) {
            String key = (String) keyObject;
            String value = parameters.get(keyObject);

            formSectionBuilder.addHiddenTextField(key, value);
        }

        // doCreate compares this with the id found by its duplicate filter; equal ids let the
        // create go ahead.
        formSectionBuilder.addHiddenTextField(UPDATE_ID, String.valueOf(existingId));


        IControl replace = builder.addBottomButton("update_btn", "Update", "");
        replace.setEventFunction("jvmtiSubmitForm", new String[]{Link.reactorCommand(getPageUrlId(), "&create")});

        IControl back = builder.addBottomButton("back_btn", "Back", "");
        // With edit set, Back goes to doEdit, which reloads the trigger and handler from the
        // registration with the id parameter; otherwise it goes to showDialog with the posted
        // values, minus the update id.
        back.setEventFunction("jvmtiSubmitForm", new String[]{Link.reactorCommand(getPageUrlId(), "&back" + (isEdit ? ("&" + DO_EDIT) : ""))});

        setPageString(builder.toJSONString());
    }

    /**
     * Builds the trigger from the selected trigger type, stops at the duplicate confirmation when
     * another registration already uses that location, then builds the handler, wraps it in any
     * rate limit and condition, removes any replaced registrations and registers the result. It
     * ends by redirecting to the debugger page.
     */
    protected void doCreate() throws Exception {
        String idString = parameters.get(ID);
        String updateIdString = parameters.get(UPDATE_ID);
        String trigger = parameters.get(TRIGGER);
        String handler = parameters.get(HANDLER);


        // -1 means there is no edited registration and no confirmed update; it also equals the -1
        // that the lookup returns when nothing matches.
        int id = -1;

        if (idString != null) {
            id = Integer.parseInt(idString);
        }

        int updateId = -1;
        if (updateIdString != null) {
            updateId = Integer.parseInt(updateIdString);
        }

        ITrigger iTrigger;

        // Each branch first looks for an existing registration with the same trigger class and key
        // values. It goes ahead when none exists, when the match is the registration being edited,
        // or when it is the one the user agreed to update.
        if (trigger.equals(TRIGGER_TYPE_LINE)) {

            String file = parameters.get(LINE_FILENAME);
            String lineno = parameters.get(LINE_NUMBER);

            // Values are escaped so that characters like parentheses in a file name cannot change
            // the filter's structure.
            long existingId = getRegistrationIdByFilter("(&(trigger=" + LineTrigger.class.getName() + ")(" + "filename" + "=" + escapeFilterValue(file) + ")(" + "linenumber" + "=" + escapeFilterValue(lineno) + "))");
            if (existingId == id || existingId == updateId) {
                iTrigger = new LineTrigger(file, Integer.parseInt(lineno));
            } else {
                showConfirmForDuplicate(existingId);
                return;
            }
        } else if (trigger.equals("exception")) {

            String classname = parameters.get(EXCEPTION_CLASSNAME);
            // Rejected before the duplicate lookup, so the user sees the error rather than a
            // confirmation.
            if (classname.length() == 0) {
                throw new IllegalArgumentException("classname is empty");
            }
            if (!isFullyQualifiedClassname(classname)) {
                throw new IllegalArgumentException(classname + " is not a valid java class name");
            }

            // Only the class name is matched, so a catch-only and a throw-only trigger for the
            // same class count as duplicates.
            long existingId = getRegistrationIdByFilter("(&(trigger=" + ExceptionTrigger.class.getName() + ")(" + "classname" + "=" + escapeFilterValue(classname) + "))");
            if (existingId == id || existingId == updateId) {

                String fireOn = parameters.get(EXCEPTION_ON);

                // Example: exception_both sets both flags, and exception_catch sets only onCatch.
                boolean onCatch = fireOn.equals(EXCEPTION_BOTH) || fireOn.equals(EXCEPTION_CATCH);
                boolean onThrow = fireOn.equals(EXCEPTION_BOTH) || fireOn.equals(EXCEPTION_THROW);

                iTrigger = new ExceptionTrigger(classname, onCatch, onThrow);
            } else {
                showConfirmForDuplicate(existingId);
                return;
            }


        } else if (trigger.equals(TRIGGER_TYPE_FIELD)) {

            String classnameAndField = parameters.get(FIELD_NAME);

            String fireOn = parameters.get(FIELD_EVENT);

            boolean onAccess = fireOn.equals(FIELD_BOTH) || fireOn.equals(FIELD_ACCESS);
            boolean onModification = fireOn.equals(FIELD_BOTH) || fireOn.equals(FIELD_MODIFICATION);

            // The split is at the last dot, so java.lang.String.value gives class java.lang.String
            // and field value; an entry with no dot is rejected.
            int idx = classnameAndField.lastIndexOf('.');
            if (idx == -1) {
                throw new IllegalArgumentException(classnameAndField + " is not a valid classname + field");
            }
            if (idx == classnameAndField.length()) {
                throw new IllegalArgumentException(classnameAndField + " is not a valid classname + field");
            }

            // Both halves are checked after the split: the class with the dotted-name rule, the
            // field as a plain identifier.
            String classname = classnameAndField.substring(0, idx);
            String fieldName = classnameAndField.substring(idx + 1);

            if (classname.length() == 0) {
                throw new IllegalArgumentException("classname is empty");
            }
            if (!isFullyQualifiedClassname(classname)) {
                throw new IllegalArgumentException(classname + " is not a valid java class name");
            }

            if (fieldName.length() == 0) {
                throw new IllegalArgumentException("fieldName is empty");
            }
            if (!isValidJavaIdentifier(fieldName)) {
                throw new IllegalArgumentException(fieldName + " is not a valid java identifier");
            }

            // Matched on class and field only, so a change to the access or modification flags
            // alone still counts as the same location.
            long existingId = getRegistrationIdByFilter("(&(trigger=" + FieldTrigger.class.getName() + ")(" + "classname" + "=" + escapeFilterValue(classname) + ")(" + "fieldname" + "=" + escapeFilterValue(fieldName) + "))");
            if (existingId == id || existingId == updateId) {
                iTrigger = new FieldTrigger(classname, fieldName, onAccess, onModification);
            } else {
                showConfirmForDuplicate(existingId);
                return;
            }

        } else if (trigger.equals(TRIGGER_TYPE_METHOD_ENTRY)) {

            // Example: java.lang.String.toLowerCase has its last dot at index 16, giving class
            // java.lang.String and method toLowerCase.
            String classnameAndMethod = parameters.get(METHOD_NAME);

            int idx = classnameAndMethod.lastIndexOf('.');
            if (idx == -1) {
                throw new IllegalArgumentException(classnameAndMethod + " is not a valid classname + method");
            }
            if (idx == classnameAndMethod.length()) {
                throw new IllegalArgumentException(classnameAndMethod + " is not a valid classname + method");
            }

            String classname = classnameAndMethod.substring(0, idx);
            String methodName = classnameAndMethod.substring(idx + 1);

            if (classname.length() == 0) {
                throw new IllegalArgumentException("classname is empty");
            }
            if (!isFullyQualifiedClassname(classname)) {
                throw new IllegalArgumentException(classname + " is not a valid java class name");
            }
            if (methodName.length() == 0) {
                throw new IllegalArgumentException("methodName is empty");
            }
            // The constructor name <init> is accepted as is, because its angle brackets would fail
            // the identifier check.
            if (!methodName.equals("<init>")) {
                if (!isValidJavaIdentifier(methodName)) {
                    throw new IllegalArgumentException(methodName + " is not a valid java identifier");
                }
            }

            long existingId = getRegistrationIdByFilter("(&(trigger=" + MethodEntryTrigger.class.getName() + ")(" + "classname" + "=" + escapeFilterValue(classname) + ")(" + "methodname" + "=" + escapeFilterValue(methodName) + "))");
            if (existingId == id || existingId == updateId) {
                iTrigger = new MethodEntryTrigger(classname, methodName);
            } else {
                showConfirmForDuplicate(existingId);
                return;
            }

        } else if (trigger.equals(TRIGGER_TYPE_CF_METHOD_ENTRY)) {

            String filename = parameters.get(CF_FILENAME);
            String function = parameters.get(CF_FUNCTION_NAME);

            // Only emptiness is checked here; the file name and function name are not validated as
            // Java names.
            if (filename.length() == 0) {
                throw new IllegalArgumentException("filename is empty");
            }
            if (function.length() == 0) {
                throw new IllegalArgumentException("function is empty");
            }

            // Matched under the methodname key, the same key the Java method entry filter uses.
            long existingId = getRegistrationIdByFilter("(&(trigger=" + CFFunctionEntryTrigger.class.getName() + ")(" + "filename" + "=" + escapeFilterValue(filename) + ")(" + "methodname" + "=" + escapeFilterValue(function) + "))");
            if (existingId == id || existingId == updateId) {
                iTrigger = new CFFunctionEntryTrigger(filename, function);
            } else {
                showConfirmForDuplicate(existingId);
                return;
            }

        } else {
            throw new IllegalStateException(trigger + " not available");
        }

        // An absent script parameter, as when script support is off, becomes -1, the same value as
        // the None option.
        String script = parameters.get(SCRIPT_FILENAME);
        long scriptId = script == null ? -1L : Long.parseLong(script);


        // The same timeout field serves both the interactive handler and email followed by a
        // pause.
        String interactiveTimeout = parameters.get(INTERACTIVE_TIMEOUT);

        IBreakpointListener listener = null;

        // The handler is built before any wrapping, so it is always the innermost listener in the
        // chain.
        if (handler.equals(HANDLER_TYPE_SAMPLER)) {
            listener = new BreakpointSampler(iTrigger);
        } else if (handler.equals(HANDLER_TYPE_INTERACTIVE)) {

            boolean singleThreaded = Boolean.parseBoolean(parameters.get(SINGLE_THREADED));

            // pure interactive
            if (interactiveTimeout.equals("Forever") || interactiveTimeout.isEmpty() || interactiveTimeout.equals("0")) {
                listener = new InteractiveBreakpoint(singleThreaded);
            } else {
                // The form gives seconds and the listener takes milliseconds, e.g. 60 becomes
                // 60000.
                int timeout = Integer.parseInt(interactiveTimeout);
                listener = new StandardUseModelListener(false, true, timeout * 1000, scriptId, singleThreaded);
            }
        } else if (handler.equals(HANDLER_TYPE_SCRIPT)) {
            // With None selected the id is -1, so listener stays null; the block below is then
            // skipped entirely, nothing is removed or registered, and the page still redirects.
            if (scriptId > 0) {
                listener = new GroovyScriptRunner(scriptId);
            }
        } else if (handler.equals(HANDLER_TYPE_EMAIL)) {

            boolean singleThreaded = Boolean.parseBoolean(parameters.get(SINGLE_THREADED));
            boolean emailThenInteractive = Boolean.parseBoolean(parameters.get(EMAIL_THEN_INTERACTIVE));

            // Email with a pause uses the combined listener with its email flag on, where 0 means
            // an untimed pause; email without a pause uses a plain EmailListener.
            if (emailThenInteractive) {
                // pause without a timeout
                if (interactiveTimeout.equals("Forever") || interactiveTimeout.isEmpty() || interactiveTimeout.equals("0")) {
                    listener = new StandardUseModelListener(true, emailThenInteractive, 0, scriptId, singleThreaded);
                } else {
                    int timeout = Integer.parseInt(interactiveTimeout);
                    listener = new StandardUseModelListener(true, emailThenInteractive, timeout * 1000, scriptId, singleThreaded);
                }
            } else {
                listener = new EmailListener(emailThenInteractive);
            }
        } else if (handler.equals(HANDLER_TYPE_SET_FIELD)) {
            String newValue = parameters.get(FIELD_NEW_VALUE);
            listener = new SetFieldListener(newValue);
        } else {
            throw new IllegalArgumentException(handler + " is unknown");
        }

        // Any replacement happens only here, after the trigger and handler have been built
        // successfully.
        if (listener != null) {

            String fireCountString = parameters.get(FIRE_COUNT);

            // Example: 10 wraps the handler so it fires at most ten times; Always or an empty
            // value leaves it unwrapped.
            if (!fireCountString.equals("Always") && !fireCountString.isEmpty()) {
                long fireCount = Long.parseLong(fireCountString);
                listener = new RateLimitedBreakpoint(listener, fireCount);
            }

            // an edit!
            if (id != -1) {
                // Removed by service id; when an edit also confirms an update, both the edited and
                // the clashing registration are removed below.
                IBreakpointRegistration oldReg = getRegistrationByFilter("(service.id=" + id + ")");

                factory.remove(oldReg);
            }

            // an update?
            if (updateId != -1) {
                IBreakpointRegistration oldReg = getRegistrationByFilter("(service.id=" + updateId + ")");
                factory.remove(oldReg);
            }

            // Whitespace is stripped only for the emptiness test; the condition is stored exactly
            // as typed.
            String preCondition = parameters.get(CONDITIONAL_STATEMENT);
            if (preCondition.replaceAll("\\s+", "").length() > 0) {

                // Line triggers in .cfc or .cfm files and ColdFusion function entries get a
                // ColdFusion condition; every other trigger gets a Groovy condition.
                if (iTrigger instanceof LineTrigger) {
                    LineTrigger line = (LineTrigger) iTrigger;

                    String filename = line.getFilename();
                    if (filename.endsWith(".cfc") || filename.endsWith(".cfm")) {
                        factory.register(iTrigger, new CFConditionalBreakpoint(listener, preCondition), true);
                    } else {
                        factory.register(iTrigger, new GroovyConditionalBreakpoint(listener, preCondition), true);
                    }
                } else if (iTrigger instanceof CFFunctionEntryTrigger) {
                    factory.register(iTrigger, new CFConditionalBreakpoint(listener, preCondition), true);
                } else {
                    factory.register(iTrigger, new GroovyConditionalBreakpoint(listener, preCondition), true);
                }
            } else {
                // Without a condition the rate-limited or bare handler is registered directly.
                factory.register(iTrigger, listener, true);
            }
        }

        // Reached after a successful registration and also when the script handler had no script
        // and nothing was registered.
        setPageString(Link.redirectCommand(Link.reactorCommand("debugDebugger")));
    }

    @Override
    protected String getPageUrlId() {
        return PAGE_URL;
    }

    /**
     * Returns the service object of the first matching registration, or null when the filter
     * matches nothing; it throws when the filter text is not valid syntax.
     */
    protected IBreakpointRegistration getRegistrationByFilter(String filter) throws InvalidSyntaxException {
        ServiceReference[] refs = context.getBundleContext().getServiceReferences(IBreakpointRegistration.class.getName(), filter);

        if (refs != null && refs.length > 0) {

            ServiceReference ref = refs[0];
            Long id = (Long) ref.getProperty("service.id");
            return (IBreakpointRegistration) context.getBundleContext().getService(ref);
        }
        return null;
    }

    /**
     * Returns the service.id of the first match, or -1 when nothing matches, which doCreate's
     * duplicate test depends on.
     */
    protected long getRegistrationIdByFilter(String filter) throws InvalidSyntaxException {
        ServiceReference[] refs = context.getBundleContext().getServiceReferences(IBreakpointRegistration.class.getName(), filter);

        if (refs != null && refs.length > 0) {

            ServiceReference ref = refs[0];
            return (Long) ref.getProperty("service.id");
        }
        return -1L;
    }

    // Escapes characters that have a special meaning in an OSGi filter value.
    private static String escapeFilterValue(String value) {
        // Example: a(b)*c becomes a\(b\)\*c, so the value is matched literally instead of as a
        // wildcard or nested filter; null passes through as null.
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '\\' || ch == '*' || ch == '(' || ch == ')') {
                escaped.append('\\');
            }
            escaped.append(ch);
        }
        return escaped.toString();
    }

    /**
     * Checks that each dot-separated part is a non-empty Java identifier, allowing
     * identifier-ignorable characters at any position. Example: java.lang.String passes, while
     * a..b fails on its empty middle part.
     */
    public static boolean isFullyQualifiedClassname(String classname) {

        if (classname == null) {
            return false;
        }

        // A string made only of dots splits into zero parts and is rejected here; an empty string
        // gives one empty part, which fails the first-character test below.
        String[] parts = classname.split("[\\.]");
        if (parts.length == 0) {
            return false;
        }

        for (String part : parts) {
            CharacterIterator iter = new StringCharacterIterator(part);

            char c = iter.first();
            if (c == CharacterIterator.DONE) {
                return false;
            }

            // Ignorable characters are allowed even as the first character of a part, unlike the
            // plain identifier check below.
            if (!Character.isJavaIdentifierStart(c) && !Character.isIdentifierIgnorable(c)) {
                return false;
            }

            for (c = iter.next(); c != CharacterIterator.DONE; c = iter.next()) {
                if (!Character.isJavaIdentifierPart(c) && !Character.isIdentifierIgnorable(c)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True only when the first character can start a Java identifier and every later one can be
     * part of one; null and empty give false. Example: value passes, 1value fails on its first
     * character.
     */
    public static final boolean isValidJavaIdentifier(String s) {

        if (s == null || s.length() == 0) {
            return false;
        }

        char[] c = s.toCharArray();
        // The empty case was excluded above, so c[0] always exists here.
        if (!Character.isJavaIdentifierStart(c[0])) {
            return false;
        }

        for (int i = 1; i < c.length; i++) {
            if (!Character.isJavaIdentifierPart(c[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected String getRequiredUserLevel() {
        // Opening or posting this page requires the manager level.
        return "manager";
    }

    /**
     * Bind and unbind methods for the four references; each unbind clears the field only when it
     * still holds the instance being unbound, so a replacement bound first is not lost.
     */
    protected void bindFactory(IBreakpointListenerFactory factory) {
        this.factory = factory;
    }

    protected void unbindFactory(IBreakpointListenerFactory factory) {
        if (this.factory == factory) {
            this.factory = null;
        }
    }

    protected void bindScriptInv(IScriptInventory scriptInv) {
        this.scriptInv = scriptInv;
    }

    protected void unbindScriptInv(IScriptInventory inventory) {
        if (this.scriptInv == inventory) {
            this.scriptInv = null;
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

    protected void bindEmailConfig(IEmailConfig emailConfig) {
        this.emailConfig = emailConfig;
    }

    protected void unbindEmailConfig(IEmailConfig config) {
        if (this.emailConfig == config) {
            this.emailConfig = null;
        }
    }
}
