/*
 * Lists registered breakpoints as a table for the improved debugger, reusing TriggersPage for
 * operations and helpers. doCommand returns the checker error if there is any, runs any requested
 * op, and then always rebuilds the table. The overridden generateOverviewTable looks up every
 * IBreakpointRegistration service in the OSGi registry and orders them with
 * orderBreakpointRegistrationByTrigger. Each row gets a status icon, a trigger cell and actions,
 * and warnings appear at the top when the config, the native agent or email is not enabled.
 */
package com.valbevan.fusionreactor.plugin.jvmti.pages.improveddebugger;

import com.valbevan.fusionreactor.plugin.jvmti.IBreakpointRegistration;
import com.valbevan.fusionreactor.plugin.jvmti.api.JvmtiApi;
import com.valbevan.fusionreactor.plugin.jvmti.pages.TriggersPage;
import com.valbevan.fusionreactor.plugin.jvmti.pages.UIMessages;
import com.valbevan.fusionreactor.plugin.jvmti.trigger.ExceptionTrigger;
import com.valbevan.fusionreactor.plugin.template.builder.RowBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service
public class ImprovedDebuggerTriggersPage extends TriggersPage {
	private static final String PAGE_URL = "debugDebuggerTriggers";
	/**
	 * Bundle name passed into the disabled and email-not-enabled warning messages.
	 */
	private String symbolicName = "fr-jvmti-lib";

	@Override
	protected void activate(ComponentContext componentContext) {
		super.activate(componentContext);
	}

	@Override
	protected void doCommand() throws Exception {

		String error = checker.getErrorContent();
		if(error != null) {
			setPageString(error);
			return;
		}

		// After an op such as remove runs, control falls through so the reply is the refreshed
		// table.
		if(parameters.containsKey("op")) {
			doOperation();
		}

		String[] headers = {"Breakpoint", "", ""};
		double[] widths = {0.0, 0.0, 0.0};

		generateOverviewTable(headers, widths,
				"improvedDebuggerToggleStateBreakpoint", "improvedDebuggerRemoveBreakpoint");
	}

