package com.valbevan.fusionreactor.plugin.jvmti.pages;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.decompiler.api.DecompilationResult;
import com.valbevan.fusionreactor.plugin.jvmti.BreakpointLocation;
import com.valbevan.fusionreactor.plugin.jvmti.IBreakpointRegistration;
import com.valbevan.fusionreactor.plugin.jvmti.IInteractiveHandler;
import com.valbevan.fusionreactor.plugin.jvmti.ILocalVariableListener;
import com.valbevan.fusionreactor.plugin.jvmti.IMonitorListener;
import com.valbevan.fusionreactor.plugin.jvmti.IStackTraceListener;
import com.valbevan.fusionreactor.plugin.jvmti.ITrigger;
import com.valbevan.fusionreactor.plugin.jvmti.LocalVariable;
import com.valbevan.fusionreactor.plugin.jvmti.api.JvmtiApi;
import com.valbevan.fusionreactor.plugin.jvmti.cf.CFUtils;
import com.valbevan.fusionreactor.plugin.jvmti.cf.IPageContext;
import com.valbevan.fusionreactor.plugin.jvmti.cf.IScope;
import com.valbevan.fusionreactor.plugin.jvmti.cf.ISizeableScope;
import com.valbevan.fusionreactor.plugin.jvmti.conf.IJvmtiConfig;
import com.valbevan.fusionreactor.plugin.jvmti.conf.WatchConfigEntry;
import com.valbevan.fusionreactor.plugin.jvmti.groovy.GroovyEvaluator;
import com.valbevan.fusionreactor.plugin.jvmti.impl.ParkedThreadContext;
import com.valbevan.fusionreactor.plugin.jvmti.impl.VariablePath;
import com.valbevan.fusionreactor.plugin.jvmti.impl.VariablePathNode;
import com.valbevan.fusionreactor.plugin.jvmti.log.Log;
import com.valbevan.fusionreactor.plugin.jvmti.pages.errors.IInstallationChecker;
import com.valbevan.fusionreactor.plugin.jvmti.smap.FRLuceeSourceMapParser;
import com.valbevan.fusionreactor.plugin.jvmti.smap.SourceMap;
import com.valbevan.fusionreactor.plugin.jvmti.smap.SourceMapLookup;
import com.valbevan.fusionreactor.plugin.jvmti.smap.SourceMapParser;
import com.valbevan.fusionreactor.plugin.jvmti.source.ISourceInventory;
import com.valbevan.fusionreactor.plugin.jvmti.trigger.LineTrigger;
import com.valbevan.fusionreactor.plugin.template.builder.RowBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.PopUpPageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.CustomSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.columns.ColumnSection;
import com.valbevan.fusionreactor.plugin.template.sections.editor.Breakpoint;
import com.valbevan.fusionreactor.plugin.template.sections.editor.EditorSection;
import com.valbevan.fusionreactor.plugin.template.sections.editor.Marker;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;
import com.valbevan.fusionreactor.plugin.template.sections.tree.TreeTableCell;
import com.valbevan.fusionreactor.plugin.template.sections.tree.TreeTableNode;
import com.valbevan.fusionreactor.plugin.template.sections.tree.TreeTableSection;
import com.valbevan.fusionreactor.plugin.toolkit.decompiler.IDecompiler;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiLookup;
import com.valbevan.fusionreactor.toolkit.JvmtiHelper;

import java.io.File;
import java.io.IOException;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Array;
import java.lang.reflect.Member;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;

