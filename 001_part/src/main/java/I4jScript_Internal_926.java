/*
 * Records the installation directory, the POM_VERSION compiler variable and the programGroup
 * installer variable under one node of the system-wide Java preferences tree. It returns true once
 * all three are stored and flushed, and false on any exception.
 */
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.util.prefs.Preferences;

public class I4jScript_Internal_926 extends Script {
	private static final long serialVersionUID = 1L;

	private boolean eval(InstallerContext context, InstallAction action)
			throws Exception {
		try {
			Preferences p = Preferences.systemRoot();
			Preferences pNode = p.node("com/valbevan/fusionreactor");

			pNode.put("fusionreactor.home", context.getInstallationDirectory().toString());
			pNode.put("fusionreactor.version", context.getCompilerVariable("POM_VERSION"));
			pNode.put("fusionreactor.programgroup", context.getVariable("programGroup").toString());

			// flush writes the values to the backing store now, so a write failure shows up here
			// instead of being deferred.
			pNode.flush();
		} catch (Exception e) {
			// Any failure, such as no right to write system preferences or a null programGroup or
			// POM_VERSION value, gives false instead of stopping the installer.
			return false;
		}
		
		return true;
	}

	protected Object evaluate(Object[] args) throws Exception {
		return PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext) args[0], (com.install4j.api.actions.InstallAction) args[1]));
	}
}
