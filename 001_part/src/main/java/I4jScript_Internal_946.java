/*
 * Visibility condition for a text pane on an uninstaller form: true in GUI mode and false in
 * console mode, where a separate console handler prints the message text.
 */
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import javax.swing.JTextPane;

public class I4jScript_Internal_946 extends Script {
	private static final long serialVersionUID = 1L;

	private boolean eval(UninstallerContext context,
			FormComponent formComponent, FormEnvironment formEnvironment,
			JTextPane textPane) throws Exception {
		// The pane, component and environment arguments are not read.
		if(!context.isConsole()) {
			return true;
		}
		return false;
	}

	protected Object evaluate(Object[] args) throws Exception {
		return PrimitiveWrapper.wrap(eval((com.install4j.api.context.UninstallerContext) args[0], (com.install4j.api.formcomponents.FormComponent) args[1], (com.install4j.api.formcomponents.FormEnvironment) args[2], (javax.swing.JTextPane) args[3]));
	}
}
