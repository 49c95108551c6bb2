/*
 * Serves a pop-up form for the default fire count and pause time given to breakpoints created by
 * clicking in the source margin. doCommand first returns the installation checker's error content
 * if there is any. With no op parameter it builds the form from the injected IJvmtiConfig, and
 * with op=save it writes the submitted values back. Both directions use one encoding: -1 means
 * Always or Forever, and the pause time is stored in milliseconds but shown in seconds.
 */
package com.valbevan.fusionreactor.plugin.jvmti.pages.improveddebugger;

import com.valbevan.fusionreactor.plugin.jvmti.conf.IJvmtiConfig;
import com.valbevan.fusionreactor.plugin.jvmti.pages.errors.IInstallationChecker;
import com.valbevan.fusionreactor.plugin.template.builder.page.PopUpPageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.OptionsField;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class ImprovedDebuggerOneClickPage extends PageContributorImpl {
	/**
	 * URL id for this page; the debugger page's settings button links to this same id.
	 */
	public static final String PAGE_URL = "debugDebuggerOneClick";
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected IInstallationChecker checker;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected IJvmtiConfig jvmtiConfig;

	@Override
	protected void doCommand() throws Exception {
		// A non-null error becomes the whole response, so neither the form nor a save runs while
		// the checker reports a problem.
		String error = checker.getErrorContent();
		if(error != null) {
			setPageString(error);
			return;
		}

		// The Confirm and Close buttons post back to this page with op set, so the presence of op
		// separates a submit from a first load.
		if(parameters.containsKey("op")) {
			doOperation();
		} else {
			PopUpPageBuilder builder = new PopUpPageBuilder("improvedDebuggeroneclick_popup", "One Click Breakpoint Settings");

			processFullPage(builder);
		}
	}

	private void processFullPage(PopUpPageBuilder builder) {
		FormSectionBuilder formSectionBuilder = builder.addFormSection("oneclick_form", "");
		formSectionBuilder.setShowHeader(false);
		formSectionBuilder.addHeader("One Click Breakpoint Settings");
		builder.hideClose();

		int uiFireCount = jvmtiConfig.getUIBreakpointFireCount();
		int uiTimeout = jvmtiConfig.getUIBreakpointTimeout();

		Map<String, String> fireCount = new HashMap<String, String>();
		fireCount.put("1", "1");
		fireCount.put("10", "10");
		fireCount.put("20", "20");
		fireCount.put("Always", "Always");
		// A stored fire count of -1 preselects Always; any other value is shown as its number,
		// e.g. 10 preselects "10".
		OptionsField fireCountOptionsField = new OptionsField("ui.bp.fire.count", "Fire Count", fireCount, uiFireCount == -1 ? "Always" : String.valueOf(uiFireCount),
				"The default fire count which controls how many times to fire the new breakpoint before it becomes disabled.</br>This fire count is used for all new breakpoints created by clicking in the source UI margin.");
		fireCountOptionsField.setSort(false);
		fireCountOptionsField.addValidation("isJvmtiFireCount");
		formSectionBuilder.getSection().addField(fireCountOptionsField);

		Map<String, String> timeoutMap = new HashMap<String, String>();
		timeoutMap.put("30", "30");
		timeoutMap.put("60", "60");
		timeoutMap.put("120", "120");
		timeoutMap.put("300", "300");
		timeoutMap.put("Forever", "Forever");
		// Stored timeouts are milliseconds: 60000 preselects "60", while zero or any negative
		// value preselects Forever.
		OptionsField timeoutField = new OptionsField("ui.bp.timeout", "Pause Time", timeoutMap,
				uiTimeout > 0 ? String.valueOf(uiTimeout / 1000) : "Forever",
				"The default time to pause the thread, in seconds, before continuing.</br>This time out is used for all new breakpoints created by clicking in the source UI margin.",
				"seconds");
		timeoutField.setSort(false);
		timeoutField.addValidation("isJvmtiPauseTime");
		formSectionBuilder.getSection().addField(timeoutField);

		IControl add = builder.addBottomButton("confirm_btn", "Confirm", "");
		IControl close = builder.addBottomButton("close_btn", "Close", "");
		// Both buttons submit the form to this page, and only the op=save link leads to a config
		// change.
		add.setEventFunction("jvmtiSubmitForm", Link.reactorCommand(getPageUrlId(), "&op=save"));
		close.setEventFunction("jvmtiSubmitForm", Link.reactorCommand(getPageUrlId(), "&op=close"));

		setPageString(builder.toJSONString());
	}

	private void doOperation() {
		String opParam = parameters.get("op");
		if(opParam != null) {
			// Only save is acted on; any other op, including close, changes nothing and sets no
			// page string here.
			if(opParam.equals("save")) {
				doSave();
			}
		}
	}

	private void doSave() {
		String uiFireCount = parameters.get("ui.bp.fire.count");
		// An empty value or Always stores -1, the same value the form maps back to Always when it
		// is drawn.
		if(uiFireCount.isEmpty() || uiFireCount.equals("Always")) {
			jvmtiConfig.setUIBreakpointFireCount(-1);
		} else {
			jvmtiConfig.setUIBreakpointFireCount(Integer.parseInt(uiFireCount));
		}
		String uiTimeout = parameters.get("ui.bp.timeout");
		if(uiTimeout.isEmpty() || uiTimeout.equals("Forever")) {
			jvmtiConfig.setUIBreakpointTimeout(-1);
		} else {
			// Seconds from the form are stored as milliseconds, e.g. "120" becomes 120000.
			jvmtiConfig.setUIBreakpointTimeout(Integer.parseInt(uiTimeout) * 1000);
		}
	}

	/*
		  Service DI
	  */

	@Override
	protected String getPageUrlId() {
		return PAGE_URL;
	}

	protected void bindChecker(IInstallationChecker checker) {
		this.checker = checker;
	}

	/**
	 * Clears the field only when the departing service is the one bound, so an unbind that arrives
	 * after a rebind keeps the newer service.
	 */
	protected void unbindChecker(IInstallationChecker checker) {
		if(this.checker == checker)
			this.checker = null;
	}

	protected void bindJvmtiConfig(IJvmtiConfig jvmtiConfig) {
		this.jvmtiConfig = jvmtiConfig;
	}

	protected void unbindJvmtiConfig(IJvmtiConfig config) {
		if(jvmtiConfig == config)
			jvmtiConfig = null;
	}

}
