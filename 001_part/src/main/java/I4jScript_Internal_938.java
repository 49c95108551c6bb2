/*
 * Screen activation script that relabels the Next button to Finish in GUI mode; console runs skip
 * the call.
 */
import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;

public class I4jScript_Internal_938 extends Script {
	private static final long serialVersionUID = 1L;

	private void eval(InstallerContext context, InstallerScreen screen,
			FormEnvironment formEnvironment) throws Exception {
		if(!context.isConsole()) {
			// This replaces any earlier label, such as Start configuring instances set by the
			// check box scripts.
			context.getWizardContext().setNextButtonText("Finish");
		}
	}

	protected Object evaluate(Object[] args) throws Exception {
		eval((com.install4j.api.context.InstallerContext) args[0], (com.install4j.api.screens.InstallerScreen) args[1], (com.install4j.api.formcomponents.FormEnvironment) args[2]);
		return null;
	}
}
