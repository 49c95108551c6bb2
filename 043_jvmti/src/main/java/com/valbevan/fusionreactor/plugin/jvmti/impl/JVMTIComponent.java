/*
 * An OSGi declarative-services component that wires a native JVMTI debugging layer into the host
 * UI and its settings. The component publishes the Debug and Memory menu sections. It builds the
 * settings form from the injected configuration services and writes submitted values back into
 * those same services. It also pushes max-step-duration changes from the event bus into JvmtiApi.
 * The config services arrive through the bind/unbind pairs at the bottom. activate must run before
 * getTocContributions, because activate captures the bundle symbolic name that the Settings link
 * carries. The form builder and configure share the private key constants, so each field name must
 * match its map lookup.
 */
package com.valbevan.fusionreactor.plugin.jvmti.impl;

import com.valbevan.fusionreactor.capi.ux.toc.IVisibilityAuthority;
import com.valbevan.fusionreactor.capi.ux.toc.TOCElement;
import com.valbevan.fusionreactor.capi.ux.toc.TOCItem;
import com.valbevan.fusionreactor.capi.ux.toc.TOCSection;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.osgi.pluginservice.IPluginService;
import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.IPluginPlatform;
import com.valbevan.fusionreactor.plugin.caps.IUxTocContributor;
import com.valbevan.fusionreactor.plugin.cfg.BooleanConfigurationElement;
import com.valbevan.fusionreactor.plugin.cfg.ConfigurationSectionHeaderElement;
import com.valbevan.fusionreactor.plugin.cfg.EmailConfigurationElement;
import com.valbevan.fusionreactor.plugin.cfg.HTMLConfigurationElement;
import com.valbevan.fusionreactor.plugin.cfg.UxIFieldElement;
import com.valbevan.fusionreactor.plugin.cfg.UxPluginConfigurationElement;
import com.valbevan.fusionreactor.plugin.cfg.UxPluginConfigurationResponse;
import com.valbevan.fusionreactor.plugin.jvmti.api.JvmtiApi;
import com.valbevan.fusionreactor.plugin.jvmti.conf.IEmailConfig;
import com.valbevan.fusionreactor.plugin.jvmti.conf.IJvmtiConfig;
import com.valbevan.fusionreactor.plugin.jvmti.event.MaxStepDurationConfigEvent;
import com.valbevan.fusionreactor.plugin.jvmti.log.ILog;
import com.valbevan.fusionreactor.plugin.jvmti.log.Log;
import com.valbevan.fusionreactor.plugin.jvmti.pages.UIMessages;
import com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot.config.IThreadSnapshotConfig;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.NumberField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.OptionsField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.SelectField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.SpacerField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.TextField;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiFeatures;
import com.valbevan.fusionreactor.server.discovery.api.IServerLookup;
import com.valbevan.fusionreactor.server.discovery.api.Server;

import java.io.File;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service({IUxTocContributor.class, IPlugin.class, IPluginService.class, IJvmtiFeatures.class})
public class JVMTIComponent implements IUxTocContributor, IPlugin, IPluginService, EventHandler, IJvmtiFeatures {
	// Every reference is MANDATORY_UNARY, so the component is not activated until exactly one of
	// each service is bound through the matching bind method below.
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected IJvmtiConfig jvmtiConfig;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected IEmailConfig emailConfig;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected IConfiguration reactorConfig;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected ILog log;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected IThreadSnapshotConfig tsConfig;
	// Read only by hasEventSnapshotSupport to check which server type the code is running in.
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IServerLookup serverLookup;
	// Filled in activate from the bundle's symbolic name and passed as the id parameter of the
	// Debug Settings menu link.
	private String symbolicName = "";
	@SuppressWarnings("unused")
	private ComponentContext context;
	// Kept so deactivate can unregister the manually registered EventHandler service.
	private ServiceRegistration eventServiceRegistration;

	// Concatenated with page names to build menu item ids and commands, for example "debug" +
	// "Debugger" gives "debugDebugger".
	public static final String PAGE_PREFIX = "debug";
	// Used both as the Debug section id and as the section argument of its links; the Memory
	// section also positions itself against this id.
	public static final String DEBUG_TOC_ID = "debug";
	public static final String MEMORY_TOC_ID = "memory";
	// Set once at class load from the system property fr.jvmti.enable.scripts, defaulting to
	// "false". parseBoolean is true only for "true", in any letter case. Changing the property
	// after the class loads has no effect on the Scripts menu item.
	public static final boolean SCRIPT_SUPPORT_ENABLED;

