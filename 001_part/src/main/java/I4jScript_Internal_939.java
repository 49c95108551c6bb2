import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import javax.swing.JTextArea;

public class I4jScript_Internal_939 extends Script {
	private static final long serialVersionUID = 1L;

	private boolean eval(InstallerContext context, FormComponent formComponent,
			FormEnvironment formEnvironment, JTextArea textArea)
			throws Exception {
		if(!context.getBooleanVariable("startFRAM")) {
			return true;
		}
		return false;
	}

	protected Object evaluate(Object[] os) throws Exception {
		return PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext) os[0], (com.install4j.api.formcomponents.FormComponent) os[1], (com.install4j.api.formcomponents.FormEnvironment) os[2], (javax.swing.JTextArea) os[3]));
	}
}
