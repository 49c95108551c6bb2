/*
 * Screen condition that shows the attached screen only when the installer variable startFRAM is
 * true; the screen argument is not read.
 */
import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_930 extends Script {
	private static final long serialVersionUID = 1L;

	private boolean eval(InstallerContext context, InstallerScreen screen)
			throws Exception {
		return context.getBooleanVariable("startFRAM");
	}

	protected Object evaluate(Object[] args) throws Exception {
		return PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext) args[0], (com.install4j.api.screens.InstallerScreen) args[1]));
	}
}
