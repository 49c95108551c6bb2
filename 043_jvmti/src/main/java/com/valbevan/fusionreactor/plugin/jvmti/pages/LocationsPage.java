/*
 * Shows where one breakpoint registration is placed; the registration is looked up as an OSGi
 * service by the service.id given in the id parameter. The result appears either as a full page
 * with a refresh control or, when modal=true, as a pop-up. With op=enable the registration is
 * enabled before the lookup, so the same response already shows the change. When there are no
 * locations, the page explains why: either the class was redefined, or, per trigger type, which
 * loaded classes match the trigger and what each of them lacks. Otherwise each location becomes a
 * table row, and a missing or ambiguous registration redirects to the triggers page.
 */
package com.valbevan.fusionreactor.plugin.jvmti.pages;

import com.valbevan.fusionreactor.plugin.jvmti.BreakpointLocation;
import com.valbevan.fusionreactor.plugin.jvmti.FieldLocation;
import com.valbevan.fusionreactor.plugin.jvmti.FindClassByClassname;
import com.valbevan.fusionreactor.plugin.jvmti.FindClassByFilename;
import com.valbevan.fusionreactor.plugin.jvmti.IBreakpointRegistration;
import com.valbevan.fusionreactor.plugin.jvmti.ILocation;
import com.valbevan.fusionreactor.plugin.jvmti.ITrigger;
import com.valbevan.fusionreactor.plugin.jvmti.api.JvmtiApi;
import com.valbevan.fusionreactor.plugin.jvmti.trigger.ExceptionTrigger;
import com.valbevan.fusionreactor.plugin.jvmti.trigger.FieldTrigger;
import com.valbevan.fusionreactor.plugin.jvmti.trigger.LineTrigger;
import com.valbevan.fusionreactor.plugin.jvmti.trigger.MethodEntryTrigger;
import com.valbevan.fusionreactor.plugin.template.builder.RowBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.IPageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.PopUpPageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;
import com.valbevan.fusionreactor.plugin.toolkit.decompiler.IDecompiler;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service
public class LocationsPage extends PageContributorImpl {

	static public final String PAGE_URL = "debugLocations";

	/**
	 * Column headings and their width shares, matched by index. The widths sum to 100, and each
	 * row below adds exactly three cells in this order.
	 */
	private static final String[] HEADERS = new String[]{ "Location", "Class Information", "State" };

	private static final double[] WIDTHS = new double[]{ 40, 40, 20 };

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected IDecompiler decompiler;