	// Form field names emitted by getUxPluginConfigurationElements and read back as map keys by
	// configure; renaming one side alone breaks saving of that setting.
	private static final String ENABLED = "enabled";
	private static final String EMAIL_ADDRESSES = "email.addresses";
	private static final String EMAIL_ENABLED = "email.enabled";
	private static final String EMAIL_LIMITS = "email.limits";
	private static final String MAX_PAUSED_THREADS = "max.paused.threads";
	private static final String MAX_STEP_DURATION = "max.step.duration";
	private static final String UI_BP_FIRE_COUNT = "ui.bp.fire.count";
	private static final String UI_BP_TIMEOUT = "ui.bp.timeout";
	private static final String TS_ENABLED = "t.s.enabled";
	private static final String TS_DIR = "t.s.dir";
	private static final String TS_MAX_PER_MIN = "t.s.max.per.min";
	private static final String TS_MAX_PER_TXN = "t.s.max.per.txn";
	private static final String TS_LOGGING_LEVEL = "t.s.logging.level";
	private static final String PURGE_LIMIT_QTY = "purge.limit.qty";
	private static final String PURGE_LIMIT_SIZE = "purge.limit.size";

	static {
		SCRIPT_SUPPORT_ENABLED = Boolean.parseBoolean(System.getProperty("fr.jvmti.enable.scripts", "false"));
	}

	/**
	 * Lifecycle method for plugin loading.
	 *
	 * @param componentContext the plugin component context
	 */
	@SuppressWarnings("unused")
	protected void activate(ComponentContext componentContext) {
		context = componentContext;
		// Stored so that getTocContributions can point the Settings item at this bundle's
		// configuration page.
		symbolicName = context.getBundleContext().getBundle().getSymbolicName();
		Dictionary<String, Object> dictionary = new Hashtable<String, Object>();
		// The event.topics property limits delivery to the MaxStepDurationConfigEvent topic, so
		// handleEvent is not invoked for unrelated events.
		dictionary.put("event.topics", new String[]{MaxStepDurationConfigEvent.TOPIC});
		dictionary.put("Service Name", getClass().getName());
		// The registration is made through the bundle context rather than through @Service, so its
		// lifetime follows activate and deactivate and the handle is needed for unregistering.
		eventServiceRegistration = context.getBundleContext().registerService(EventHandler.class.getName(), this, dictionary);
	}

	/**
	 * <code>deactivate</code> is called by the OSGi container when the
	 * component is deactivated, for example at the shutdown of the bundle.
	 *
	 * @param componentContext <code>Component Context</code>
	 */
	@SuppressWarnings("unused")
	protected void deactivate(ComponentContext componentContext) {
		context = null;
		// The null check makes a repeat deactivate, or one after an activate that never reached
		// registration, a no-op. Clearing the field afterwards keeps it from unregistering twice.
		if (eventServiceRegistration != null) {
			eventServiceRegistration.unregister();
			eventServiceRegistration = null;
		}
	}

