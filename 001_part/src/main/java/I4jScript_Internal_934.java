import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;

public class I4jScript_Internal_934 extends Script {
	private static final long serialVersionUID = 1L;

	private void eval(InstallerContext context, FormComponent formComponent,
			FormEnvironment formEnvironment, boolean selected) throws Exception {
		if(!context.isConsole()) {
			if(selected && context.getBooleanVariable("startFRAM")) {
				context.getWizardContext().setNextButtonText("Start configuring instances");
			} else if(!selected && context.getBooleanVariable("startFRAM")) {
				context.getWizardContext().setNextButtonText("Configure instances later");
			}
		}
	}

	protected Object evaluate(Object[] os) throws Exception {
		eval((com.install4j.api.context.InstallerContext) os[0], (com.install4j.api.formcomponents.FormComponent) os[1], (com.install4j.api.formcomponents.FormEnvironment) os[2], ((Boolean) os[3]).booleanValue());
		return null;
	}
}
