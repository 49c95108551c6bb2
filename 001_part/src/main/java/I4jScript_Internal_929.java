/*
 * Prepares the finish screen. When startFRAM is on in GUI mode it relabels the Next button and
 * hides Cancel; it then finds the web server port and stores the formatted finish.msg.2 text in
 * compositeFinishMessage. The port comes from the connectorPort variable when that is set,
 * otherwise from webserver.port in the instance's fram.conf.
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

public class I4jScript_Internal_929 extends Script {
	private static final long serialVersionUID = 1L;

	private boolean eval(InstallerContext context, InstallAction action)
			throws Exception {
		// Only GUI runs touch the wizard buttons.
		if(context.getBooleanVariable("startFRAM") && !context.isConsole()) {
			context.getWizardContext().setNextButtonText("Start configuring instances");
			context.getWizardContext().setCancelButtonVisible(false);
		}
		
		String port = null;
		
		if(context.getVariable("connectorPort") != null) {
			// connectorPort must hold a Long, or the cast throws.
			port = Long.toString((Long)context.getVariable("connectorPort"));
		}
		
		if(port == null) {
			File confFile = new File(context.getInstallationDirectory(), "instance/" + context.getCompilerVariable("FRAM_INSTANCE_NAME") + "/conf/fram.conf");
			FileInputStream input = null;
	
			// If the file is missing, port stays null and the message is formatted with null as
			// its argument.
			if(confFile.exists()) {
				try {
					input = new FileInputStream(confFile);
					Properties props = new Properties();
					props.load(input);
					port = props.getProperty("webserver.port");
				} catch (IOException e) {
					new SetupLogger().logSevere(e);
					// A read failure is logged and gives false, leaving compositeFinishMessage
					// unset.
					return false;
				} finally {
					if(input != null) {
						input.close();
					}
				}
			}
		}
		
		context.setVariable("compositeFinishMessage", context.getMessage("finish.msg.2", new Object[] { port }));
		
		return true;
	}

	protected Object evaluate(Object[] args) throws Exception {
		return PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext) args[0], (com.install4j.api.actions.InstallAction) args[1]));
	}
}
