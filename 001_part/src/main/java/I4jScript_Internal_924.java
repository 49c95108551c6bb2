/*
 * Saves the installation directory, POM_VERSION and programGroup through
 * WinX64RegHelper.saveFRPrefs, and shows an error dialog if that call returns false.
 */
import com.install4j.api.Util;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;
import com.valbevan.fusionreactor.installer.WinX64RegHelper;

public class I4jScript_Internal_924 extends Script {
    /*===========================================================================*/
    /* i4j script code: */
    /*===========================================================================*/
    private boolean eval(InstallerContext context, InstallAction action) throws Exception {
        // programGroup is read with toString(), so an unset variable throws a NullPointerException
        // out of eval.
        if(!WinX64RegHelper.saveFRPrefs(context.getInstallationDirectory().toString(), context.getCompilerVariable("POM_VERSION"), context.getVariable("programGroup").toString()))
            Util.showErrorMessage("Unable to save FusionReactor Preferences");
        // The result is true even after a failed save, so the error is shown but does not fail the
        // action.
        return true;
    }

    /*===========================================================================*/
    /* Do not change code below */
    /*===========================================================================*/
    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext)args[0], (InstallAction)args[1]));
    }

    private static final long serialVersionUID = 1;
}
