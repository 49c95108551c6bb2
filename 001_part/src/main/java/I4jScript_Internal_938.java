import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;

public class I4jScript_Internal_938 extends Script {
	private static final long serialVersionUID = 1L;

	private void eval(InstallerContext context, InstallerScreen screen,
			FormEnvironment formEnvironment) throws Exception {
		if(!context.isConsole()) {
			context.getWizardContext().setNextButtonText("Finish");
		}
	}

	protected Object evaluate(Object[] os) throws Exception {
		eval((com.install4j.api.context.InstallerContext) os[0], (com.install4j.api.screens.InstallerScreen) os[1], (com.install4j.api.formcomponents.FormEnvironment) os[2]);
		return null;
	}
}