	@Override
	protected void doCommand() throws Exception {

		String id = parameters.get("id");
		String modal = parameters.get("modal");
		String op = parameters.get("op");

		// Enabling runs before the lookup below, so the rendered state already includes it. The
		// re-enable link built further down returns to this page with op=enable.
		if (op != null && op.equals("enable")) {
			enableBreakpoint(id);
		}

		IPageBuilder page;
		// Only the exact string "true" selects the pop-up builder. Any other value, or none, gives
		// the full page with its Sixty refresh control.
		if (modal != null && modal.equals("true")) {
			page = new PopUpPageBuilder(getPageUrlId(), "Breakpoint Information");
		} else {
			page = new PageBuilder(getPageUrlId(), "Breakpoint Locations");
			((PageBuilder) page).addRefreshControl(PageBuilder.RefreshValue.Sixty);
		}

		page.addJsSource(buildBundleResourceLink("/js/jvmti.js"));
		page.addCssSource(buildBundleResourceLink("/css/jvmti.css"));

		{
			// Look up breakpoint registration.
			//
			ServiceReference[] refs = context.getBundleContext()
			.getServiceReferences(IBreakpointRegistration.class.getName(), "(service.id=" + escapeFilterValue(id) + ")");

			// Anything other than exactly one matching reference falls through to the redirect at
			// the end. This includes null, which OSGi returns when nothing matches.
			if (refs != null && refs.length == 1) {
				ServiceReference ref = refs[ 0 ];
				IBreakpointRegistration bpReg = (IBreakpointRegistration) context.getBundleContext().getService(ref);

				if (bpReg != null) {

					Collection<ILocation> locations = bpReg.getLocations();

					Cell listenerCell = TriggersPage.getCell(bpReg.getListener());
					Cell triggerCell = TriggersPage.getCell(bpReg.getTrigger());

					// The trigger and handler summary is shown first in every branch, ahead of the
					// location details or issues.
					page.addCodeSection("Breakpoint", "<b>Breakpoint</b> : " + triggerCell.getValue() + "<br>"
							+ "<b>Handler</b> : " + listenerCell.getValue(), " alert alert-info left");

					// No locations because the class was redefined or retransformed.
					//
					if (locations.isEmpty() && bpReg.isOnRedefinedClass()) {

						StringBuilder message = new StringBuilder();

						message.append("<b>This breakpoint has been automatically disabled.</b><br>");
						message.append("<br>");
						message.append("This breakpoint is currently defined against a Java class ");
						message.append("which has been redefined or retransformed by another Java agent.<br>");
						message.append("When this class is redefined/retransformed all breakpoints are automatically disabled by Java.<br>");
						message.append("The ").append("Production Debugger").append(" cannot automatically enable these.  This must be done manually.<br>");
						message.append("<br>");

						message.append("Click <a href='");
						String enableLink = Link.reactorCommand("debugLocations", "&id=" + id + "&op=enable");
						message.append(enableLink);
						message.append("'>here</a> to re-enable the breakpoint.");

						page.addTextSection(message.toString(), " left alert alert-warn");
					} else if (locations.isEmpty()) {
						StringBuilder sb = new StringBuilder();

						// Each trigger branch below searches the classes currently loaded and
						// writes one line per match explaining why no location exists. A trigger
						// of any other type leaves the issues text empty.
						ITrigger trigger = bpReg.getTrigger();

						if (trigger instanceof LineTrigger) {

							LineTrigger line = (LineTrigger) trigger;

							String searchFilename = line.getFilename();
							FindClassByFilename finder = new FindClassByFilename(searchFilename);
							JvmtiApi.listClasses(finder);
							List<Class> found = finder.getMatches();

							if (found.isEmpty()) {
								sb.append("No loaded classes found with filename '")
								.append(searchFilename)
								.append("'");
							} else {
								sb.append("Found ")
								.append(found.size())
								.append(" classes with the filename '")
								.append(searchFilename)
								.append("'\n");

								int lineNumber = line.getLineNumber();

								for (Class c : found) {
									sb.append("Class '");
									sb.append(makeDecompileLink(c.getName()));

									// A null result means that class has no executable code on
									// that line. A class that does have code there gets only its
									// name on the line.
									BreakpointLocation pos = BreakpointLocation.findLocationForLineNumber(c, lineNumber);
									if (pos == null) {
										sb.append("' does not have any executable code on line ")
										.append(lineNumber);
									}
									sb.append("\n");
								}
							}
						} else if (trigger instanceof MethodEntryTrigger) {

							MethodEntryTrigger methodTrigger = (MethodEntryTrigger) trigger;

							String searchClassname = methodTrigger.getClassname();
							FindClassByClassname finder = new FindClassByClassname(searchClassname);
							JvmtiApi.listClasses(finder);
							List<Class> found = finder.getMatches();

							if (found.isEmpty()) {
								sb.append("No loaded classes found with classname '")
								.append(searchClassname)
								.append("'");
							} else {
								sb.append("Found ")
								.append(found.size())
								.append(" classes with the classname '")
								.append(searchClassname)
								.append("'\n");

								String methodName = methodTrigger.getMethodName();

								for (Class c : found) {
									sb.append("Class '");
									sb.append(makeDecompileLink(c.getName()));

									try {
										// The method name is checked against the declared
										// methods, and a SecurityException is reported the
										// same as a missing name.
										boolean hasMethod = false;
										// Names are compared without parameter types, so any
										// overload counts. Only methods declared on the class
										// itself are checked, not inherited ones.
										for (Method m : c.getDeclaredMethods()) {
											if (m.getName().equals(methodName)) {
												hasMethod = true;
											}
										}
										if (!hasMethod) {
											sb.append("' is missing method ")
											.append(methodName);
										}
									} catch (SecurityException se) {
										sb.append("' is missing method ")
										.append(methodName);
									}

									sb.append("\n");
								}
							}
						} else if (trigger instanceof FieldTrigger) {
							FieldTrigger fieldTrigger = (FieldTrigger) trigger;

							String searchClassname = fieldTrigger.getClassname();
							FindClassByClassname finder = new FindClassByClassname(searchClassname);
							JvmtiApi.listClasses(finder);
							List<Class> found = finder.getMatches();

							if (found.isEmpty()) {
								sb.append("No loaded classes found with classname '")
								.append(searchClassname)
								.append("'");
							} else {
								sb.append("Found ")
								.append(found.size())
								.append(" classes with the classname '")
								.append(searchClassname)
								.append("'\n");

								String fieldName = fieldTrigger.getFieldName();

								for (Class c : found) {
									sb.append("Class '");
									sb.append(makeDecompileLink(c.getName()));

									try {
										// getDeclaredField sees only fields declared on this
										// class, so a field inherited from a superclass is
										// reported as missing.
										c.getDeclaredField(fieldName);
									} catch (NoSuchFieldException e) {
										sb.append("' is missing field ")
										.append(fieldName);
									}

									sb.append("\n");
								}
							}
						} else if (trigger instanceof ExceptionTrigger) {
							// Check for exception events being out-of-date or disabled.
							//
							if (JvmtiApi.isOutOfDate() || !JvmtiApi.isExceptionsEnabled()) {
								if (bpReg.getTrigger() instanceof ExceptionTrigger) {

									sb.append(UIMessages.getExceptionsDisableMessage());

								}
							}

						}

						// The Issues section is added even when no branch appended text, for
						// example an exception trigger while exception events are current and
						// enabled.
						page.addCodeSection("Issues", sb.toString(), " left alert alert-error");
					} else {

						TableSectionBuilder table = page.addTableSection("trigger_table", "Locations");
						table.setHeaders(HEADERS, WIDTHS);

						if (!locations.isEmpty()) {
							int cnt = 0;

							for (ILocation location : locations) {
								// Row ids count up from row_id_0 in the collection's iteration
								// order.
								RowBuilder bpRow = table.addRow("row_id_" + cnt++);

								Member member = null;

								// Only breakpoint and field locations can be rendered. Any other
								// ILocation aborts the whole page with an IllegalStateException
								// after its row has already been added.
								if (location instanceof BreakpointLocation) {
									BreakpointLocation bpLocation = (BreakpointLocation) location;
									member = bpLocation.getMember();

									bpRow.addCell("<b>Location</b> : " + Formatter
									.stackTraceToFormattedHtml(new StackTraceElement[ ]{ bpLocation.toStackTraceElement() }, true, decompiler.isAvailable()));

								} else if (location instanceof FieldLocation) {
									FieldLocation fieldLocation = (FieldLocation) location;
									member = fieldLocation.getField();

									bpRow.addCell("<b>Location</b> : " + member.getName());
								} else {
									throw new IllegalStateException(location + " cannot be rendered");
								}

								Class clazz = member.getDeclaringClass();
								StringBuilder classInfo = new StringBuilder();
								classInfo.append("<b>Class</b> : ");
								classInfo.append(makeDecompileLink(clazz.getName()));
								classInfo.append("<br>");

								// A null loader, meaning the bootstrap loader, is printed as null.
								// Otherwise the link targets the loader's class name while showing
								// the loader's toString text.
								ClassLoader cl = clazz.getClassLoader();
								classInfo.append("<b>ClassLoader</b> : ");
								if (cl != null) {
									classInfo.append(makeDecompileLink(cl.getClass().getName(), String.valueOf(cl)));
								} else {
									classInfo.append(cl);
								}
								classInfo.append("<br>");

								// whereFrom may return null, and in that case the Resource line is
								// left out.
								String resource = TriggersPage.whereFrom(clazz);

								if (resource != null) {
									classInfo.append("<b>Resource</b> : ");
									classInfo.append(resource);
									classInfo.append("<br>");
								}

								bpRow.addCell(classInfo.toString());

								StringBuilder state = new StringBuilder();
								state.append("<b>Enabled</b> : ");
								state.append(location.isEnabled());
								state.append("<br>");

								state.append("<b>Installed</b> : ");
								// Only an enabled location that is not installed is highlighted in
								// red, for example Enabled true with Installed false. A disabled
								// location shows its installed flag plainly.
								if (location.isEnabled() && !location.isInstalled()) {
									state.append("<font style='color: #FF2100;'><b>");
									state.append(location.isInstalled());
									state.append("</b></font>");
								} else {
									state.append(location.isInstalled());
								}

								bpRow.addCell(state.toString());
							}

						}
					}
					// The page is written once, after whichever branch ran. The two redirects
					// below are the only other outcomes.
					setPageString(page.toJSONString());

				} else {
					// Cannot find breakpoint for given id
					//
					setPageString(Link.redirectCommand(Link.reactorCommand("debugTriggers")));
				}

			} else {
				// Cannot find breakpoint for given id
				//
				setPageString(Link.redirectCommand(Link.reactorCommand("debugTriggers")));
			}
		}

	}

