/*
 * Decides which kind of install this run is and stores it in the installer variable installType,
 * for a script step that install4j calls through evaluate. It asks WinX64RegHelper for existing
 * preferences, then checks that the recorded install directory exists and is not empty. A version
 * marker of PREFR3 gives PreFR3; otherwise the install4j application registry entry for that
 * directory picks FR4Update or FR3Update, and each of these three cases also sets the installation
 * directory. Every other path ends in firstInstall, and every return is true, so only a thrown
 * exception stops the step.
 */
import com.install4j.api.ApplicationRegistry;
import com.install4j.api.ApplicationRegistry.ApplicationInfo;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;
import com.valbevan.fusionreactor.installer.WinX64RegHelper;

import java.io.File;

public class I4jScript_Internal_827 extends Script {
    private static final long serialVersionUID = 1L;

    private boolean eval(final InstallerContext context, final InstallAction action) throws Exception {
        if (WinX64RegHelper.findFRPrefs()) {
            // Existing install present - might be an upgrade install
            final String installDirectoryPath = WinX64RegHelper.getFrInstallationDir();
            final File installDirectory = new File(installDirectoryPath);
            // An existing but empty directory counts as no install, so a leftover empty folder
            // leads to firstInstall.
            if (installDirectory.exists() && installDirectory.listFiles().length > 0) {
                if (WinX64RegHelper.getFrVersion().equals("PREFR3")) {
                    // Found that on this Windows box an existing FR2.x installation is present
                    context.setVariable("installType", "PreFR3");
                    context.setInstallationDirectory(installDirectory);
                    return true;
                }
                else {
                	// programGroup is stored before the registry lookup, so it stays set even when
                	// the run later falls through to firstInstall.
                	context.setVariable("programGroup", WinX64RegHelper.getFrProgramGroup());
                    if (installDirectory.exists()) {
                        // Only a directory registered with install4j yields an entry; null, or an
                        // id matching neither check below, drops to firstInstall.
                        final ApplicationInfo appInfo = ApplicationRegistry.getApplicationInfoByDir(installDirectory);
                        if (appInfo != null) {
                            if (appInfo.getId().equals("7439-1350-6687-7781")) {
                                // FR4 upgrade identified in registry
                                context.setVariable("installType", "FR4Update");
                                context.setInstallationDirectory(installDirectory);
                                return true;
                            }
                            else if (appInfo.getId().equals("4377-9178-3996-3149")) {
                                // FR3 upgrade identified in registry 
                                context.setVariable("installType", "FR3Update");
                                context.setInstallationDirectory(installDirectory);
                                return true;
                            }
                        }
                    }
                }
            }
        }
        // No installation present - first time install
        
        context.setVariable("installType", "firstInstall");
        return true;
    }

    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext)args[0], (InstallAction)args[1]));
    }
}
