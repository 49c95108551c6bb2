/*
 * Screen condition that shows the attached uninstaller screen only when more than one instance was
 * counted; numInstances must already hold an Integer, set by the uninstall action that builds
 * instMgr.
 */
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.screens.UninstallerScreen;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_945 extends Script {
	private static final long serialVersionUID = 1L;

	private boolean eval(UninstallerContext context,
			UninstallerScreen screen) throws Exception {
		if(((Integer)context.getVariable("numInstances")).intValue() > 1) {
			return true;
		}
		return false;
	}

	protected Object evaluate(Object[] args) throws Exception {
		return PrimitiveWrapper.wrap(eval((com.install4j.api.context.UninstallerContext) args[0], (com.install4j.api.screens.UninstallerScreen) args[1]));
	}
}
