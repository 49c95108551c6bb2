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
		if(!context.isConsole()) {
			return true;
		}
		return false;
	}

	protected Object evaluate(Object[] os) throws Exception {
		return PrimitiveWrapper.wrap(eval((com.install4j.api.context.UninstallerContext) os[0], (com.install4j.api.formcomponents.FormComponent) os[1], (com.install4j.api.formcomponents.FormEnvironment) os[2], (javax.swing.JTextPane) os[3]));
	}
}
