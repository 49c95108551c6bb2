/*
 * Builds the local web console URL from the webserver.port property in the instance's fram.conf
 * under the installation directory. It returns a fixed message string when that file is absent,
 * and null when reading it fails with an IOException, which is logged.
 */
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;
import com.valbevan.fusionreactor.installer.SetupLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class I4jScript_Internal_928 extends Script {
	private static final long serialVersionUID = 1L;

	private Object eval(InstallerContext context, InstallAction action)
			throws Exception {
		// The path is installDir/instance/<FRAM_INSTANCE_NAME>/conf/fram.conf; a value of main
		// gives instance/main/conf/fram.conf.
		File confFile = new File(context.getInstallationDirectory(), "instance/" + context.getCompilerVariable("FRAM_INSTANCE_NAME") + "/conf/fram.conf");
		FileInputStream input = null;

		SetupLogger logger = new SetupLogger();
		if(confFile.exists()) {
			try {
				input = new FileInputStream(confFile);
				Properties props = new Properties();
				props.load(input);
				// The loopback address is fixed, so the URL points at the machine running the
				// installer; a missing port property puts the text null into the URL.
				String hostname = "127.0.0.1";
				String port = props.getProperty("webserver.port");
				return "http://" + hostname + ":" + port + "/fusionreactor/fhtml.cfm?mode=main";
			} catch (IOException e) {
				logger.logSevere(e);
			} finally {
				// The stream is closed on every path, including the early return above.
				if(input != null) {
					input.close();
				}
			}
		} else {
			return "Setup was unable to construct the FusionReactor URL";
		}
		return null;
	}

	protected Object evaluate(Object[] args) throws Exception {
		return PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext) args[0], (com.install4j.api.actions.InstallAction) args[1]));
	}
}