	@Override
	public List<TOCElement> getTocContributions() {
		// Builds a new list on every call, so nothing is cached between calls.
		List<TOCElement> toc = new ArrayList<TOCElement>();
		// Main debugger toc
		TOCSection debugToc = new TOCSection("Debug", DEBUG_TOC_ID);
		// Ordinal 1 relative to "resources" places Debug there. The Memory section below anchors
		// itself to the Debug section id the same way.
		debugToc.setPositionOrdinal(1);
		debugToc.setPositionName("resources");
		debugToc.setIcon("debug");
		// Both sections are shown only to users holding at least the instance administrator role.
		debugToc.setVisibilityAuthority(new IVisibilityAuthority.InstanceAdministratorRoleMinimum());
		toc.add(debugToc);

		// Each item takes a label, an id, and a command link naming the target page and the
		// section the link belongs to.
		TOCItem improvedDebugger = new TOCItem("Debugger", PAGE_PREFIX + "Debugger", false, Link.reactorTocCommand(PAGE_PREFIX + "Debugger", DEBUG_TOC_ID), false);
		TOCItem scripts = new TOCItem("Scripts", PAGE_PREFIX + "Scripts", false, Link.reactorTocCommand(PAGE_PREFIX + "Scripts", DEBUG_TOC_ID), false);
		TOCItem graphs = new TOCItem("Sampler Graphs", PAGE_PREFIX + "Graphs", false, Link.reactorTocCommand(PAGE_PREFIX + "Graphs", DEBUG_TOC_ID), false);
		// Draws a divider between the page items and the Settings item.
		graphs.setSeparatorAfter(true);
		// Unlike the other items, this one uses the generic pluginConfig command and passes "&id="
		// plus the symbolic name captured in activate.
		TOCItem settings = new TOCItem("Settings", "plugin.cfg", false, Link.reactorTocCommand("pluginConfig", "&id=" + symbolicName, DEBUG_TOC_ID), false);

		debugToc.add(improvedDebugger);
		// The Scripts item is always constructed but appears in the menu only when the system
		// property enabled script support at class load.
		if (SCRIPT_SUPPORT_ENABLED) {
			debugToc.add(scripts);
		}
		debugToc.add(graphs);
		debugToc.add(settings);

		TOCSection memoryToc = new TOCSection("Memory", MEMORY_TOC_ID);
		memoryToc.setPositionOrdinal(1);
		// Anchoring to DEBUG_TOC_ID with ordinal 1 places the Memory section relative to the Debug
		// section instead of a fixed area.
		memoryToc.setPositionName(DEBUG_TOC_ID);
		memoryToc.setIcon("memory");
		memoryToc.setVisibilityAuthority(new IVisibilityAuthority.InstanceAdministratorRoleMinimum());
		toc.add(memoryToc);

		TOCItem heapHistogram = new TOCItem("View Heap", PAGE_PREFIX + "Histogram", false, Link.reactorTocCommand(PAGE_PREFIX + "Histogram", MEMORY_TOC_ID), false);
		TOCItem heapSnapshots = new TOCItem("Heap Snapshots", PAGE_PREFIX + "HistogramSnapshots", false, Link.reactorTocCommand(PAGE_PREFIX + "HistogramSnapshots", MEMORY_TOC_ID), false);
		heapSnapshots.setSeparatorAfter(true);
		TOCItem heapSettings = new TOCItem("Settings", PAGE_PREFIX + "HistogramSnapshots", false, Link.reactorTocCommand(PAGE_PREFIX + "HeapConfig", MEMORY_TOC_ID), false);

		memoryToc.add(heapHistogram);
		memoryToc.add(heapSnapshots);
		memoryToc.add(heapSettings);


		return toc;
	}

	// No platform setup is needed; all dependencies arrive through the reference bindings.
	@Override
	public void init(IPluginPlatform pluginPlatform) {
	}

	@Override
	public boolean isConfigurable() {
		// Returning true makes the host offer the settings page that
		// getUxPluginConfigurationElements and configure back.
		return true;
	}

