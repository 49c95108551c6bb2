/*
 * Reads the owner and group of the chosen installation directory by running ls -ld on its
 * canonical path and stores them in the user and group variables. Each output line has its
 * whitespace runs collapsed to one space and is then split. The first line with more than three
 * fields supplies fields 2 and 3, e.g. 'drwxr-xr-x 5 root wheel ...' gives user root and group
 * wheel. A directory that does not exist yet returns true with nothing set; no usable line, or any
 * exception, returns false.
 */
import com.install4j.api.Util;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.regex.Pattern;

public class I4jScript_Internal_836 extends Script {
    private static final long serialVersionUID = 1L;
    
	private boolean eval(final InstallerContext context, final InstallAction action) throws Exception {
		BufferedReader reader = null;
		final String pattern = "\\s+";
		final String replacement = " ";
		try {
			File installationDirectory = context.getInstallationDirectory();
			if (!installationDirectory.exists()) {
				return true;
			}
			String[] params = new String[] { "ls", "-ld", installationDirectory.getCanonicalPath() };
			Process proc = new ProcessBuilder(params).start();
			reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			String line = null, parts[] = null;
			while ((line = reader.readLine()) != null) {
				// Collapsing runs of spaces keeps field positions fixed when ls pads its columns
				// for alignment.
				line = Pattern.compile(pattern).matcher(line).replaceAll(replacement);
				parts = line.split(replacement);
				if (parts.length > 3) {
					context.setVariable("user", parts[2]);
					context.setVariable("group", parts[3]);					
					break;
				} 
			}
			// No listing line with owner and group was found
			if (line == null) {
				return false;
			}
		} catch (Exception e) {
			// The error text is the init.usergroup.error variable, formatted with the exception
			// message as parameter 0.
			Util.logError(null, MessageFormat.format((String)context.getVariable("init.usergroup.error"), e.getMessage()));
			return false;
		} finally {
			try {
				reader.close();
			} catch (Exception ioex) { } 
		}
		return true;
	}

	@Override
	protected Object evaluate(Object[] args) throws Exception {
		return PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (InstallAction) args[1]));
	}
}
