/*
 * Selection listener that keeps the Next button label in step with a check box while startFRAM is
 * on. Checked gives Start configuring instances and unchecked gives Configure instances later;
 * with startFRAM off, or in console mode, the label is left as it is.
 */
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

	protected Object evaluate(Object[] args) throws Exception {
		eval((com.install4j.api.context.InstallerContext) args[0], (com.install4j.api.formcomponents.FormComponent) args[1], (com.install4j.api.formcomponents.FormEnvironment) args[2], ((Boolean) args[3]).booleanValue());
		return null;
	}
}