	@Override
	public List getUxPluginConfigurationElements() {
		// The whole build runs inside one try block. On any exception the error is logged and the
		// elements added so far are returned, so the caller can receive a partial form, at least
		// the General header.
		List<UxPluginConfigurationElement> elements = new ArrayList<UxPluginConfigurationElement>();
		try {
			// General settings
			elements.add(new ConfigurationSectionHeaderElement("General", "General Settings"));

			// The branches are tested in order and exactly one runs. A missing library gives a
			// warning built from the instance path. An out-of-date library gives an upgrade
			// warning. Enabled but inactive gives a capabilities warning. Otherwise the full form
			// is shown. When the config is disabled, the third test fails, so the form appears
			// even if the library is not active.
			final boolean installed = JvmtiApi.isInstalled();
			boolean configEnabled = jvmtiConfig.isEnabled();
			int maxPausedThreads = jvmtiConfig.getMaxPausedThreads();
			// The instance location is turned into a File so the missing-library message can refer
			// to where the instance lives.
			String frRootPath = reactorConfig.getStringValue("instance_location");
			if (!installed) {
				HTMLConfigurationElement htmlConfigElement = new HTMLConfigurationElement(UIMessages.getNativeLibMissingMessage(new File(frRootPath)));
				htmlConfigElement.setClasses(" left alert alert-warn");
				elements.add(htmlConfigElement);
			} else if (installed && JvmtiApi.isOutOfDate()) {
				HTMLConfigurationElement htmlConfigElement = new HTMLConfigurationElement(UIMessages.getOutOfDateLibraryMessage());
				htmlConfigElement.setClasses(" left alert alert-warn");
				elements.add(htmlConfigElement);
			} else if (configEnabled && !JvmtiApi.isActive()) {
				HTMLConfigurationElement htmlConfigElement = new HTMLConfigurationElement(UIMessages.getCapabilitiesMissingMessage());
				htmlConfigElement.setClasses(" left alert alert-warn");
				elements.add(htmlConfigElement);
			} else {
				elements.add(new BooleanConfigurationElement("Active", ENABLED,
						"Enables or disables all hooks used by the Production Debugger effectively disabling all events from firing.",
						configEnabled, "Enabled", "Disabled"));

				// Email Settings
				elements.add(new ConfigurationSectionHeaderElement("Email", "Email Settings"));

				elements.add(new BooleanConfigurationElement("Email Alerts", EMAIL_ENABLED,
						"Enables or disables the email alerts for the Production Debugger", emailConfig.isEnabled(),
						"Enabled", "Disabled"));

				elements.add(new EmailConfigurationElement("Email Address", EMAIL_ADDRESSES,
						"Enter one or more addresses (comma separated) to use for the Production Debugger specific emails instead of the default FusionReactor email addresses configured.",
						emailConfig.getEmailAddresses()));

				int interval = emailConfig.getEmailInterval();
				// An interval of zero or less is shown as an empty field. configure turns an empty
				// field back into 0, so 0 round-trips as "no throttling".
				NumberField emailLimits = new NumberField(EMAIL_LIMITS, "Email Alert Intervals", interval <= 0 ? "" : String.valueOf(interval), NumberField.NumberFieldType.POSITIVE_INTEGER);
				emailLimits.setInfo("This is the period (in seconds) that must elapse before the next email alert can be set.  Leave empty to receive all emails.");
				emailLimits.addKnownValidation(IControl.Validation.isPositiveInteger);

				elements.add(new UxIFieldElement(emailLimits));

				// Threads Settings
				elements.add(new ConfigurationSectionHeaderElement("Threads", "Thread Settings"));

				// A negative stored value, meaning no limit, is displayed as empty. configure maps
				// empty back to -1. A stored 0 displays as "0" and blocks all pausing.
				NumberField maxThreads = new NumberField(MAX_PAUSED_THREADS, "Max Threads", maxPausedThreads < 0 ? "" : String
						.valueOf(maxPausedThreads), NumberField.NumberFieldType.POSITIVE_INTEGER);
				maxThreads.setInfo("The maximum number of threads which can be paused at once in the Production Debugger.  Leave empty for no limiting.  0 means no threads can be paused.  Currently paused threads will not be affected.");
				maxThreads.addKnownValidation(IControl.Validation.isPositiveInteger);
				elements.add(new UxIFieldElement(maxThreads));

				// Stepping
				int maxStepDuration = jvmtiConfig.getMaxStepDuration();
				elements.add(new ConfigurationSectionHeaderElement("Stepping", "Stepping Settings"));
				// A stored duration of zero or less is displayed as the default "15". configure
				// also saves 15 when the field is empty, so for example a stored -1 becomes 15
				// after the next save.
				NumberField maxStepDurationUx = new NumberField(MAX_STEP_DURATION, "Max Step Duration", maxStepDuration <= 0 ? "15" : String
						.valueOf(maxStepDuration), "seconds", NumberField.NumberFieldType.POSITIVE_INTEGER);
				maxStepDurationUx.setInfo("The maximum duration the Production Debugger will continue to step code until the next location.  (duration in seconds)");
				maxStepDurationUx.addKnownValidation(IControl.Validation.isPositiveInteger);
				elements.add(new UxIFieldElement(maxStepDurationUx));
				elements.add(new UxIFieldElement(new SpacerField()));
				elements.add(new HTMLConfigurationElement(UIMessages.getSteppingTypeMessage()));

				// Exceptions Settings
				elements.add(new ConfigurationSectionHeaderElement("Exceptions", "Exceptions Settings"));
				// The same condition as hasExceptionSupport picks the enabled or the error-styled
				// message.
				if (!JvmtiApi.isOutOfDate() && JvmtiApi.isExceptionsEnabled()) {
					elements.add(new HTMLConfigurationElement(UIMessages.getExceptionsEnabledMessage()));
				} else {
					HTMLConfigurationElement html = new HTMLConfigurationElement(UIMessages.getExceptionsDisableMessage());
					html.setClasses(" alert alert-error");
					elements.add(html);
				}

				// UI Breakpoint Settings
				elements.add(new ConfigurationSectionHeaderElement("One Click Breakpoint", "One Click Breakpoint"));

				int uiFireCount = jvmtiConfig.getUIBreakpointFireCount();
				int uiTimeout = jvmtiConfig.getUIBreakpointTimeout();

				StringBuilder uiGutterMessage = new StringBuilder();
				uiGutterMessage.append("When viewing source or decompiled code in the debugger or the Decompile modal ");
				uiGutterMessage.append("you can left click in the margin (on a valid line number) and create a breakpoint.  ");
				uiGutterMessage.append("You can left click again to remove breakpoints.  If you hold the shift key while clicking it will just toggle between enabled and disabled.");
				uiGutterMessage.append("</br>");
				uiGutterMessage.append("When you click to create a new breakpoint the following 2 settings are used as the defaults for this new interactive breakpoint.");
				elements.add(new HTMLConfigurationElement(uiGutterMessage.toString()));

				Map fireCount = new HashMap();
				fireCount.put("1", "1");
				fireCount.put("10", "10");
				fireCount.put("20", "20");
				fireCount.put("Always", "Always");
				// A stored fire count of -1 is displayed as "Always" and any other value as its
				// number. configure maps "Always" or an empty value back to -1, so for example a
				// stored 10 appears as "10".
				OptionsField fireCountOptionsField = new OptionsField(UI_BP_FIRE_COUNT, "Fire Count", fireCount, uiFireCount == -1 ? "Always" : String.valueOf(uiFireCount),
						"The default fire count which controls how many times to fire the new breakpoint before it becomes disabled.</br>This fire count is used for all new breakpoints created by clicking in the source UI margin.");
				fireCountOptionsField.setSort(false);
				// The named validations are plain strings, so the UI side must define validators
				// with exactly these names.
				fireCountOptionsField.addValidation("isJvmtiFireCount");
				elements.add(new UxIFieldElement(fireCountOptionsField));

				Map timeoutMap = new HashMap();
				timeoutMap.put("30", "30");
				timeoutMap.put("60", "60");
				timeoutMap.put("120", "120");
				timeoutMap.put("300", "300");
				timeoutMap.put("Forever", "Forever");
				// The timeout is stored in milliseconds but offered in seconds. For example,
				// 120000 displays as "120". Zero or less displays as "Forever". configure
				// multiplies by 1000 and maps "Forever" to -1.
				OptionsField timeoutField = new OptionsField(UI_BP_TIMEOUT, "Pause Time", timeoutMap, uiTimeout > 0 ? String.valueOf(uiTimeout / 1000) : "Forever",
						"The default time to pause the thread, in seconds, before continuing.</br>This time out is used for all new breakpoints created by clicking in the source UI margin.",
						"seconds");
				timeoutField.setSort(false);
				timeoutField.addValidation("isJvmtiPauseTime");
				elements.add(new UxIFieldElement(timeoutField));

				// Event Snapshot Settings
				elements.add(new ConfigurationSectionHeaderElement("Event Snapshot", "Event Snapshot"));
				elements.add(new BooleanConfigurationElement("Enabled", TS_ENABLED,
						"Enables or disables the event snapshot generation in the Production Debugger", tsConfig.isEnabled(), "Enabled", "Disabled"));

				TextField textField = new TextField(TS_DIR,
						"Snapshot Directory",
						tsConfig.getDir().getAbsolutePath(),
						"",
						"The directory to store the heap snapshots into.  Changing this directory will not affect the old directory.  It will still exist and will still contain the snapshots. All new snapshots will be created in this new directory.");
				textField.addKnownValidation(IControl.Validation.isRequired);
				// The directory field is required and fetches path suggestions from the
				// debugRestFilename command.
				textField.setAutoCompleteUrl(Link.reactorCommand("debugRestFilename"));
				elements.add(new UxIFieldElement(textField));

				NumberField tsPerMin = new NumberField(TS_MAX_PER_MIN, "Event Snapshots per minute", String.valueOf(tsConfig.getMaxPerMinute()), NumberField.NumberFieldType.POSITIVE_INTEGER);
				tsPerMin.setInfo("The maximum number of event snapshots which will be generated per minute.");
				tsPerMin.addKnownValidation(IControl.Validation.isPositiveInteger);
				elements.add(new UxIFieldElement(tsPerMin));

				NumberField tsPerTxn = new NumberField(TS_MAX_PER_TXN, "Event Snapshots per transaction", String.valueOf(tsConfig.getMaxPerTxn()), NumberField.NumberFieldType.POSITIVE_INTEGER);
				tsPerTxn.setInfo("The maximum number event snapshots which can be generated per transaction.");
				tsPerTxn.addKnownValidation(IControl.Validation.isPositiveInteger);
				elements.add(new UxIFieldElement(tsPerTxn));

				String currentLevel = String.valueOf(tsConfig.getLoggingLevelPerTxn());
				String loggingLevelInfo = "This setting controls the minimum log level for which an Event Snapshot will be generated. Logging at this level or more severe will trigger a snapshot. Since the Log Tracker Plugin triggers these snapshots, its configuration must also be set to this (or a less severe) level.";

				// The options are the level names accepted for the per-transaction logging
				// threshold; OFF is offered alongside the three severities.
				Map<String, String> values = new HashMap<String, String>();
				values.put("OFF", "OFF");
				values.put("WARN", "WARN");
				values.put("ERROR", "ERROR");
				values.put("FATAL", "FATAL");
				SelectField loggingLevelSelector = new SelectField(
						TS_LOGGING_LEVEL,
						"Log statement snapshot level",
						values,
						currentLevel,
						loggingLevelInfo);
				elements.add(new UxIFieldElement(loggingLevelSelector));

				elements.add(new HTMLConfigurationElement("The following settings control how Event Snapshot files are stored on disk. FusionReactor applies quantity and size limits to the folder above, which can be controlled below. When a limit is reached, older snapshots are removed first."));

				// Quantity is mandatory and must be a positive integer without blank input. This
				// differs from size, which may be left empty.
				NumberField qtyLimit = new NumberField(PURGE_LIMIT_QTY,
						"Maximum number of snapshots to retain",
						String.valueOf(tsConfig.getSnapshotLimitQuantity()),
						NumberField.NumberFieldType.POSITIVE_INTEGER);
				qtyLimit.setInfo("The maximum number of event snapshots stored on disk.  Older files are removed first.  Default is 1000 files.");
				qtyLimit.addKnownValidation(IControl.Validation.isPositiveInteger);
				qtyLimit.addKnownValidation(IControl.Validation.isNotWhiteSpace);
				qtyLimit.addKnownValidation(IControl.Validation.isRequired);
				elements.add(new UxIFieldElement(qtyLimit));

				// The unbounded sentinel is displayed as an empty field. configure trims the
				// submitted value and stores the sentinel again when nothing remains, so unbounded
				// survives a save.
				String fieldDisplayValue = tsConfig.getSnapshotLimitSize() == IThreadSnapshotConfig.PURGE_SIZE_UNBOUNDED ? "" : String.valueOf(tsConfig
						.getSnapshotLimitSize());
				NumberField sizeLimit = new NumberField(PURGE_LIMIT_SIZE,
						"Maximum total size of snapshots to retain (in kB)",
						fieldDisplayValue,
						NumberField.NumberFieldType.POSITIVE_INTEGER);
				sizeLimit.setInfo("The maximum size of all event snapshots stored on disk.  Older files are removed first.  Default is unset.");
				sizeLimit.addKnownValidation(IControl.Validation.isPositiveInteger);

				elements.add(new UxIFieldElement(sizeLimit));

				// Unlike the exceptions section above, this message depends only on
				// isExceptionsEnabled, without the out-of-date test.
				if (!JvmtiApi.isExceptionsEnabled()) {
					HTMLConfigurationElement html = new HTMLConfigurationElement(UIMessages.getThreadSnapshotExceptionsDisabledMessage());
					html.setClasses(" alert alert-error");
					elements.add(html);
				} else {
					elements.add(new HTMLConfigurationElement(UIMessages.getThreadSnapshotExceptionsEnabledMessage()));
				}
			}
		} catch (Exception e) {
			// Uses the injected ILog instance, whereas handleEvent logs through the static Log
			// class.
			log.logError("Unexpected error getting plugin UX elements", e);
		}
		return elements;
	}