	@Override
	protected void generateOverviewTable(String[] headers, double[] widths, String toggleStateFunction, String removeFunction) throws InvalidSyntaxException {
		PageBuilder builder = new PageBuilder(getPageUrlId(), "Breakpoints");

		boolean installed = JvmtiApi.isInstalled();
		boolean configEnabled = config.isEnabled();
		// The native agent counts as active only when it is both installed and reported active by
		// JvmtiApi.
		boolean nativeActive = installed && JvmtiApi.isActive();

		if(configEnabled) {
			builder.addTopButton("btn_Add", "New", Link.reactorCommand("debugNewTrigger"));
		}
		builder.addSetHomePageButton();

		builder.addRefreshControl(PageBuilder.RefreshValue.Sixty);

		builder.addJsSource(buildBundleResourceLink("/js/jvmti.js"));
		builder.addCssSource(buildBundleResourceLink("/css/jvmti.css"));


		// At most one of these two warnings is shown, and a disabled config takes precedence over
		// missing native capabilities.
		if(!configEnabled) {
			builder.addTextSection(UIMessages.getDisabledMessage(symbolicName), " left alert alert-warn");
		} else {
			if(!nativeActive) {
				builder.addTextSection(UIMessages.getCapabilitiesMissingMessage(), " left alert alert-warn");
			}
		}

		if(!emailConfig.isEnabled())
			builder.addTextSection(UIMessages.getEmailNotEnabledMessage(symbolicName), " left alert alert-warn");

		// A null filter asks for every registered IBreakpointRegistration service; a null or empty
		// result leads to the empty-state branch instead of a table.
		ServiceReference[] refs = context.getBundleContext().getAllServiceReferences(IBreakpointRegistration.class.getName(), null);

		if((refs != null) && (refs.length > 0)) {
			TableSection tableSection = new TableSection("trigger_table", "Breakpoints");

			TableSectionBuilder table = new TableSectionBuilder(tableSection);
			table.setShowHeader(false);

			table.setHeaders(headers, widths);

			for(BreakpointRegistrationService bpSrv : orderBreakpointRegistrationByTrigger(context, refs)) {
				IBreakpointRegistration bpReg =  bpSrv.getBreakpointRegistration();
				ServiceReference ref = bpSrv.getServiceReference();
				// The OSGi service.id serves as the row id and as the id passed to the info, edit
				// and remove commands.
				Long id = (Long) ref.getProperty("service.id");

				String locationsString;
				// Exception triggers show a status word instead of locations: Active only when the
				// breakpoint is enabled and the native agent is active.
				if(bpReg.getTrigger() instanceof ExceptionTrigger) {
					if(bpReg.isEnabled() && nativeActive) {
						locationsString = "Active";
					} else {
						locationsString = "Inactive";
					}
				} else {
					locationsString = locationsToString(bpReg.getLocations(), id);
				}

				boolean broken = false;
				// A location string containing Pending marks the breakpoint as broken, which only
				// affects the icon chosen.
				if(locationsString.contains("Pending")) {
					broken = true;
				}

				RowBuilder bpRow = table.addRow("row_id_" + id);
				// For example, an enabled line breakpoint with a Pending location gets bp-broken,
				// and a disabled one gets bp-disabled. An exception trigger gets the greyed,
				// disabled icon whenever JvmtiApi is out of date or exceptions are off.
				if((!JvmtiApi.isOutOfDate() && JvmtiApi.isExceptionsEnabled()) || !(bpReg.getTrigger() instanceof ExceptionTrigger)) {
					if(broken) {
						if(bpReg.isEnabled()) {
							bpRow.addCell(new Cell("", "bp-broken trigger-table-breakpoint-icon"));
						} else {
							bpRow.addCell(new Cell("", "bp-disabled trigger-table-breakpoint-icon"));
						}
					} else {
						if(bpReg.isEnabled()) {
							bpRow.addCell(new Cell("", "bp-active trigger-table-breakpoint-icon"));
						} else {
							bpRow.addCell(new Cell("", "bp-disabled trigger-table-breakpoint-icon"));
						}
					}
				} else {
					bpRow.addCell(new Cell("", "bp-disabled trigger-table-breakpoint-icon-disabled disable"));
				}
				bpRow.addCell(getCell(bpReg.getTrigger()));

				ButtonControl infoButton = new ButtonControl("breakpointInfo", "", Link.reactorCommand("debugLocations", "&id=" + id + "&modal=true"));
				infoButton.setIcon(IControl.Icon.info);
				bpRow.addAction(infoButton);
				// Edit and remove are offered only when the config is enabled; otherwise an empty
				// cell is added in their place.
				if(configEnabled) {
					ButtonControl editButton = new ButtonControl("state_" + id, "Edit", Link.reactorCommand("debugNewTrigger", "&edit&id=" + id),
							IControl.Icon.edit, "backgroundCmd");
					editButton.setShowLabel(false);
					bpRow.addAction(editButton);

					ButtonControl remove = new ButtonControl("remove_" + id, "Remove", Link.reactorCommand(getPageUrlId(), "&op=remove&id=" + id),
							IControl.Icon.remove, removeFunction);
					remove.setShowLabel(false);
					remove.setClassNames(" btn-danger");
					bpRow.addAction(remove);
				} else {
					bpRow.addCell("");
				}
			}


			builder.addSection(tableSection);
		} else {
			// With no breakpoints, the link to create one appears only when the config is enabled.
			if(configEnabled) {
				String message = "No breakpoints are configured.  Please click <a class='jvmtilink' href='"
							+ Link.reactorCommand("debugNewTrigger") + "'>here</a> to create one.";
				builder.addTextSection(message, " center alert alert-warn");
			}
		}

		setPageString(builder.toJSONString());
	}

	@Override
	public String getPageUrlId() {
		return PAGE_URL;
	}
}