/**
 * Declarative Services component that takes no configuration and activates at once; the
 * class-level reference binds an interactive handler, which supplies interactiveHandler to list
 * parked threads and to resume them all.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Reference(name = "interactiveHandler", referenceInterface = IInteractiveHandler.class, cardinality = ReferenceCardinality.MANDATORY_UNARY)
public class ThreadPage extends AbstractPausedThreadPage {

	/**
	 * Read once, when the class loads, from system properties; changing the property afterwards
	 * has no effect until the class is loaded again.
	 */
	public static final boolean DECOMPILE_ENABLED;
	public static final boolean DECOMPILE_EXTERNAL_ENABLED;

	static {
		// Defaults to true, so generated source is offered unless the property is set to something
		// other than "true" (case-insensitive).
		DECOMPILE_ENABLED = Boolean.parseBoolean(System.getProperty("fr.decompile.enabled",
				"true"));
		// Defaults to false, so requests marked as coming through the external web server get a
		// notice instead of generated source unless this is enabled.
		DECOMPILE_EXTERNAL_ENABLED = Boolean.parseBoolean(System.getProperty("fr.decompile.external.enabled",
				"false"));
	}

	/**
	 * Route id of this page; every control link built here targets it through getPageUrlId, which
	 * subclasses may override.
	 */
	public static final String PAGE_URL = "debugThreads";

	/**
	 * Each reference is mandatory and unary, so the component is only active while all of these
	 * services are bound; the matching bind and unbind methods are at the end of the class.
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected ITransit transit;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected ISourceInventory sources;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected IDecompiler decompiler;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected IJvmtiConfig config;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected IConfiguration reactorConfig;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected IInstallationChecker checker;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected IJvmtiLookup debugLookup;

	/**
	 * Overview table columns: thread label, top-frame location, timeout text, and one column the
	 * row cells never fill, as each row adds three cells plus its action buttons.
	 */
	private static final String[] HEADERS = {"Thread", "Location", "", ""};

	/**
	 * Column widths, in the same order as HEADERS.
	 */
	private static final double[] WIDTHS = {20, 50, 10, 20};
	/**
	 * Set in activate from the owning bundle and passed into the "disabled" warning text on the
	 * overview page.
	 */
	private String symbolicName;

	@Override
	protected void doCommand() throws Exception {
		String error = checker.getErrorContent();
		if (error != null) {
			setPageString(error);
			return;
		}
		if (parameters.containsKey("op")) {
			if (doOperation()) {
				return;
			}
		}
		// resumeAll is handled after any single-thread operation and before rendering, so the same
		// request shows the list without the resumed threads.
		if (parameters.containsKey("resumeAll")) {
			interactiveHandler.resumeAll();
		}
		// A "details" parameter selects the single-thread view; otherwise the overview table is
		// drawn.
		if (parameters.containsKey("details")) {
			generateHitPage();
		} else {
			generateOverviewTable();
		}
	}

	@Override
	protected void activate(ComponentContext componentContext) {
		super.activate(componentContext);
		// The bundle symbolic name is only known once the component context exists, so it is
		// captured here rather than in a field initializer.
		symbolicName = context.getBundleContext().getBundle().getSymbolicName();
	}

	/**
	 * Uses the default client-side function names; the three-argument overload lets subclasses
	 * bind the same table to other handlers.
	 */
	protected void generateOverviewTable() throws InvalidSyntaxException {
		generateOverviewTable("jvmtiDoCommand", "backgroundCmd",
				"jvmtiDoBackgroundCmd");
	}

	/**
	 * Builds the overview: the resume-all and refresh controls, warnings when the feature is
	 * turned off or native support is not active, then one row per parked thread. A refresh value
	 * of One keeps the table polling, and the empty-list text section is marked updatable so it
	 * can change in place.
	 */
	protected void generateOverviewTable(String detailsCommand, String resumeAllCommand, String backgroundCmd) throws
			InvalidSyntaxException {
		PageBuilder builder = new PageBuilder(getPageUrlId(), "Paused Threads");
		builder.addCssSource(buildBundleResourceLink("/css/jvmti.css"));
		builder.addJsSource(buildBundleResourceLink("/js/jvmti.js"));
		ButtonControl resumeAll = null;
		// When the native API is out of date no resume-all button is created, and resumeAll stays
		// null; the two null checks below depend on that.
		if (!JvmtiApi.isOutOfDate()) {
			resumeAll = builder.addTopButton("resume_all", "Resume All", Link.reactorCommand(getPageUrlId(), "&resumeAll"));
			resumeAll.setIcon("icon-bp-continue-with-text");
			resumeAll.setEventFunction(resumeAllCommand, new String[] {Link.reactorCommand(getPageUrlId(), "&resumeAll")});
		}

		builder.addSetHomePageButton();
		builder.addRefreshControl(PageBuilder.RefreshValue.One);
		boolean installed = JvmtiApi.isInstalled();
		// A missing config service counts as enabled, so the page still lists threads while config
		// is unbound.
		boolean configEnabled = config == null ? true : config.isEnabled();
		boolean nativeActive = installed && JvmtiApi.isActive();
		// The disabled warning takes precedence; the missing-capabilities warning appears only
		// when the feature is enabled but the native side is not installed or not active.
		if (!configEnabled) {
			builder.addTextSection(UIMessages.getDisabledMessage(symbolicName), " left alert alert-warn");
		} else if (!nativeActive) {
			builder.addTextSection(UIMessages.getCapabilitiesMissingMessage(), " left alert alert-warn");
		}
		Collection<ParkedThreadContext> hits = interactiveHandler.listAll();
		if (hits.isEmpty()) {
			CustomSectionBuilder section = builder.addTextSection("No threads are currently paused.", " left alert alert-success");
			section.setAsUpdatable(true);
			// nothing to resume, disable the resume all button
			if (resumeAll != null) {
				resumeAll.setDisabled(true);
			}
		} else {
			// we have hits, ensure the resume all button is active
			if (resumeAll != null) {
				resumeAll.setDisabled(false);
			}
			TableSectionBuilder table = builder.addTableSection("bp_table", "");
			table.getSection().setUseHoverStyle(false);
			table.getSection().setUseStripedStyle(false);

			table.setShowHeader(false);
			table.setHeaders(HEADERS, WIDTHS);
			// Row and button ids are keyed by thread id, while the step and resume links also
			// carry the hit id, so an operation can be matched against the specific pause it was
			// drawn for.
			for (ParkedThreadContext hit : hits) {
				long tid = hit.getThreadId();
				RowBuilder row = table.addRow("row_id_" + tid);
				row.setRowClass(" alert alert-warn");

				// show details
				ButtonControl details = new ButtonControl("details_" + tid, "Debug",
						Link.reactorCommand(getPageUrlId(), "&thread=" + tid + "&details"), "icon-bug", detailsCommand);
				details.setShowLabel(false);
				row.addAction(details);

				// resume
				ButtonControl resume = new ButtonControl("resume_" + tid, "Resume",
						Link.reactorCommand(getPageUrlId(), "&op=resume&thread=" + tid + "&hit=" + hit.getId()),
						"icon-bp-continue", backgroundCmd);
				resume.setShowLabel(false);
				row.addAction(resume);

				ButtonControl stepOut = new ButtonControl("out_" + tid, "Step Out",
						Link.reactorCommand(getPageUrlId(), "&op=stepOut&thread=" + tid
								+ "&hit=" + hit.getId()), "icon-bp-stepout", backgroundCmd);
				stepOut.setShowLabel(false);
				row.addAction(stepOut);

				ButtonControl stepIn = new ButtonControl("in_" + tid, "Step In",
						Link.reactorCommand(getPageUrlId(), "&op=stepIn&thread=" + tid
								+ "&hit=" + hit.getId()), "icon-bp-stepin", backgroundCmd);
				stepIn.setShowLabel(false);
				row.addAction(stepIn);

				ButtonControl stepOver = new ButtonControl("over_" + tid, "Step Over",
						Link.reactorCommand(getPageUrlId(), "&op=stepOver&thread=" + tid
								+ "&hit=" + hit.getId()), "icon-bp-stepover", backgroundCmd);
				stepOver.setShowLabel(false);
				row.addAction(stepOver);

				row.addCell("Thread : " + hit.getThreadId() + " - \"" + hit.getThreadName() + "\"");

				BreakpointLocation hitLocation = hit.getLocation();
				row.addCell(Formatter.htmlEscape(hitLocation.toStackTraceElement().toString()));

				// A park timeout end of -1 means the thread waits indefinitely, and the cell is
				// left blank.
				long timeout = hit.getParkTimeoutEnd();
				if (timeout == -1) {
					row.addCell("");
				} else {
					// Remaining time in milliseconds, shown in whole seconds by integer division;
					// for example 12,500 ms left displays "Timeout in 12s", and an elapsed
					// deadline shows nothing.
					long left = timeout - System.currentTimeMillis();
					if (left > 0) {
						row.addCell("Timeout in " + left / 1000 + "s");
					} else {
						row.addCell("");
					}

				}
			}
		}
		setPageString(builder.toJSONString());
	}

	/**
	 * Runs the step, resume or CF Set action named by "op" on the hit identified by thread and hit
	 * id; getHitForOperation returns null when that pause no longer exists, and the action is then
	 * skipped. Returns true only when it has rendered the CF Set dialog itself.
	 */
	protected boolean doOperation()
			throws InvalidSyntaxException {
		long threadId = Long.parseLong(parameters.get("thread"));
		String op = parameters.get("op");

		// An empty or absent op falls through to normal rendering with no action taken.
		if (op == null || op.length() <= 0) {
			return false;
		}

		long hitId = Long.parseLong(parameters.get("hit"));
		if (op.equals("stepIn")) {
			ParkedThreadContext hit = getHitForOperation(threadId, hitId);
			if (hit != null) {
				hit.stepIn();
			}
		} else if (op.equals("stepOut")) {
			ParkedThreadContext hit = getHitForOperation(threadId, hitId);
			if (hit != null) {
				hit.stepOut();
			}
		} else if (op.equals("stepOver")) {
			ParkedThreadContext hit = getHitForOperation(threadId, hitId);
			if (hit != null) {
				hit.stepOver();
			}
		} else if (op.equals("resume")) {
			ParkedThreadContext hit = getHitForOperation(threadId, hitId);
			if (hit != null) {
				hit.resume();
			}
		} else if (op.equals("cfset")) {
			// CF Set is a two-step exchange: without "apply" the dialog is shown; the dialog's
			// submit posts back with "apply" and the form values, which reach cfSet.
			if (!parameters.containsKey("apply")) {
				showCfSetModal();
				return true;
			} else {
				ParkedThreadContext hit = getHitForOperation(threadId, hitId);
				if (hit != null) {
					cfSet(hit);
				}
			}
		}
		return false;
	}

	/**
	 * Assigns a CFML variable in the paused request by building a setVariable call from the
	 * submitted name and value and evaluating it in the page context for the selected frame.
	 */
	protected void cfSet(ParkedThreadContext hit) {
		String name = parameters.get("name");
		String value = parameters.get("value");
		int frameOffset = 0;
		String frameOffsetString = parameters.get("frame");
		if (frameOffsetString != null) {
			frameOffset = Integer.parseInt(frameOffsetString);
		}
		// The value parameter is inserted as an expression, not a quoted literal, so "3.14" sets a
		// number and "'a string'" sets text, as the dialog help describes.
		String exp = "setVariable('" + name + "'," + value + ")";

		// No CFML page context exists for the frame outside a CFML request, and the assignment is
		// then skipped.
		IPageContext cfContext = CFUtils.getPageContext(hit.getEvent(), frameOffset);
		if (cfContext != null) {
			cfContext.evaluate(exp);
		}
	}

	protected String getPageUrlId() {
		return ThreadPage.PAGE_URL;
	}

	/**
	 * Builds the detail view for the thread in the "thread" parameter at stack frame "frame"
	 * (default 0, the top). When the thread is paused it gathers locals, stack, owned and
	 * contended monitors, then builds the source editor, frames table, variables tree and watches
	 * tree into one column section; otherwise it reports whether the thread is still running.
	 */
	protected void generateHitPage() throws InvalidSyntaxException {
		String threadId = parameters.get("thread");
		int frameOffset = 0;
		String frameOffsetString = parameters.get("frame");
		if (frameOffsetString != null) {
			frameOffset = Integer.parseInt(frameOffsetString);
		}

		final PageBuilder builder = new PageBuilder("threadpausepage", "Thread " + threadId + " paused");
		builder.addCssSource(buildBundleResourceLink("/css/jvmti.css"));
		builder.addJsSource(buildBundleResourceLink("/js/jvmti.js"));

		final List<BreakpointLocation> stack = new ArrayList<BreakpointLocation>();
		final List<StackTraceElement> stackTrace = new ArrayList<StackTraceElement>();
		final Map<String, LocalVariable> variables = new HashMap<String, LocalVariable>();
		final Map<Integer, String> luceeFullFileNames = new HashMap<Integer, String>();
		final Map<Integer, List<Object>> locks = new TreeMap<Integer, List<Object>>();

		// Looked up by thread id only, so the detail view shows the thread's current pause
		// whatever hit id the link carried.
		ParkedThreadContext hit = getHitForOperation(Long.parseLong(threadId));
		final List<Object> contendedMonitor = new ArrayList<Object>(1);
		if (hit != null) {
			builder.setHeading("Thread : " + hit.getThreadId() + " - \"" + hit.getThreadName() + "\" paused");
			// An IllegalStateException from stop is swallowed, so the detail view is still drawn
			// when the pause cannot be stopped.
			try {
				hit.stop();
			}
			catch (IllegalStateException ise) {
				// stopping the thread can fail - ignore it here
			}

			// Collects locals of the selected frame keyed by name; a later variable with the same
			// name replaces the earlier entry, and returning true keeps the listing going.
			hit.listVariables(new ILocalVariableListener() {
				@Override
				public boolean variable(String name, Object o, String jniType) {
					variables.put(name, new LocalVariable(jniType, o));
					return true;
				}
			}, frameOffset, 1);

			// Frames are appended in the order the listener reports them, so a list index equals
			// the frame offset used by the "frame" parameter and by the lock map keys.
			hit.listStack(new IStackTraceListener() {
				@Override
				public void frame(BreakpointLocation location) {
					stack.add(location);
					stackTrace.add(location.toStackTraceElement());
					// The full file name is stored against the index of the frame just added (size
					// minus one) and only when non-empty, so frames lacking one have no entry.
					String luceeFullFileName = FRLuceeSourceMapParser.parseFullFileNameFromClass(location.getMemberClass());
					if (luceeFullFileName != null && !luceeFullFileName.isEmpty()){
						luceeFullFileNames.put(stackTrace.size()-1,luceeFullFileName);
					}
				}
			});
			// Groups owned monitors by the stack depth at which they are held, creating each list
			// on first use; the TreeMap keeps depths in ascending order.
			hit.listOwnedMonitors(new IMonitorListener() {
				@Override
				public void monitor(Object object, int depth) {
					if (locks.get(depth) == null) {
						locks.put(depth, new ArrayList<Object>());
					}
					locks.get(depth).add(object);
				}
			});
			// Only a non-null contended monitor is kept; later code reads at most its first
			// element.
			hit.listContendedMonitor(new IMonitorListener() {
				@Override
				public void monitor(Object object, int depth) {
					if (object != null) {
						contendedMonitor.add(object);
					}
				}
			});
			// Reverses each depth's list, so monitors display in the opposite order from the one
			// the listener reported them in.
			for (Map.Entry<Integer, List<Object>> entry : locks.entrySet()) {
				if ((entry.getValue() != null) && (!entry.getValue().isEmpty())) {
					Collections.reverse(entry.getValue());
				}
			}

			// The New Watch button opens the watches page in add mode; the watch tree's own action
			// offers the same route.
			ButtonControl newWatch = new ButtonControl("newWatch" + threadId, "New Watch", Link.reactorCommand("debugWatches", "&op=add"), "icon-watch", "doCommand");
			builder.addTopControl(newWatch);

			// A non-null CFML page context for this frame turns on the CF Set button, the pencil
			// action on the variables tree, CFML scopes in the variable roots and CFML evaluation
			// of watches.
			final IPageContext cfContext = CFUtils.getPageContext(hit.getEvent(), frameOffset);
			if (cfContext != null) {
				ButtonControl cfSetButton = new ButtonControl("cfset_" + threadId, "CF Set",
						Link.reactorCommand(getPageUrlId(), "&op=cfset&thread=" + threadId
								+ "&details&hit=" + hit.getId()), "jvmtiDoDetailsUpdateCmd");

				builder.addTopControl(cfSetButton);
			}
			ButtonControl resume = new ButtonControl("resume_" + threadId, "Resume",
					Link.reactorCommand(getPageUrlId(), "&op=resume&thread=" + threadId
							+ "&details&hit=" + hit.getId()), "icon-bp-continue",
					"jvmtiDoDetailsUpdateCmd");
			resume.setShowLabel(false);
			builder.addTopControl(resume);

			ButtonControl stepOut = new ButtonControl("out_" + threadId, "Step Out",
					Link.reactorCommand(getPageUrlId(), "&op=stepOut&thread=" + threadId
							+ "&details&hit=" + hit.getId()), "icon-bp-stepout", "jvmtiDoDetailsUpdateCmd");
			stepOut.setShowLabel(false);
			builder.addTopControl(stepOut);

			ButtonControl stepIn = new ButtonControl("in_" + threadId, "Step In",
					Link.reactorCommand(getPageUrlId(), "&op=stepIn&thread=" + threadId
							+ "&details&hit=" + hit.getId()), "icon-bp-stepin", "jvmtiDoDetailsUpdateCmd");
			stepIn.setShowLabel(false);
			builder.addTopControl(stepIn);

			ButtonControl stepOver = new ButtonControl("over_" + threadId, "Step Over", Link.reactorCommand(
					getPageUrlId(), "&op=stepOver&thread=" + threadId
					+ "&details&hit=" + hit.getId()), "icon-bp-stepover", "jvmtiDoDetailsUpdateCmd");
			stepOver.setShowLabel(false);
			builder.addTopControl(stepOver);

			// Watch expressions come from the shared config and are evaluated afresh for this
			// thread and frame each time the page is built.
			Collection<WatchConfigEntry> watches = config.getWatches();
			ArrayList<TreeTableCell> varColumns = new ArrayList<TreeTableCell>();
			TreeTableCell nameCol = new TreeTableCell("Variables");
			nameCol.setWidth(100);
			varColumns.add(nameCol);
			// Anonymous subclass adds the "Set CF Variable" toolbar action to the tree's JSON only
			// when a CFML page context exists.
			TreeTableSection variablesTable = new TreeTableSection("__var_treetable", "Variables", varColumns) {

				@Override
				protected Map getJsonObject() {
					Map jsonObject = super.getJsonObject();
					if (cfContext != null) {
						HashMap<String, String> action = new HashMap<String, String>();
						action.put("icon", "icon-pencil");
						action.put("className", "jvmticfset");
						action.put("tooltip", "Set CF Variable");
						action.put("func", "jvmticfset");
						action.put("id", "jvmticfset_tree_btn");

						jsonObject.put("actions", Collections.singletonList(action));
					}
					return jsonObject;
				}
			};
			variablesTable.setShowHeader(false);
			variablesTable.setClass("var-table");
			variablesTable.setHeight(290);
			variablesTable.setExpandable(true);

			ArrayList<TreeTableCell> watchCols = new ArrayList<TreeTableCell>();
			TreeTableCell watchCol = new TreeTableCell("Watches");
			watchCol.setWidth(100);
			watchCols.add(watchCol);
			// The watches tree always carries a New Watch action and an empty-state message with
			// an add link, used when no watch roots are created.
			TreeTableSection watchTable = new TreeTableSection("__var_watchTable", "Watches", watchCols) {
				@Override
				protected Map getJsonObject() {
					Map jsonObject = super.getJsonObject();

					HashMap<String, String> action = new HashMap<String, String>();
					action.put("icon", "icon-plus");
					action.put("className", "jvmtiNewWatch");
					action.put("tooltip", "New Watch");
					action.put("func", "newjvmtiwatch");
					action.put("id", "newwatch_tree_btn");

					jsonObject.put("actions", Collections.singletonList(action));
					jsonObject.put("empty", "No watch expression <a href='#' class='jvmtiNewWatch'>add new</a>");
					return jsonObject;
				}

			};

			watchTable.setShowHeader(false);
			watchTable.setClass("var-table");
			watchTable.setHeight(290);
			watchTable.setExpandable(true);

			// The Groovy evaluator is created only when at least one watch exists and is bound to
			// the paused event at the selected frame.
			if (!watches.isEmpty()) {
				GroovyEvaluator evaluator = new GroovyEvaluator(hit.getEvent(), frameOffset);
				for (WatchConfigEntry wce : watches) {
					String watch = wce.getWatch();
					String watchResult;
					// A CFML context evaluates the watch as a CFML expression; otherwise it is run
					// by the Groovy evaluator, so the same watch text can give different results
					// depending on the frame.
					if (cfContext != null) {
						Object val = cfContext.evaluate(watch);
						watchResult = CFUtils.valueOf(val);
					} else {
						watchResult = evaluator.evaluateToString(watch);
					}
					TreeTableCell treeTableCell = new TreeTableCell("");
					treeTableCell.setEdit(watch);
					treeTableCell.setTooltip(Formatter.htmlEscape(watch));
					treeTableCell.setEscape(false);
					treeTableCell.setClasses("watch");
					treeTableCell.setEditUrl(Link.reactorCommand("debugWatches", "&tid=" + threadId + "&op=post&id=" + wce.getId() + "&offset=" + frameOffset));

					TreeTableCell resultCell = new TreeTableCell("<span class='var var-value'>" + Formatter.htmlEscape(Formatter.jsEscape(watchResult)) + "</span>");
					resultCell.setEscape(false);
					resultCell.setTooltip(Formatter.htmlEscape(watchResult));

					// Each watch adds two sibling roots, the editable expression and then its
					// result; only the expression node gets the remove link and the watch icon.
					TreeTableNode watchNode = watchTable.createRoot(Collections.singletonList(treeTableCell));
					watchTable.createRoot(Collections.singletonList(resultCell));
					watchNode.setRemovableLink(Link.reactorCommand("debugWatches", "&op=removeIt&id=" + wce.getId()));
					watchNode.setIcon(buildBundleResourceLink("/icons/Watch.gif"), "Watch Expression");
				}
			}

			// Scopes stay null outside CFML frames, and VariablePath.getRoots then receives null
			// for them.
			Collection<IScope> scopes = null;
			if (cfContext != null) {
				scopes = cfContext.getScopes();
			}
			// Source and editor data follow the frame chosen by the offset, not necessarily the
			// top frame.
			BreakpointLocation frame = stack.get(frameOffset);
			final Member m = frame.getMember();
			final Class clazz = m.getDeclaringClass();
			final String classname = clazz.getName();
			// Falls back to the class's simple name when the class reports no source file name, so
			// the editor title and the file-type lookup always have a value.
			String filename = JvmtiApi.getSourceFileName(clazz);
			if (filename == null || filename.isEmpty()) {
				filename = clazz.getSimpleName();
			}
			int lineNo = frame.getLineNumber();
			// A native method has no locals, which picks the empty-tree message below, and its
			// editor title reads "(Native Method)" instead of a line number.
			final boolean isNative = Modifier.isNative(m.getModifiers());

			// Roots merge the CFML scopes (when present) with the collected locals; an empty
			// result shows a single message row instead.
			Collection<VariablePathNode> roots = VariablePath.getRoots(scopes, variables);
			if (roots.isEmpty()) {
				if (isNative) {
					variablesTable.createRoot(Collections.singletonList(new TreeTableCell("No variables available in a native method")));
				} else {
					variablesTable.createRoot(Collections.singletonList(new TreeTableCell("No variables available at this location")));
				}
			} else {
				for (VariablePathNode root : roots) {
					String name = root.getName();
					LocalVariable variable = root.getVariable();
					Object variableValue = variable.getValue();

					String tooltip = buildTooltip(variable);
					String valueString = buildValueString(name, variable);

					String nameKey = "<span class='var var-name'>" + name + "</span> = ";
					// Editable variables show only the name and rely on the edit value for their
					// content; read-only ones show the full formatted value string.
					TreeTableCell nameCell = new TreeTableCell(variable.isEditable() ? nameKey : valueString);
					nameCell.setEdit(CFUtils.valueOf(variableValue));
					nameCell.setTooltip(Formatter.jsEscape(tooltip));
					nameCell.setEscape(false);

					TreeTableNode node = variablesTable.createRoot(Collections.singletonList(nameCell));
					if (name.equals("this")) {
						node.setIcon(buildBundleResourceLink("/icons/Field.gif"), "Field");
					} else {
						node.setIcon(buildBundleResourceLink("/icons/LocalVariable.gif"), "Local Variable");
					}

					// Editable values post to the set-variable page; non-editable, non-null values
					// get a lazy URL so their children are fetched when expanded. Both identify
					// the variable by a path of "/" plus its name, with hit, thread and frame.
					if (variable.isEditable()) {
						nameCell.setEditUrl(Link.reactorCommand("debugSetVariable",
								"&hit=" + hit.getId() + "&thread=" + threadId + "&path=/" + name + "&frame=" + frameOffset));
					} else if (variableValue != null) {
						node.setLazyUrl(Link.reactorCommand("debugGetVariableChildren",
								"&hit=" + hit.getId() + "&thread=" + threadId + "&path=/" + name + "&frame=" + frameOffset));
					}
				}
			}

			int mappedLineNo = -1;
			String mappedFilename = null;
			// Only classes whose source file ends in "_jsp.java" are mapped through their
			// SourceDebugExtension source map, turning the generated Java line into the JSP file
			// and line; a parse failure is logged and the unmapped values stay.
			if (filename.endsWith("_jsp.java")) {
				String classSourceDebug = JvmtiApi.getSourceDebugExtension(m.getDeclaringClass());
				if (classSourceDebug != null && !classSourceDebug.isEmpty()) {
					SourceMapParser parser = new SourceMapParser(classSourceDebug);
					try {
						SourceMap sMap = parser.parse();
						SourceMapLookup lookup = sMap.lookup(lineNo);
						if (lookup != null) {
							mappedFilename = lookup.getFilename();
							mappedLineNo = lookup.getLineNumber();
						}
					} catch (Exception e) {
						Log.logWarning("Failed to parse SourceDebugExtension for " + classname, e);
					}
				}
			}

			// The editor type follows the mapped JSP file when there is one, so a mapped file's
			// extension decides the highlighting.
			String fileType = filenameToEditorType(mappedFilename != null ? mappedFilename : filename);

			String fullFileName = null;
			// File to load is chosen in order: the source-mapped file, then the full file name
			// parsed from the class, then the plain file name. fullFileName is set only in the
			// second case and is later sent with breakpoint lookups and gutter clicks.
			String sourceFileName = mappedFilename;
			if (sourceFileName == null) {
				sourceFileName = FRLuceeSourceMapParser.parseFullFileNameFromClass(clazz);
				fullFileName = sourceFileName;
			}
			if (sourceFileName == null){
				sourceFileName = filename;
			}

			// A null result from the source inventory leads to the fallback chain: each disabled
			// or unsupported case puts an explanatory comment block in place of source and sets
			// errorContent, which later suppresses line markers.
			String content = sources.loadFile(classname, sourceFileName);
			Map<Integer, Integer> decompiledToSrcLine = null;
			Map<Integer, Integer> srcToLineDecompiledLine = null;
			boolean errorContent = false;
			if (content == null) {
				if (!DECOMPILE_ENABLED) {
					content = "/**\n* Decompilation has been disabled by your administrator.\n**/\n";
					fileType = "java";
					errorContent = true;
				} else if ((requestHeaders.get("__fusionreactor_external") == Boolean.TRUE)
						&& !DECOMPILE_EXTERNAL_ENABLED) {
					content = "/**\n* Decompilation has not been enabled over the external web server.\n* Please contact your administrator.\n**/\n";
					fileType = "java";
					errorContent = true;
				} else if (!decompiler.isAvailable()) {
					content = "/**\n* Decompilation requires Java 7 or higher\n**/\n";
					fileType = "java";
					errorContent = true;
				} else if (!decompiler.canDecompile(clazz)) {
					content = "/**\n* Decompilation is not supported on " + classname + "\n**/\n";
					fileType = "java";
					errorContent = true;
				} else {
					try {
						DecompilationResult res = decompiler.decompile(clazz);
						content = res.getText();
						fileType = "java";
						decompiledToSrcLine = res.getDecompiledToSourceLineNumbers();
						srcToLineDecompiledLine = res.getSourceToDecompiledLineNumbers();
					} catch (IOException ioe) {
						Log.logWarning("Failed to decompile " + classname, ioe);
					}
				}
			} else if (mappedFilename != null) {
				// The mapped JSP line and file are applied only when real source was loaded; with
				// generated source the frame's own line and file are kept.
				lineNo = mappedLineNo;
				filename = mappedFilename;
			}

			// The editor title is the last path element of the filename, e.g.
			// "/app/views/page.jsp" becomes "page.jsp".
			File file = new File(filename);
			String title = file.getName();

			final Thread thread = hit.getContext().getThread();
			// The active master transaction, if any, adds a Transaction Details action to the
			// editor toolbar.
			final BaseTransaction transaction = transit.getActiveMasterTransaction(thread);

			// A null content only occurs when generation threw an IOException, and the editor then
			// shows a "Source code is unavailable" notice.
			EditorSection editorSection = new EditorSection("__var_source",
					title + (isNative ? "(Native Method)" : ":" + lineNo),
					content == null ? "/**\n* Source code is unavailable.\n**/\n" : content, fileType == null ? "java" : fileType) {
				@Override
				protected Map getJsonObject() {
					Map jsonObject = super.getJsonObject();

					Map<String, String> scrollToView = new HashMap<String, String>();
					scrollToView.put("icon", "icon-bullseye");
					scrollToView.put("className", "");
					scrollToView.put("tooltip", "Scroll To Line");
					scrollToView.put("func", "scrollToEditorLine");
					scrollToView.put("id", "scrollToEditorLine");

					Map<String, Object> threadInfo = new HashMap<String, Object>();
					threadInfo.put("icon", "icon-align-left ");
					threadInfo.put("className", "");
					HashMap<String, String> threadInfoAttr = new HashMap<String, String>();
					threadInfoAttr.put("thread-id", String.valueOf(hit.getThreadId()));
					threadInfo.put("attr", threadInfoAttr);
					threadInfo.put("tooltip", "Thread Info");
					threadInfo.put("func", "toThreadInfo");
					threadInfo.put("id", "toThreadInfo");

					if (transaction != null) {
						Map<String, Object> txnDetails = new HashMap<String, Object>();
						txnDetails.put("icon", "icon-book");
						txnDetails.put("className", "");
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("txn-id", String.valueOf(transaction.getTransactionId()));
						txnDetails.put("attr", map);
						txnDetails.put("tooltip", "Transaction Details");
						txnDetails.put("func", "toTxnDetails");
						txnDetails.put("id", "toTxnDetails");
						jsonObject.put("actions", Arrays.asList(scrollToView, threadInfo, txnDetails));
					} else {
						jsonObject.put("actions", Arrays.asList(scrollToView, threadInfo));
					}

					return jsonObject;
				}
			};
			editorSection.setShowHeader(false);
			editorSection.setReadOnly(true);
			editorSection.setMinLines(null);
			editorSection.setMaxLines(null);
			editorSection.setHighlightActiveLine(false);
			editorSection.setHighlightGutterLine(false);
			// With generated source the gutter shows original line numbers instead of the editor's
			// own row numbers.
			if (decompiledToSrcLine != null) {
				editorSection.setGutterValues(decompiledToSrcLine);
			}
			// Gutter clicks call the client's toggle function with the filename and the
			// toggle-breakpoint URL; the full file name is added URL-escaped only when known.
			editorSection.setGutterClickFunction("toggle_breakpoint");

			Map<String, Object> clickData = new HashMap<String, Object>();
			clickData.put("filename", filename);
			clickData.put("url", "?p=debugToggleBreakpoint");
			if (fullFileName != null && !fullFileName.isEmpty()){
				clickData.put("fullfilename", Formatter.urlEscape(fullFileName));
			}
			editorSection.setGutterClickData(clickData);

			// Current-line and breakpoint markers are placed only over real or generated source,
			// never over the explanatory notices.
			if (content != null && !errorContent) {
				// Maps the paused line into generated text by walking back from it to the nearest
				// mapped original line. For example, paused at 42 with only 40 mapped to 17: the
				// walk stops at 40, the editor scrolls to 17, but lineNo becomes -1 because the
				// exact line was not mapped, so no current-line marker is drawn. If nothing down
				// to 0 maps, lineNo is also -1.
				if (srcToLineDecompiledLine != null && lineNo > 0) {
					int sourceLine = lineNo;
					Integer mapped = srcToLineDecompiledLine.get(sourceLine);
					while (mapped == null && sourceLine != 0) {
						sourceLine--;
						mapped = srcToLineDecompiledLine.get(sourceLine);
					}
					if (mapped != null) {
						if (sourceLine == lineNo) {
							lineNo = mapped;
						} else {
							lineNo = -1;
						}
						editorSection.setScrollToLine(mapped);
					} else {
						lineNo = -1;
					}
				} else {
					editorSection.setScrollToLine(lineNo);
				}

				// Breakpoint lines come from the lookup service for this file; when the filename
				// includes directories, registrations under the bare name are merged too, and a
				// later entry for the same line overwrites the earlier one.
				Map<Integer, Boolean> lineNumbers = new HashMap<Integer, Boolean>();
				lineNumbers.putAll(debugLookup.getLocationsForFile(filename,fullFileName));
				if (!file.getName().equals(filename)) {
					lineNumbers.putAll(getLineNumbersForFilename(file.getName()));
				}

				boolean lineSet = false;
				for (Map.Entry<Integer, Boolean> bpLineNumberEntry : lineNumbers.entrySet()) {
					int bpLineNumber = bpLineNumberEntry.getKey();
					boolean enabled = bpLineNumberEntry.getValue();

					// With generated source each breakpoint line is translated through the
					// original-to-generated map, and breakpoints on unmapped lines are not shown.
					if (srcToLineDecompiledLine != null) {
						Integer mapped = srcToLineDecompiledLine.get(bpLineNumber);
						if (mapped == null) {
							continue;
						}
						bpLineNumber = mapped;
					}

					// Editor rows are given as one less than the line number throughout. A
					// breakpoint on the paused line gets the current style (enabled or disabled)
					// plus the green highlight; others get red or gray.
					if (bpLineNumber == lineNo) {
						if (enabled) {
							editorSection.addBreakpoint(new Breakpoint(bpLineNumber - 1, "bp-current"));
							editorSection.addMarker(new Marker(bpLineNumber - 1, 0, bpLineNumber - 1, 999, "bp-mark-green", true, true));
						} else {
							editorSection.addBreakpoint(new Breakpoint(bpLineNumber - 1, "bp-current-disabled"));
							editorSection.addMarker(new Marker(bpLineNumber - 1, 0, bpLineNumber - 1, 999, "bp-mark-green", true, true));
						}
						lineSet = true;
					} else {
						editorSection.addBreakpoint(new Breakpoint(bpLineNumber - 1, enabled ? "bp-active" : "bp-disabled"));
						editorSection.addMarker(new Marker(bpLineNumber - 1, 0, bpLineNumber - 1, 999, enabled ? "bp-mark-red"
								: "bp-mark-gray", true, true));
					}
				}

				// When no breakpoint sits on the paused line (for example after a step), the
				// current line is still marked as the program counter; lineNo of -1 means the
				// position is unknown and nothing is drawn.
				if (!lineSet && lineNo != -1) {
					editorSection.addBreakpoint(new Breakpoint(lineNo - 1, "pc-current"));
					editorSection.addMarker(new Marker(lineNo - 1, 0, lineNo - 1, 999, "bp-mark-green", true, true));
				}
			}

			// Copied into a final local so the anonymous section below can read the frame offset.
			final int finalFrameOffset = frameOffset;
			TableSectionBuilder stackTraceSection = new TableSectionBuilder(new TableSection("__code_trace", "Frames") {
				@Override
				protected Map buildDataSection() {
					Map map = super.buildDataSection();
					map.put("type", "scroll-table");
					map.put("activeRow", finalFrameOffset);
					map.put("rowCount", stackTrace.size());
					// The "st" entry holds the whole trace as formatted HTML with links, built
					// from the same frames, locks and first contended monitor as the row table.
					map.put("st", stackTraceToFormattedHtml(stackTrace, finalFrameOffset, locks, !contendedMonitor.isEmpty() ? contendedMonitor.get(0) : null, Long.parseLong(threadId),luceeFullFileNames));

					HashMap<String, String> viewTrace = new HashMap<String, String>();
					viewTrace.put("icon", "icon-external-link");
					viewTrace.put("className", "");
					viewTrace.put("tooltip", "View Stack Trace");
					viewTrace.put("func", "viewStackTrace");
					viewTrace.put("id", "viewStackTrace");

					HashMap<String, String> scrollTO = new HashMap<String, String>();
					scrollTO.put("icon", "icon-bullseye");
					scrollTO.put("className", "");
					scrollTO.put("tooltip", "Scroll to selected");
					scrollTO.put("func", "scrollToActiveFrame");
					scrollTO.put("id", "scrollToFrameSelect");

					HashMap<String, String> arrowUp = new HashMap<String, String>();
					arrowUp.put("icon", "icon-arrow-up");
					arrowUp.put("className", finalFrameOffset == 0 ? "disabled" : "");
					arrowUp.put("tooltip", "Previous Frame");
					arrowUp.put("func", "prevFrame");
					arrowUp.put("id", "prevFrameSelect");

					HashMap<String, String> downArrow = new HashMap<String, String>();
					downArrow.put("icon", "icon-arrow-down");
					// The previous-frame arrow is disabled at offset 0 and the next-frame arrow at
					// the last frame.
					downArrow.put("className", finalFrameOffset == stackTrace.size() - 1 ? "disabled" : "");
					downArrow.put("tooltip", "Next Frame");
					downArrow.put("func", "nextFrame");
					downArrow.put("id", "nextFrameSelect");

					map.put("actions", Arrays.asList(viewTrace, scrollTO, arrowUp, downArrow));

					return map;
				}
			});
			stackTraceSection.setShowHeader(false);
			stackTraceSection.setClass("frames");
			stackTraceSection.setHeaders(new String[] {""}, new double[] {100});
			stackTraceSection.getSection().setUseStripedStyle(false);
			// Rows are added after the section is created; the overridden data section and these
			// rows are both produced from the same lists.
			addToTable(cfContext, stackTraceSection, stackTrace, frameOffset, locks, !contendedMonitor.isEmpty() ? contendedMonitor.get(0) : null,
					Long.parseLong(threadId),luceeFullFileNames);

			// Lays out the four parts of the detail view: editor on top and frames, variables and
			// watches below in a 20:60:20 split.
			ColumnSection stackTraceColumns = new ColumnSection("__bottom_cols", "Stack Trace") {
				@Override
				protected Map getJsonObject() {
					Map jsonObject = super.getJsonObject();
					jsonObject.put("type", "debugsection");
					jsonObject.put("top", editorSection);
					jsonObject.put("left", stackTraceSection.getSection());
					jsonObject.put("mid", variablesTable);
					jsonObject.put("right", watchTable);
					jsonObject.put("ratio", "20:60:20");
					return jsonObject;
				}
			};

			stackTraceColumns.setShowHeader(false);
			builder.addSection(stackTraceColumns);

			setPageString(builder.toJSONString());
		} else {
			// No paused hit for this thread: the page keeps refreshing and reports whether the
			// thread still exists.
			final PageBuilder pageBuilder = new PageBuilder("nopausedpage", "Thread " + threadId + " paused");
			pageBuilder.addCssSource(buildBundleResourceLink("/css/jvmti.css"));
			pageBuilder.addJsSource(buildBundleResourceLink("/js/jvmti.js"));
			pageBuilder.addHiddenRefreshTimer(PageBuilder.RefreshValue.One);

			// ThreadMXBean returns null for a thread id that is no longer alive, which picks the
			// "finished" message.
			ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(Long.parseLong(threadId));
			if (info == null) {
				CustomSectionBuilder b = pageBuilder.addTextSection("Thread : " + threadId + " is no longer running</br></br>Click <a class='jvmtilink' href='" + Link.reactorCommand(PAGE_URL) + "'>here</a> to go the Thread View",
						" alert alert-warn left");
				b.setAsUpdatable(true);
				pageBuilder.setHeading("Thread : " + threadId + " finished");
			} else {
				CustomSectionBuilder b = pageBuilder.addTextSection("Thread : " + threadId + " - \"" + info.getThreadName() + "\" is currently running</br></br>Click <a class='jvmtilink' href='" + Link.reactorCommand(PAGE_URL) + "'>here</a> to go the Thread View",
						" alert alert-success left");
				b.setAsUpdatable(true);
				pageBuilder.setHeading("Thread : " + threadId + " - \"" + info.getThreadName() + "\" running");
			}

			setPageString(pageBuilder.toJSONString());
		}

	}

	/**
	 * Same as the three-argument form with no fixed hash code, so one is computed from the value.
	 */
	public static String buildValueString(String name, LocalVariable variable) {
		return buildValueString(name, variable, null);
	}

	/**
	 * Formats a variable as HTML "name = {Type@hash} detail". Strings, numbers and primitives show
	 * just the escaped value; maps, collections and sizeable scopes add their size; other scopes
	 * and arrays show only the type part; any other object adds its CFML string value. A null
	 * value shows its declared class when the type is a Class.
	 */
	public static String buildValueString(String name, LocalVariable variable, String hashCode) {
		String nameKey = "<span class='var var-name'>" + name + "</span> = ";
		if (variable == null) {
			return nameKey + "<span class='var var-value'>null</span>";
		}

		Object value = variable.getValue();
		if (value == null) {
			Type type = variable.getType();
			if (type instanceof Class) {
				return nameKey + "<span class='var var-type'>{" + toShortObjectString((Class) type, null, hashCode)
						+ "}</span>&nbsp;<span class='var var-value'>null</span>";
			} else {
				return nameKey + "<span class='var var-value'>null</span>";
			}
		}

		try {
			// Boxed values are never primitive classes, so in practice this branch catches String
			// and Number values.
			if (value instanceof String || value instanceof Number || value.getClass().isPrimitive()) {
				return nameKey + "<span class='var var-value'>" + Formatter.htmlEscape(Formatter.jsEscape(CFUtils.valueOf(value, hashCode)))
						+ "</span>";
			} else if (value instanceof Map) {
				return nameKey + "<span class='var var-type'>{" + toShortObjectString(value, hashCode)
						+ "}</span>&nbsp;<span class='var var-value'> size = " + ((Map) value).size() + " </span>";
			} else if (value instanceof Collection) {
				return nameKey + "<span class='var var-type'>{" + toShortObjectString(value, hashCode)
						+ "}</span>&nbsp;<span class='var var-value'> size = " + ((Collection) value).size() + " </span>";
			} else if (value instanceof ISizeableScope) {
				return nameKey + "<span class='var var-type'>{" + toShortObjectString(value, hashCode)
						+ "}</span>&nbsp;<span class='var var-value'> size = " + ((ISizeableScope) value).size() + " </span>";
			} else if (value instanceof IScope) {
				return nameKey + "<span class='var var-type'>{" + toShortObjectString(value, hashCode) + "}</span>";
			} else if (value.getClass().isArray()) {
				return nameKey + "<span class='var var-type'>{" + toShortObjectString(value, hashCode) + "}</span>";
			} else {
				return nameKey + "<span class='var var-type'>{" + toShortObjectString(value, hashCode)
						+ "}</span>&nbsp;<span class='var var-value'>" + Formatter.htmlEscape(CFUtils.valueOf(value, hashCode)) + "</span>";
			}
		}
		catch (NullPointerException e) {
			// An NPE from any formatting step, such as a size or value lookup, is answered with
			// the type part and "size = null" instead of failing the page.
			return nameKey + "<span class='var var-type'>{" + toShortObjectString(value, hashCode)
					+ "}</span>&nbsp;<span class='var var-value'> size = null </span>";
		}
	}

	/**
	 * Package-private shorthand that always computes the hash code.
	 */
	static String toShortObjectString(final Object obj) {
		return toShortObjectString(obj, null);
	}

	/**
	 * Scope wrappers are shown by the class and identity of the object they wrap rather than by
	 * the wrapper itself.
	 */
	public static String toShortObjectString(final Object obj, String hashCode) {
		if (obj instanceof IScope) {
			return toShortObjectString(((IScope) obj).getScope().getClass(), ((IScope) obj).getScope(), hashCode);
		} else {
			return toShortObjectString(obj.getClass(), obj, hashCode);
		}
	}

	/**
	 * Create short string representation of a given object.
	 *
	 * @param clazz the class
	 * @param obj   the object
	 * @param hash  the hash code to show, or null to compute one
	 * @return the short string
	 */
	private static String toShortObjectString(Class clazz, final Object obj, String hash) {
		// With no instance only the type is shown, e.g. a null String[] gives "String[]".
		if (obj == null) {
			if (clazz.isArray()) {
				return simpleClassName(clazz.getComponentType()) + "[]";
			}
			return simpleClassName(clazz);
		}

		// A supplied hash is used as given; otherwise the object's own hashCode in hex, falling
		// back to the identity hash if hashCode throws, as it may for objects in an unusual state.
		String hashCode = hash;
		if (hashCode == null) {
			try {
				hashCode = Integer.toHexString(obj.hashCode());
			}
			catch (Throwable t) {
				hashCode = Integer.toHexString(System.identityHashCode(obj));
			}
		}
		// Arrays include their length, e.g. a three-element String[] gives
		// "String[3]@1b6d3586"-style text; other objects give "SimpleName@hash".
		if (clazz.isArray()) {
			return simpleClassName(clazz.getComponentType()) + '[' + Array.getLength(obj) + "]@" + hashCode;
		} else {
			return simpleClassName(clazz) + "@" + hashCode;
		}
	}

	/**
	 * Strips the package by cutting at the last dot, e.g. "java.util.HashMap" gives "HashMap";
	 * nested classes keep the "$" part, e.g. "Outer$Inner".
	 */
	private static String simpleClassName(Class clazz) {
		String name = clazz.getName();
		int i = name.lastIndexOf(".");
		if (i == -1) {
			return name;
		}
		return name.substring(i + 1);
	}

	/**
	 * Tooltip text is the fully qualified class of the value, of the wrapped object for scopes, or
	 * "null" when there is no variable or no value.
	 */
	public static String buildTooltip(LocalVariable variable) {
		if (variable == null) {
			return "null";
		}

		Object value = variable.getValue();
		if (value == null) {
			return "null";
		} else if (value instanceof IScope) {
			return ((IScope) value).getScope().getClass().getName();
		} else {
			Class<?> clazz = value.getClass();
			if (clazz == null) {
				return "null";
			} else {
				String clazzName = clazz.getName();
				if (clazzName == null) {
					return "null";
				}

				return clazzName;
			}
		}
	}

	/**
	 * Queries OSGi for breakpoint registration services whose "filename" property matches and
	 * returns each line trigger's line mapped to its enabled flag; other trigger types are ignored
	 * and an empty map means no matches.
	 */
	public Map<Integer, Boolean> getLineNumbersForFilename(String filename) throws InvalidSyntaxException {
		ServiceReference[] refs = context.getBundleContext().getServiceReferences(IBreakpointRegistration.class.getName(),
				"(filename=" + filename + ")");
		Map<Integer, Boolean> lineNumbers = new HashMap<Integer, Boolean>();

		if (refs != null) {
			for (ServiceReference ref : refs) {
				IBreakpointRegistration bpReg = (IBreakpointRegistration) context.getBundleContext().getService(ref);
				if (bpReg != null) {
					ITrigger trigger = bpReg.getTrigger();

					if (trigger instanceof LineTrigger) {
						LineTrigger line = (LineTrigger) trigger;

						// The trigger's own filename is checked too, so only triggers whose
						// filename equals the requested name are counted.
						if (line.getFilename().equals(filename)) {
							lineNumbers.put(line.getLineNumber(), bpReg.isEnabled());
						}
					}
				}
			}
		}

		return lineNumbers;
	}

	/**
	 * Maps a file name to an editor mode by its lowercased extension, e.g. "Index.JSP" gives
	 * "jsp". CFML extensions (cfm, cfc, cfml) all give the CFML mode.
	 */
	public static String filenameToEditorType(String filename) {
		int dot = filename.lastIndexOf('.');
		// With no dot, or a trailing dot, the whole name is returned unchanged, e.g. "Makefile" or
		// "file.".
		if (dot == -1 || filename.length() <= dot + 1) {
			return filename;
		}
		String suffix = filename.substring(dot + 1);
		suffix = suffix.toLowerCase();
		if ((suffix.equals("cfm")) || (suffix.equals("cfc")) || (suffix.equals("cfml"))) {
			return "coldfusion";
		}
		return suffix;
	}

	/**
	 * Pop-up form for CF Set. Hidden fields carry thread, hit and, when present, frame and
	 * details, so the submit to op=cfset&apply reaches doOperation with the same target and
	 * returns to the detail view.
	 */
	public void showCfSetModal() {
		PopUpPageBuilder builder = new PopUpPageBuilder("cfset_pop", "CF Set");
		FormSectionBuilder formSectionBuilder = builder.addFormSection("cfset_form", "");

		formSectionBuilder.setShowHeader(false);
		formSectionBuilder.addTextField("name", "Variable", "The name of the variable to create or modify." +
				"  This supports normal CFML scope syntax.</br>E.g.</br><pre>VARIABLES.example\nREQUEST.example</pre>");
		formSectionBuilder.addTextField("value", "Expression", "The CFML expression to set the variable too.</br>E.g.</br><pre>#i# + #j#\n'a string'\n3.14</pre>");

		formSectionBuilder.addHiddenTextField("thread", parameters.get("thread"));
		formSectionBuilder.addHiddenTextField("hit", parameters.get("hit"));
		if (parameters.containsKey("frame")) {
			formSectionBuilder.addHiddenTextField("frame", parameters.get("frame"));
		}

		if (parameters.containsKey("details")) {
			formSectionBuilder.addHiddenTextField("details", "");
		}

		IControl add = builder.addBottomButton("add_submit_btn", "Set", "");
		// The submit URL has "apply" set, which sends doOperation to cfSet instead of redrawing
		// this dialog.
		add.setEventFunction("submitFormStatic", new String[] {Link.reactorCommand("debugThreads", "&op=cfset&apply")});

		setPageString(builder.toJSONString());
	}

	/**
	 * Adds one table row per stack frame, id equal to its index, with the row at frameOffset
	 * marked active. After frame 0 it may add a "waiting on" row, and after any frame one row per
	 * monitor held at that depth.
	 */
	private void addToTable(IPageContext cfContext, TableSectionBuilder stackTraceSection, List<StackTraceElement> stackTrace, int frameOffset,
							Map<Integer, List<Object>> locks, Object contendedMonitor, long threadId, Map<Integer, String> luceeFullFileNames) {

		// Starts at -1 so the pre-increment makes the first frame's index 0, matching the lock map
		// and full-file-name keys.
		int counter = -1;
		for (StackTraceElement stackTraceElement : stackTrace) {
			counter++;
			String frameCell = buildFrame(cfContext, stackTraceElement, counter);
			RowBuilder rowBuilder = stackTraceSection.addRow(String.valueOf(counter));
			rowBuilder.getRow().addRowClass("frame-select");
			if (frameOffset == counter) {
				rowBuilder.getRow().addRowClass("active");
			}
			Cell cell = rowBuilder.addCell(frameCell);
			cell.setTitle(buildTitle(cfContext, stackTraceElement));
			cell.addAttr("decomp-line", String.valueOf(stackTraceElement.getLineNumber()));
			cell.addAttr("decomp-class", stackTraceElement.getClassName());
			String luceeFullFileName = luceeFullFileNames.get(counter);
			if (luceeFullFileName != null){
				cell.addAttr("decomp-full-file-name", Formatter.urlEscape(luceeFullFileName));
			}

			List<Object> lockList = locks.get(counter);
			// Contention is reported only under the top frame. A contended monitor from the
			// listener is used unless it is the parked context itself; if the listener gave none,
			// the JVM's lock info for the thread is used instead.
			if (counter == 0) {
				if (contendedMonitor != null) {
					if (!(contendedMonitor instanceof ParkedThreadContext)) {
						generateContentionCell(contendedMonitor.getClass().getName(), System.identityHashCode(contendedMonitor), counter,
								stackTraceSection);
					}
				} else {
					ThreadMXBean tmx = ManagementFactory.getThreadMXBean();
					ThreadInfo ti = tmx.getThreadInfo(threadId);
					if (ti != null) {
						LockInfo lockInfo = ti.getLockInfo();
						if (lockInfo != null) {
							generateContentionCell(lockInfo.getClassName(), lockInfo.getIdentityHashCode(), counter, stackTraceSection);
						}
					}
				}
			}
			if (lockList != null) {
				if (!lockList.isEmpty()) {
					for (Object lock : lockList) {
						String str = "&nbsp;&nbsp;- locked <a style=\"cursor: pointer;\" name='lockedLink'><0x"
								+ Integer.toHexString(System.identityHashCode(lock)) + "></a> (a <span class='traceClass'>"
								+ lock.getClass().getName() + "</span>)<br/>";

						RowBuilder lockRow = stackTraceSection.addRow("lock-" + counter);
						Cell lockCell = lockRow.addCell(str);
						lockCell.setTitle("&nbsp;&nbsp;- locked " + Integer.toHexString(System.identityHashCode(lock)) + " (a "
								+ lock.getClass().getName() + ")");
					}
				}
			}
		}
	}

	/**
	 * Adds a "waiting on" row showing the identity hash in hex and the lock's class; the row id is
	 * "contended-" plus the frame index.
	 */
	private void generateContentionCell(String className, int hashCode, int counter, TableSectionBuilder builder) {
		String str = "&nbsp;- waiting on <a style=\"cursor: pointer;\" name='lockedLink'><0x" + Integer.toHexString(hashCode)
				+ "></a> (a <span class='traceClass'>" + className + "</span>)<br/>";
		RowBuilder contendedRow = builder.addRow("contended-" + counter);
		Cell contendedCell = contendedRow.addCell(str);
		contendedCell.setTitle("&nbsp;- waiting on " + Integer.toHexString(hashCode) + " (a " + className + ")");
	}

	/**
	 * Plain-text title for a frame: method, then "native", "unknown" for line -1, or the line
	 * number, then the class or CFML file name.
	 */
	private String buildTitle(IPageContext cfContext, StackTraceElement stackTraceElement) {
		return Formatter.htmlEscape(stackTraceElement.getMethodName()) + ":" +
				(stackTraceElement.isNativeMethod() ? "native" : (stackTraceElement.getLineNumber() == -1 ? "unknown" :
						stackTraceElement.getLineNumber())) + ", " + classTooltip(cfContext, stackTraceElement.getClassName(), stackTraceElement.getFileName());
	}

	/**
	 * Classes without a package whose file ends in cfm or cfc are titled by the file name; all
	 * others by the class name.
	 */
	private String classTooltip(IPageContext cfContext, String className, String fileName) {
		int i = className.lastIndexOf('.');
		if (i == -1 && fileName != null && (fileName.endsWith("cfm") || fileName.endsWith("cfc"))) {
			return fileName;
		}
		return className;
	}

	/**
	 * Frame cell HTML: method, line (or "native"), then the class split into simple name and
	 * package.
	 */
	private String buildFrame(IPageContext cfContext, StackTraceElement stackTraceElement, int counter) {
		return methodNameLink(stackTraceElement.getMethodName(), stackTraceElement.getClassName(), counter, stackTraceElement.getLineNumber()) +
				":" +
				(stackTraceElement.isNativeMethod() ? "native" : stackTraceElement.getLineNumber()) + ", " +
				reverseClassName(cfContext, stackTraceElement.getClassName(), stackTraceElement.getFileName());
	}

	/**
	 * Only the escaped method name is used; the class, index and line arguments do not affect the
	 * output.
	 */
	private String methodNameLink(String methodName, String javaClass, int counter, int line) {
		return "<span class='method traceMethod'>" + Formatter.htmlEscape(methodName) + "</span>";

	}

	/**
	 * Shows a class as "Simple (package)", e.g. "java.util.HashMap" gives "HashMap (java.util)".
	 * For a class without a package from a cfm or cfc file the file name is split instead, e.g.
	 * "/app/index.cfm" gives "index.cfm (/app)".
	 */
	private String reverseClassName(IPageContext cfContext, String className, String fileName) {
		int i = className.lastIndexOf('.');
		if (i == -1 && fileName != null && (fileName.endsWith("cfm") || fileName.endsWith("cfc"))) {
			// Forward slashes are tried before backslashes so that both Unix and Windows paths
			// split at their last separator.
			int slashIndex = fileName.lastIndexOf("/");
			String substring;
			if (slashIndex == -1) {
				int backslashIndex = fileName.lastIndexOf("\\");
				if (backslashIndex == -1) {
					return "<span class='traceClass'>" + fileName + "</span>";
				}
				substring = fileName.substring(backslashIndex + 1);
				return "<span class='traceClass'>" + substring + "</span> (" +
						fileName.substring(0, backslashIndex) + ")";
			}

			substring = fileName.substring(slashIndex + 1);
			return "<span class='traceClass'>" + substring + "</span> (" +
					fileName.substring(0, slashIndex) + ")";
		}

		// A class without a package from any other file is shown by name alone.
		if (i == -1) {
			return "<span class='traceClass'>" + className + "</span>";
		}

		String substring = className.substring(i + 1);
		return "<span class='traceClass'>" + substring + "</span> (" +
				className.substring(0, i) + ")";
	}

	/**
	 * Renders the trace as HTML lines in the usual Java stack trace style: class and method link
	 * to the class viewer, and a known file and positive line link to a new line trigger. Monitor
	 * lines follow their frame, as in addToTable.
	 */
	public String stackTraceToFormattedHtml(List<StackTraceElement> elements, int frameOffset, Map<Integer, List<Object>> locks,
											Object contendedMonitor, long tid,Map<Integer,String> luceeFullFileNames) {
		int decompileId = -1;
		int frameId = -1;

		StringBuilder str = new StringBuilder();

		for (StackTraceElement element : elements) {
			frameId++;
			decompileId++;
			// A null frame still uses up both counters, so indexes stay aligned with list
			// positions.
			if (element == null) {
				continue;
			}

			int ln = element.getLineNumber();
			String classname = element.getClassName();

			str.append("<span class='traceClass'>");

			str.append("<a class='decompileLink' href='")
					.append(Link.reactorCommand("decompile", "&classname=" + classname +
							"&lineNo=" + ln)).append("&advanceModal=true&index=").append(decompileId).append("&filename=")
					.append(element.getFileName());
			String luceeFullFileName = luceeFullFileNames.get(frameId);
			if (luceeFullFileName != null){
				str.append("&fullfilename=").append(Formatter.urlEscape(luceeFullFileName));
			}
			str.append("'>")
					.append(classname)
					.append("</a>");

			str.append("</span>");

			str.append(".<span class='traceMethod'>");
			String methodName = element.getMethodName();
			methodName = Formatter.htmlEscape(methodName);
			str.append("<a class='decompileLink' href='")
					.append(Link.reactorCommand("decompile", "&classname=" + classname +
							"&advanceModal=true&method=" + methodName + "&lineNo=" + ln)).append("&index=").append(decompileId).append
					("&filename=")
					.append(element.getFileName());
			if (luceeFullFileName != null){
				str.append("&fullfilename=").append(Formatter.urlEscape(luceeFullFileName));
			}
			str.append("'>")
					.append(methodName)
					.append("</a>");
			str.append("</span>");

			if (element.isNativeMethod()) {
				str.append("(<span class='traceFile'>Native Method</span>)");
			} else {
				str.append("(");
				String filename = element.getFileName();
				boolean addedLink = false;
				// A trigger link is added only when the file name is known and the line is
				// positive; native frames take the other branch and unknown lines get plain text.
				if (filename != null && ln > 0) {
					addedLink = true;

					// For generated CFML classes the CFML function name is added to the trigger
					// link along with the file name.
					String cfFunction = JvmtiHelper.getCFFunctionFromClassname(classname);
					str.append("<a class='useHistory' href='");
					str.append(Link.reactorCommand("debugNewTrigger", "&trigger=line&line_file=" + filename
							+ "&line_no=" + ln + "&method_name=" + classname + "." + methodName
							+ (cfFunction != null ? "&cf_filename=" +
							filename + "&cf_function_name=" + cfFunction : "")));
					str.append("'>");
				}

				str.append("<span class='traceFile'>");
				if (filename == null) {
					str.append("Unknown Source");
				} else {
					str.append(element.getFileName());
				}
				str.append("</span>");
				if (ln > 0) {
					str.append(":<span class='traceLine'>").append(ln).append("</span>");
				}

				if (addedLink) {
					str.append("</a>");
				}

				str.append(")");
			}
			str.append("<br/>");
			// Mirrors addToTable: a contended monitor that is not the parked context, or else the
			// JVM's lock info, is listed once under the top frame only.
			if (frameId == 0) {
				if (contendedMonitor != null) {
					if (!(contendedMonitor instanceof ParkedThreadContext)) {
						decompileId++;
						generateLockOrContention(decompileId, str, contendedMonitor, "waiting on");
					}
				} else {
					ThreadMXBean tmx = ManagementFactory.getThreadMXBean();
					ThreadInfo ti = tmx.getThreadInfo(tid);
					if (ti != null) {
						LockInfo lockInfo = ti.getLockInfo();
						if (lockInfo != null) {
							generateLockOrContention(decompileId, str, lockInfo, "waiting on");
						}
					}
				}
			}
			// Held monitors are listed under the frame at the depth where they were recorded; null
			// entries are skipped.
			List<Object> lockList = locks.get(frameId);
			if (lockList != null) {
				if (!lockList.isEmpty()) {
					for (Object lock : lockList) {
						if (lock != null) {
							decompileId++;
							generateLockOrContention(decompileId, str, lock, "locked");
						}
					}
				}
			}
		}

		return str.toString();
	}

	/**
	 * Writes one " - locked" or " - waiting on" line with the hex identity hash and a class link.
	 * LockInfo supplies its recorded class and hash; other objects use their runtime class and
	 * identity hash.
	 */
	private void generateLockOrContention(int decompileId, StringBuilder str, Object lock, String prefix) {
		int hashCode;
		String className;
		if (lock instanceof LockInfo) {
			className = ((LockInfo) lock).getClassName();
			hashCode = ((LockInfo) lock).getIdentityHashCode();
		} else {
			className = lock.getClass().getName();
			hashCode = System.identityHashCode(lock);
		}
		str.append(" - " + prefix + " <0x");
		str.append(Integer.toHexString(hashCode));
		str.append("> (a ");
		String additionalChars = "";
		// Object-array descriptors are split so only the element class is linked, e.g.
		// "[Ljava.lang.Object;" writes "[L" as text and links "java.lang.Object".
		if (!lock.getClass().isPrimitive() && className.startsWith("[") && className.endsWith(";")) {
			additionalChars = className.substring(0, 2);
			className = className.substring(2, className.length() - 1);
		}
		str.append("<span class='traceClass'>" + additionalChars + "<a class='decompileLink' href='");
		str.append(Link.reactorCommand("decompile", "&classname=" + className +
				"&advanceModal=true&index=" + decompileId));
		str.append("'>");
		str.append(className);
		str.append("</a></span>)<br/>");

	}

	/**
	 * Bind and unbind pairs for the mandatory references; each unbind clears the field only if it
	 * still holds the instance being removed, so a replacement bound first is not lost.
	 */
	protected void bindTransit(ITransit transit) {
		this.transit = transit;
	}

	protected void unbindTransit(ITransit transit) {
		if (this.transit == transit) {
			this.transit = null;
		}
	}

	protected void bindSources(ISourceInventory sources) {
		this.sources = sources;
	}

	protected void unbindSources(ISourceInventory inventory) {
		if (this.sources == inventory) {
			this.sources = null;
		}
	}

	protected void bindDecompiler(IDecompiler decompiler) {
		this.decompiler = decompiler;
	}

	protected void unbindDecompiler(IDecompiler decompiler) {
		if (this.decompiler == decompiler) {
			this.decompiler = null;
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

	protected void bindDebugLookup(IJvmtiLookup debugLookup) {
		this.debugLookup = debugLookup;
	}

	protected void unbindDebugLookup(IJvmtiLookup lookup) {
		if (this.debugLookup == lookup) {
			this.debugLookup = null;
		}
	}
}