	@Override
	public List configure(Map configuredElements) {
		// No response objects are ever added, so callers always get an empty list. An empty
		// submission returns before any setting is touched.
		List<UxPluginConfigurationResponse> responses = new ArrayList<UxPluginConfigurationResponse>();
		if (configuredElements.isEmpty()) {
			return responses;
		}

		// Boolean.valueOf is true only for "true" in any case; a missing or other value stores
		// false. Settings are written one at a time with no catch, so a value that fails to parse
		// ends the call by exception after earlier settings were applied.
		String emailEnabledString = (String) configuredElements.get(EMAIL_ENABLED);
		emailConfig.setEnabled(Boolean.valueOf(emailEnabledString));

		String emailAddresses = (String) configuredElements.get(EMAIL_ADDRESSES);
		emailConfig.setEmailAddresses(emailAddresses);

		// An empty interval is stored as 0, mirroring how the form displays zero or less as empty.
		String emailInterval = (String) configuredElements.get(EMAIL_LIMITS);
		if (emailInterval.isEmpty()) {
			emailConfig.setEmailInterval(0);
		} else {
			emailConfig.setEmailInterval(Integer.parseInt(emailInterval));
		}
		String enabledString = (String) configuredElements.get(ENABLED);
		jvmtiConfig.setEnabled(Boolean.valueOf(enabledString));

		// Empty means unlimited and is stored as -1, which the form later shows as empty again.
		String maxPausedThreadsString = (String) configuredElements.get(MAX_PAUSED_THREADS);
		if (maxPausedThreadsString.isEmpty()) {
			jvmtiConfig.setMaxPausedThreads(-1);
		} else {
			jvmtiConfig.setMaxPausedThreads(Integer.parseInt(maxPausedThreadsString));
		}

		// Empty falls back to the same 15-second default the form displays when the stored value
		// is not positive.
		String maxStepDurationString = (String) configuredElements.get(MAX_STEP_DURATION);
		if (maxStepDurationString.isEmpty()) {
			jvmtiConfig.setMaxStepDuration(15);
		} else {
			jvmtiConfig.setMaxStepDuration(Integer.parseInt(maxStepDurationString));
		}

		// Both "Always" and empty store -1; other values are parsed as integers, for example "20"
		// stores 20.
		String uiFireCount = (String) configuredElements.get(UI_BP_FIRE_COUNT);
		if (uiFireCount.isEmpty() || uiFireCount.equals("Always")) {
			jvmtiConfig.setUIBreakpointFireCount(-1);
		} else {
			jvmtiConfig.setUIBreakpointFireCount(Integer.parseInt(uiFireCount));
		}

		// Seconds from the form are converted to milliseconds, for example "60" stores 60000;
		// "Forever" or empty stores -1.
		String uiTimeout = (String) configuredElements.get(UI_BP_TIMEOUT);
		if (uiTimeout.isEmpty() || uiTimeout.equals("Forever")) {
			jvmtiConfig.setUIBreakpointTimeout(-1);
		} else {
			jvmtiConfig.setUIBreakpointTimeout(Integer.parseInt(uiTimeout) * 1000);
		}

		String tsEnabledString = (String) configuredElements.get(TS_ENABLED);
		// Every event-snapshot setting is written only when the TS_ENABLED key is present. If it
		// is missing, all snapshot values are left unchanged.
		if (tsEnabledString != null) {
			tsConfig.setEnabled(Boolean.valueOf(tsEnabledString));

			String tsDir = (String) configuredElements.get(TS_DIR);
			tsConfig.setDir(new File(tsDir));

			String tsPerMin = (String) configuredElements.get(TS_MAX_PER_MIN);
			// Integer.valueOf is unboxed into the setter; non-numeric input throws
			// NumberFormatException.
			tsConfig.setMaxPerMinute(Integer.valueOf(tsPerMin));

			String tsPerTxn = (String) configuredElements.get(TS_MAX_PER_TXN);
			tsConfig.setMaxPerTxn(Integer.valueOf(tsPerTxn));

			String tsLoggingLevel = (String) configuredElements.get(TS_LOGGING_LEVEL);
			// String.valueOf passes the submitted level name through as text.
			tsConfig.setLoggingLevelPerTxn(String.valueOf(tsLoggingLevel));

			String purgeLimitQuantity = (String) configuredElements.get(PURGE_LIMIT_QTY);
			tsConfig.setSnapshotLimitQuantity(Integer.valueOf(purgeLimitQuantity));

			String purgeLimitSize = (String) configuredElements.get(PURGE_LIMIT_SIZE);
			// trim makes a whitespace-only entry count as empty, which selects the unbounded
			// sentinel.
			if (purgeLimitSize.trim().isEmpty()) {
				tsConfig.setSnapshotLimitSize(IThreadSnapshotConfig.PURGE_SIZE_UNBOUNDED);
			} else {
				tsConfig.setSnapshotLimitSize(Integer.valueOf(purgeLimitSize));
			}
		}

		return responses;
	}

