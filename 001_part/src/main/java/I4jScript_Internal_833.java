/*
 * Detection for Unix-like systems: it scans the immediate subdirectories of /opt and asks the
 * install4j application registry whether each one is a registered install. The first child whose
 * registry id matches one of the two known ids sets installType to FR4Update or FR3Update and
 * becomes the installation directory. The scan follows whatever order listFiles returns. If none
 * matches, installType becomes firstInstall, and any exception yields false.
 */
import com.install4j.api.ApplicationRegistry;
import com.install4j.api.ApplicationRegistry.ApplicationInfo;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.File;
import java.io.FileFilter;

public class I4jScript_Internal_833 extends Script {
    private static final long serialVersionUID = 1L;

    private boolean eval(final InstallerContext context, final InstallAction action) throws Exception {
        try {
            final File optFolder = new File("/opt");
            // The filter keeps directories only, so plain files in /opt are never looked up in the
            // registry.
            final File[] optFolderChildren = optFolder.listFiles(new FileFilter() {

                public boolean accept(final File file) {
                    return file.isDirectory();
                }

                // getDescription is not part of java.io.FileFilter, so listFiles never calls it.
                public String getDescription() {
                    return "folders";
                }
            });
            // listFiles returns null when /opt is missing or unreadable; the empty array then
            // makes the loop do nothing and leads to firstInstall.
            for (final File child : optFolderChildren == null ? new File[0] : optFolderChildren) {
                final ApplicationInfo appInfo = ApplicationRegistry.getApplicationInfoByDir(child);
                if (appInfo != null) {
                    if (appInfo.getId().equals("7439-1350-6687-7781")) {
                        // FR4 upgrade identified in registry
                        context.setVariable("installType", "FR4Update");
                        context.setInstallationDirectory(child);
                        return true;
                    }
                    else if (appInfo.getId().equals("4377-9178-3996-3149")) {
                        // FR3 upgrade identified in registry 
                        context.setVariable("installType", "FR3Update");
                        context.setInstallationDirectory(child);
                        return true;
                    }
                }
            }
            context.setVariable("installType", "firstInstall");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext)args[0], (InstallAction)args[1]));
    }
}
