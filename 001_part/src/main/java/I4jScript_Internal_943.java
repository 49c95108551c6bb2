/*
 * Visibility condition that shows its label only when the installer runs with a GUI and hides it
 * in console mode; the label, component and environment arguments do not affect the result.
 */
import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import javax.swing.JLabel;

public class I4jScript_Internal_943 extends Script {
	private static final long serialVersionUID = 1L;

	private boolean eval(InstallerContext context, FormComponent formComponent,
			FormEnvironment formEnvironment, JLabel label) throws Exception {
		if(!context.isConsole()) {
			return true;
		}
		return false;
	}

	protected Object evaluate(Object[] args) throws Exception {
		// The runtime supplies the four arguments in this fixed order, and a different type at any
		// index makes its cast throw.
		return PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext) args[0], (com.install4j.api.formcomponents.FormComponent) args[1], (com.install4j.api.formcomponents.FormEnvironment) args[2], (javax.swing.JLabel) args[3]));
	}
}
