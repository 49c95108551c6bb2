/*
 * Sets the Next button label to Start configuring instances when the check box component is
 * initialized, without looking at whether the box is checked; only the wizard context from the
 * installer context is used.
 */
import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;

import javax.swing.JCheckBox;

public class I4jScript_Internal_935 extends Script {
	private static final long serialVersionUID = 1L;

	private void eval(InstallerContext context, FormComponent formComponent,
			FormEnvironment formEnvironment, JCheckBox radio)
			throws Exception {
		context.getWizardContext().setNextButtonText("Start configuring instances");
	}

	protected Object evaluate(Object[] args) throws Exception {
		// args[3] must be a JCheckBox, or the cast throws ClassCastException.
		eval((com.install4j.api.context.InstallerContext) args[0], (com.install4j.api.formcomponents.FormComponent) args[1], (com.install4j.api.formcomponents.FormEnvironment) args[2], (javax.swing.JCheckBox) args[3]);
		return null;
	}
}
