/*
 * Works out the install type from the system-wide Java Preferences node com/valbevan/fusionreactor
 * instead of a helper class. The stored home path is looked up in the install4j application
 * registry. The id of the registered entry picks FR4Update or FR3Update and sets the installation
 * directory, and anything else gives firstInstall. programGroup is set whenever the preferences
 * can be read, falling back to the default string passed to prefs.get.
 */
import com.install4j.api.ApplicationRegistry;
import com.install4j.api.ApplicationRegistry.ApplicationInfo;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.File;
import java.util.prefs.Preferences;

public class I4jScript_Internal_829 extends Script {
    private static final long serialVersionUID = 1L;

    private boolean eval(final InstallerContext context, final InstallAction action) throws Exception {
        try {
            final Preferences prefs = Preferences.systemRoot().node("com/valbevan/fusionreactor");
            // When the home key is absent, the default passed to prefs.get becomes the path, and
            // the exists() check below decides whether any registry lookup happens.
            final File frHomeDir = new File(prefs.get("fusionreactor.home", ""));
            context.setVariable("programGroup", prefs.get("fusionreactor.programgroup", "FusionReactor"));
            if (frHomeDir.exists()) {
                final ApplicationInfo appInfo = ApplicationRegistry.getApplicationInfoByDir(frHomeDir);
                if (appInfo != null) {
                    if (appInfo.getId().equals("7439-1350-6687-7781")) {
                        // FR4 upgrade identified in registry
                        context.setVariable("installType", "FR4Update");
                        context.setInstallationDirectory(frHomeDir);
                        return true;
                    }
                    else if (appInfo.getId().equals("4377-9178-3996-3149")) {
                        // FR3 upgrade identified in registry 
                        context.setVariable("installType", "FR3Update");
                        context.setInstallationDirectory(frHomeDir);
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