	@Override
	public IPlugin getPlugin() {
		// The component is itself the plugin, so the service view returns this instance.
		return this;
	}

	@Override
	public void handleEvent(Event event) {
		// The topic filter set in activate already narrows delivery, and the instanceof check adds
		// a second guard before the cast. An UnsatisfiedLinkError, raised when the native method
		// is not linked, is logged instead of propagating to the event dispatcher.
		if (event instanceof MaxStepDurationConfigEvent) {
			MaxStepDurationConfigEvent maxStepDurationEvent = (MaxStepDurationConfigEvent) event;
			try {
				JvmtiApi.setMaxStepDuration(maxStepDurationEvent.getMaxStepDuration());
			} catch (UnsatisfiedLinkError ule) {
				Log.logError("Failed to set max duration.", ule);
			}
		}
	}

	@Override
	public boolean hasExceptionSupport() {
		// Exception support requires the native library to be current and to report exceptions
		// enabled.
		return !JvmtiApi.isOutOfDate() && JvmtiApi.isExceptionsEnabled();
	}

	@Override
	public boolean isAgentInstaller() {
		// Reports only whether the native library is installed, regardless of whether it is
		// current or active.
		return JvmtiApi.isInstalled();
	}

	@Override
	public boolean hasEventSnapshotSupport() {
		// Requires a current library plus either exception support or a server type equal to
		// Server.COLDFUSION. For example, an up-to-date library with exceptions disabled still
		// qualifies on that server type.
		return !JvmtiApi.isOutOfDate() && (JvmtiApi.isExceptionsEnabled() || serverLookup.getServer().getServer() == Server.COLDFUSION);
	}