	/**
	 * Uses the class name both as the link target and as the visible text.
	 */
	public String makeDecompileLink(String classname) {
		return makeDecompileLink(classname, classname);
	}

	public String makeDecompileLink(String classname, String linkText) {
		StringBuilder sb = new StringBuilder();

		sb.append("<span class='traceClass'>");

		if (decompiler.isAvailable()) {
			sb.append("<a class='decompileLink' href='")
			.append(Link.reactorCommand("decompile", ("&classname=" + classname)))
			.append("'>")
			.append(linkText)
			.append("</a>");
		} else {
			sb.append(classname);
		}

		sb.append("</span>");

		return sb.toString();
	}

	@Override
	protected String getPageUrlId() {
		return PAGE_URL;
	}

	/**
	 * Repeats the service.id lookup from doCommand and enables the registration only when exactly
	 * one non-null service is found. In every other case it does nothing and reports nothing.
	 */
	public void enableBreakpoint(String id) throws InvalidSyntaxException {

		// enable breakpoint
		ServiceReference[] refs = context.getBundleContext()
		.getServiceReferences(IBreakpointRegistration.class.getName(), "(service.id=" + escapeFilterValue(id) + ")");

		if (refs != null && refs.length == 1) {
			ServiceReference ref = refs[ 0 ];
			IBreakpointRegistration bpReg = (IBreakpointRegistration) context.getBundleContext().getService(ref);

			if (bpReg != null) {
				bpReg.setEnabled(true);
			}
		}
	}

	// Escapes the characters that have a special meaning in an OSGi filter value.
	private static String escapeFilterValue(String value) {
		// A null id stays null, and string concatenation in the callers then produces the filter
		// (service.id=null).
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (char ch : value.toCharArray()) {
			// Backslash, star and both parentheses carry meaning in filter syntax. For example,
			// 5)(x=* becomes 5\)\(x=\* and stays a single value in the equality test.
			if (ch == '\\' || ch == '*' || ch == '(' || ch == ')') {
				sb.append('\\');
			}
			sb.append(ch);
		}
		return sb.toString();
	}

	protected void bindDecompiler(final IDecompiler decompiler) {
		this.decompiler = decompiler;
	}

	protected void unbindDecompiler(final IDecompiler decompiler) {
		// Clears the field only if the instance passed is the one currently held, so a replacement
		// bound first survives.
		if (this.decompiler == decompiler) {
			this.decompiler = null;
		}
	}
}
