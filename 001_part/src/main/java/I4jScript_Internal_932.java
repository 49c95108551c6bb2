/*
 * Returns true only for an attended GUI run in which both openBrowser and startFRAM are true; an
 * unattended or console run, or either flag off, gives false.
 */
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_932 extends Script {
	private static final long serialVersionUID = 1L;

	private boolean eval(InstallerContext context)
			throws Exception {
		if(!context.isUnattended()) {
			if(!context.isConsole()) {
				if(context.getBooleanVariable("openBrowser")) {
					if(context.getBooleanVariable("startFRAM")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	protected Object evaluate(Object[] args) throws Exception {
		return PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext) args[0]));
	}
}