	// The bind methods simply store the service; the annotations make each one mandatory.
	protected void bindJvmtiConfig(IJvmtiConfig jvmtiConfig) {
		this.jvmtiConfig = jvmtiConfig;
	}

	protected void unbindJvmtiConfig(IJvmtiConfig config) {
		// The field is cleared only if the departing service is the one held. If a replacement was
		// bound before the old one left, the replacement is kept.
		if (this.jvmtiConfig == config) {
			this.jvmtiConfig = null;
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

	protected void bindLog(ILog log) {
		this.log = log;
	}


	protected void unbindLog(ILog log) {
		if (this.log == log) {
			this.log = null;
		}
	}

	protected void bindTsConfig(IThreadSnapshotConfig tsConfig) {
		this.tsConfig = tsConfig;
	}

	protected void unbindTsConfig(IThreadSnapshotConfig config) {
		if (this.tsConfig == config) {
			this.tsConfig = null;
		}
	}

	protected void bindServerLookup(IServerLookup serverLookup) {
		this.serverLookup = serverLookup;
	}

	// Same identity check as the other unbind methods. While the field is null,
	// hasEventSnapshotSupport would fail when the library is current and exceptions are disabled,
	// so it relies on the mandatory reference staying bound.
	protected void unbindServerLookup(IServerLookup lookup) {
		if (this.serverLookup == lookup) {
			this.serverLookup = null;
		}
	}

}
