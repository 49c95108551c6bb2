/*
 * Uninstall action that builds an InstanceManager for the instance directory and stores it as
 * instMgr, with the instance count as numInstances, for later uninstaller screens. If the
 * instance's reactor.conf exists, its properties seed the manager and the manager supplies the
 * count. Otherwise the instance list is decoded from etc/conf/instance/instances.xml, and the
 * properties are built from the install location, FRAM_INSTANCE_NAME and sys.version.
 */
import com.install4j.api.actions.UninstallAction;
import com.install4j.api.context.UninstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;
import com.valbevan.fusionreactor.install.InstanceManager;
import com.valbevan.fusionreactor.installer.SetupLogger;

import java.beans.XMLDecoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

public class I4jScript_Internal_944 extends Script {
	private static final long serialVersionUID = 1L;

	private boolean eval(UninstallerContext context, UninstallAction action)
			throws Exception {
		Properties props = new Properties();
		File confFile = new File(context.getInstallationDirectory(), "instance/" + context.getCompilerVariable("FRAM_INSTANCE_NAME") + "/conf/reactor.conf");
		FileInputStream input = null;
		if(confFile.exists()) {
			try {
				input = new FileInputStream(confFile);
				props.load(input);
				// The manager's directory is sys.installationDir/instance, taken from the variable
				// and not from getInstallationDirectory.
				InstanceManager instMgr = InstanceManager.getManagerInstance(new File((String)context.getVariable("sys.installationDir"), "instance"), new SetupLogger(), props);
				context.setVariable("instMgr", instMgr);
				context.setVariable("numInstances", instMgr.getInstances().size());
			} catch (IOException e) {
				// A read failure is only logged; the method still returns true, and instMgr and
				// numInstances stay unset.
				new SetupLogger().logSevere(e);
			} finally {
				if(input != null) {
					input.close();
				}
			}
			return true;
		} else {
			try {
				XMLDecoder instanceDecoder = new XMLDecoder(new FileInputStream(new File(context.getInstallationDirectory(), "etc/conf/instance/instances.xml")));
				// The XML must encode a List as its first object, and only its size is used.
				List<File> instances = (List<File>)instanceDecoder.readObject();
				instanceDecoder.close();
				props.setProperty("install_location", (String)context.getVariable("sys.installationDir"));
				props.setProperty("name", context.getCompilerVariable("FRAM_INSTANCE_NAME"));
				props.setProperty("fr.version", (String)context.getVariable("sys.version"));
				context.setVariable("numInstances", instances.size());
				context.setVariable("instMgr", InstanceManager.getManagerInstance(new File((String)context.getVariable("sys.installationDir"), "instance"), new SetupLogger(), props));
			} catch (Exception e) {
				// Any failure on this path, including a missing instances.xml, prints the stack
				// trace and gives false.
				e.printStackTrace(System.err);
				return false;
			}
		}
		return true;
	}

	protected Object evaluate(Object[] args) throws Exception {
		return PrimitiveWrapper.wrap(eval((com.install4j.api.context.UninstallerContext) args[0], (com.install4j.api.actions.UninstallAction) args[1]));
	}
}
