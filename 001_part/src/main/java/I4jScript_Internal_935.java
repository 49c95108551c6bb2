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

	protected Object evaluate(Object[] os) throws Exception {
		eval((com.install4j.api.context.InstallerContext) os[0], (com.install4j.api.formcomponents.FormComponent) os[1], (com.install4j.api.formcomponents.FormEnvironment) os[2], (javax.swing.JCheckBox) os[3]);
		return null;
	}
}
