/*
 * Detects an earlier install purely through the install4j application registry by id, with no
 * directory to start from. The first id is checked before the second, so when both are registered
 * FR4Update wins. Each hit sets installType and takes the installation directory from the registry
 * entry. Exceptions turn into a false result.
 */
import com.install4j.api.ApplicationRegistry;
import com.install4j.api.ApplicationRegistry.ApplicationInfo;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_831 extends Script {
    private static final long serialVersionUID = 1L;

    private boolean eval(final InstallerContext context, final InstallAction action) throws Exception {
        try {

            ApplicationInfo[] appInfo = ApplicationRegistry.getApplicationInfoById("7439-1350-6687-7781");
            // Exactly one registered entry is required; with zero or several installs under this
            // id none is picked, and the next check runs.
            if (appInfo != null && appInfo.length == 1) {
                context.setVariable("installType", "FR4Update");
                context.setInstallationDirectory(appInfo[0].getInstallationDirectory());
                return true;
            }

            appInfo = ApplicationRegistry.getApplicationInfoById("4377-9178-3996-3149");
            if (appInfo != null && appInfo.length == 1) {
                context.setVariable("installType", "FR3Update");
                context.setInstallationDirectory(appInfo[0].getInstallationDirectory());
                return true;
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
